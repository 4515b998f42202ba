/*
 * Holds an attachment's uri, display name, and nullable mime type and size.
 */
package io.github.seltarix.formx.material3

public data class FormAttachment(
    val uri: String,
    val displayName: String,
    val mimeType: String?,
    val sizeBytes: Long?,
)
