/*
 * Builds a phone number from each emitted text and the currently selected country. It writes the
 * number to the field only when it differs. Empty text clears the field.
 */
package io.github.seltarix.formx.material3

import androidx.compose.runtime.MutableState
import io.github.seltarix.formx.compose.ComposeFieldState
import kotlinx.coroutines.flow.FlowCollector

internal class PhoneTextCollector(
    private val field: ComposeFieldState<FormPhoneNumber>,
    private val countryState: MutableState<FormPhoneCountry>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        if (value.isNotEmpty()) {
            // The constructor throws IllegalArgumentException out of emit if the text holds any
            // non-digit character.
            val next = FormPhoneNumber(
                countryIsoCode = countryState.value.isoCode,
                dialingCode = countryState.value.dialingCode,
                nationalNumber = value,
            )
            if (next != field.value) {
                field.update(next)
            }
        } else if (field.value != null) {
            field.update(null)
        }
    }
}
