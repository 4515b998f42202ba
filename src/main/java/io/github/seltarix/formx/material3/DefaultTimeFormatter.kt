/*
 * Adapts formatFormTime to a function type taking an Int.
 */
package io.github.seltarix.formx.material3

internal object DefaultTimeFormatter : (Int) -> String {
    override fun invoke(value: Int): String = formatFormTime(value)
}
