/*
 * Adds file attachments to forms with two validator factories, a saver registration and a Compose
 * picker. The picker opens the system multi-document chooser and drops duplicate picks and files
 * already in the list. It turns each accepted Uri into a FormAttachment through the content
 * resolver and appends no more than the remaining slot count to the shared list state. The saver
 * flattens each attachment into a four-field list that restore reads back by position. Both
 * validators pass an attachment whose size or MIME type is unknown.
 */
package io.github.seltarix.formx.material3

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import io.github.seltarix.formx.ListKey
import io.github.seltarix.formx.ValidationError
import io.github.seltarix.formx.Validator
import io.github.seltarix.formx.compose.ComposeListState
import io.github.seltarix.formx.compose.FormValueSaversBuilder

private const val DEFAULT_MAX_ATTACHMENTS = 5
/**
 * Binary multiples; the labels written by formatAttachmentSize say KB and MB but divide by these
 * values.
 */
private const val BYTES_PER_KIB = 1024L
private const val BYTES_PER_MIB = 1024L * 1024L

/** Rejects attachments whose reported size exceeds [maximumBytes]. */
public fun maximumAttachmentSize(maximumBytes: Long): Validator<FormAttachment> {
    // Zero is allowed and then rejects every attachment with a known size above zero bytes.
    require(maximumBytes >= 0) { "maximumBytes must not be negative." }

    return Validator { attachment ->
        val size = attachment.sizeBytes

        // The bound is inclusive: with maximumBytes 1000, a size of 1000 passes and 1001 fails.
        if (size != null && size > maximumBytes) {
            ValidationError(
                code = "attachmentTooLarge",
                arguments = mapOf("maximumBytes" to maximumBytes),
            )
        } else {
            null
        }
    }
}

/** Accepts an explicit allow-list of attachment MIME types. */
public fun allowedAttachmentMimeTypes(vararg allowedMimeTypes: String): Validator<FormAttachment> {
    require(allowedMimeTypes.isNotEmpty()) { "At least one MIME type is required." }
    require(allowedMimeTypes.all(String::isNotBlank)) { "MIME types cannot be blank." }

    val allowed = allowedMimeTypes.toSet()

    return Validator { attachment ->
        val mimeType = attachment.mimeType

        // A null MIME type passes, so a missing type is never reported as disallowed.
        if (mimeType != null && mimeType !in allowed) {
            ValidationError(code = "attachmentTypeNotAllowed")
        } else {
            null
        }
    }
}

/** Saves and restores [FormAttachment] values as stable primitive fields. */
@Suppress("UNCHECKED_CAST")
public fun FormValueSaversBuilder.attachments(
    key: ListKey<FormAttachment>,
) {
    // Save and restore share a fixed field order (uri, displayName, mimeType, sizeBytes).
    // Reordering one side without the other breaks the index-based casts when state is restored.
    value(
        key = key,
        save = { attachment ->
            listOf(
                attachment.uri,
                attachment.displayName,
                attachment.mimeType,
                attachment.sizeBytes,
            )
        },
        restore = { value ->
            val fields = value as List<Any?>

            FormAttachment(
                uri = fields[0] as String,
                displayName = fields[1] as String,
                mimeType = fields[2] as String?,
                sizeBytes = fields[3] as Long?,
            )
        },
    )
}

