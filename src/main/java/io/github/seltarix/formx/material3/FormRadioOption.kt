/*
 * Pairs a generic value with the label shown for it.
 */
package io.github.seltarix.formx.material3

public data class FormRadioOption<T>(
    val value: T,
    val label: String,
)
