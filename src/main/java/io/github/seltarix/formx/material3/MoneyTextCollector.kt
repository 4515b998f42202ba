/*
 * Parses each emitted text into a money value for a form field and records any parse or range
 * error in parseErrorState. The same error is also set on the field as an input error. While an
 * error stands, the field keeps its previous value.
 */
package io.github.seltarix.formx.material3

import androidx.compose.runtime.MutableState
import io.github.seltarix.formx.ValidationError
import io.github.seltarix.formx.compose.ComposeFieldState
import kotlinx.coroutines.flow.FlowCollector

internal class MoneyTextCollector(
    private val currencyCode: String,
    private val minimumMinor: Long?,
    private val maximumMinor: Long?,
    private val field: ComposeFieldState<FormMoney>,
    private val parseErrorState: MutableState<ValidationError?>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        val parsed = parseFormMoney(value, currencyCode)
        // The first matching branch wins, and blank text never produces an error. Both bounds are
        // inclusive and compared with amountMinor, e.g. minimumMinor 100 accepts 100 but rejects
        // 99.
        parseErrorState.value = when {
            value.isBlank() -> null
            parsed == null -> ValidationError("invalidAmount")
            minimumMinor != null && parsed.amountMinor < minimumMinor -> ValidationError("minAmount")
            maximumMinor != null && parsed.amountMinor > maximumMinor -> ValidationError("maxAmount")
            else -> null
        }
        val parseError = parseErrorState.value
        if (parseError == null) {
            field.clearInputErrors()
            // This skips a redundant update; data-class equality compares both amount and currency
            // code.
            if (parsed != field.value) {
                field.update(parsed)
            }
        } else {
            field.setInputErrors(parseError)
        }
    }
}