/** Displays selected attachments and lets the user add more using the Storage Access Framework. */
@Composable
public fun FormAttachmentPicker(
    attachments: ComposeListState<FormAttachment>,
    modifier: Modifier = Modifier,
    label: String = attachments.metadata.label ?: "Attachments",
    description: String? = attachments.metadata.description,
    maxAttachments: Int = DEFAULT_MAX_ATTACHMENTS,
    mimeTypes: Array<String> = arrayOf("*/*"),
    addLabel: String = "Add files",
    onLimitReached: ((requestedCount: Int, acceptedCount: Int) -> Unit)? = null,
) {
    // These checks run on every recomposition and throw during composition if the arguments are
    // invalid.
    require(maxAttachments > 0) { "maxAttachments must be greater than zero." }
    require(mimeTypes.isNotEmpty()) { "mimeTypes cannot be empty." }

    val context = LocalContext.current
    // Kept in saveable state so the limit warning survives configuration changes.
    var limitMessage by rememberSaveable { mutableStateOf<String?>(null) }

    // Picked Uris are compared by their string form, both among themselves and against
    // item.value.uri of existing entries. Example: maxAttachments 5 with 3 items gives
    // availableSlots 2. If 4 new distinct files are picked, the first 2 are added, the warning is
    // set and onLimitReached receives (4, 2).
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenMultipleDocuments(),
        onResult = { uris: List<Uri> ->
            val availableSlots = (maxAttachments - attachments.items.size).coerceAtLeast(0)
            val selectableUris = uris
                .distinctBy(Uri::toString)
                .filterNot { uri -> attachments.items.any { item -> item.value.uri == uri.toString() } }

            selectableUris
                .take(availableSlots)
                .forEach { uri -> attachments.add(context.toFormAttachment(uri)) }

            if (selectableUris.size > availableSlots) {
                limitMessage = "Only $maxAttachments attachments can be added."
                onLimitReached?.invoke(selectableUris.size, availableSlots)
            } else {
                // A pick that fits clears any warning left by an earlier pick, and so does an
                // empty result.
                limitMessage = null
            }
        },
    )

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(text = label, style = MaterialTheme.typography.titleSmall)

        description?.let { text ->
            Text(text = text, style = MaterialTheme.typography.bodySmall)
        }

        limitMessage?.let { message ->
            Text(
                text = message,
                color = MaterialTheme.colorScheme.error,
            )
        }

        // Each row removes by item.id, and its Remove button follows the item's own enabled flag.
        attachments.items.forEach { item ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(text = item.value.displayName)
                    item.value.attachmentDetail()?.let { detail ->
                        Text(text = detail, style = MaterialTheme.typography.bodySmall)
                    }
                    FormErrorText(item)
                }

                TextButton(
                    onClick = { attachments.remove(item.id) },
                    enabled = item.isEnabled,
                ) {
                    Text("Remove")
                }
            }
        }

        // Disabling the button at the cap only prevents new launches. onResult still trims any
        // over-selection on its own.
        Button(
            onClick = { launcher.launch(mimeTypes) },
            enabled = attachments.items.size < maxAttachments,
        ) {
            Text("$addLabel (${attachments.items.size}/$maxAttachments)")
        }
    }
}

/**
 * Returns null when both the type and the size are unknown, so no detail line is shown. Otherwise
 * it gives, for example, "image/png · 2 KB".
 */
private fun FormAttachment.attachmentDetail(): String? =
    listOfNotNull(mimeType, sizeBytes?.let { size -> formatAttachmentSize(size) })
        .takeIf(List<String>::isNotEmpty)
        ?.joinToString(" · ")

/**
 * Integer division truncates: 1023 gives "1023 B", 1536 gives "1 KB" and 3,000,000 gives "2 MB".
 */
private fun formatAttachmentSize(bytes: Long): String = when {
    bytes < BYTES_PER_KIB -> "$bytes B"
    bytes < BYTES_PER_MIB -> "${bytes / BYTES_PER_KIB} KB"
    else -> "${bytes / BYTES_PER_MIB} MB"
}

private fun Context.toFormAttachment(uri: Uri): FormAttachment {
    // Asks for a persisted read grant so the stored uri string stays readable later. runCatching
    // ignores any failure, and the attachment is still built without the grant.
    runCatching {
        contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    var displayName: String? = null
    var sizeBytes: Long? = null

    contentResolver.query(
        uri,
        arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
        /* selection = */ null,
        /* selectionArgs = */ null,
        /* sortOrder = */ null,
    )?.use { cursor ->
        if (cursor.moveToFirst()) {
            // getColumnIndexOrThrow throws when the provider omits DISPLAY_NAME. A null value
            // falls through to the fallbacks below.
            displayName =
                cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME))

            val sizeColumn = cursor.getColumnIndex(OpenableColumns.SIZE)
            // SIZE is optional, so a missing column leaves the size unknown, which
            // maximumAttachmentSize then lets pass.
            sizeBytes = if (sizeColumn >= 0) cursor.getLong(sizeColumn) else null
        }
    }

    // The display name falls back from the provider's name to the uri's last path segment and then
    // to "Attachment". The MIME type comes from a separate getType call, not from the cursor.
    return FormAttachment(
        uri = uri.toString(),
        displayName = displayName ?: uri.lastPathSegment ?: "Attachment",
        mimeType = contentResolver.getType(uri),
        sizeBytes = sizeBytes,
    )
}
