/*
 * Parses each emitted text as an Int for a form field, with optional inclusive bounds. Any error
 * is stored in parseErrorState and mirrored onto the field, which then keeps its old value.
 */
package io.github.seltarix.formx.material3

import androidx.compose.runtime.MutableState
import io.github.seltarix.formx.ValidationError
import io.github.seltarix.formx.compose.ComposeFieldState
import kotlinx.coroutines.flow.FlowCollector

internal class NumberTextCollector(
    private val minimum: Int?,
    private val maximum: Int?,
    private val field: ComposeFieldState<Int>,
    private val parseErrorState: MutableState<ValidationError?>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // The result is null for text containing spaces or values outside Int range, e.g.
        // "3000000000", which reports invalidNumber.
        val parsed = value.toIntOrNull()
        parseErrorState.value = when {
            value.isBlank() -> null
            parsed == null -> ValidationError("invalidNumber")
            minimum != null && parsed < minimum -> ValidationError("min")
            maximum != null && parsed > maximum -> ValidationError("max")
            else -> null
        }
        val parseError = parseErrorState.value
        if (parseError == null) {
            field.clearInputErrors()
            // For blank text parsed is null, so a non-null field value is cleared to null here.
            if (parsed != field.value) {
                field.update(parsed)
            }
        } else {
            field.setInputErrors(parseError)
        }
    }
}
