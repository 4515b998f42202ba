/*
 * Pairs an option's value with its label and an enabled flag, which defaults to true.
 */
package io.github.seltarix.formx.material3

public data class FormSelectOption<T>(
    val value: T,
    val label: String,
    val enabled: Boolean = true,
)
