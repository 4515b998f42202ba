/*
 * Adapts formatFormDate to a function type taking a Long.
 */
package io.github.seltarix.formx.material3

internal object DefaultDateFormatter : (Long) -> String {
    override fun invoke(value: Long): String = formatFormDate(value)
}
