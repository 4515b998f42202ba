/*
 * Provides a Compose Material3 phone number input for the form library. It includes a default
 * country list, a saver that stores a FormPhoneNumber as three strings and reads it back, a
 * validator that checks only length, and the FormPhoneField composable. The composable keeps the
 * chosen country and the national digits in local state. One effect copies inbound field values
 * into that state. A second effect passes each text snapshot to PhoneTextCollector along with the
 * shared country state. Choosing a country in the bottom sheet writes to the field directly.
 */
package io.github.seltarix.formx.material3

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.InputTransformation
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.material3.ListItem
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import io.github.seltarix.formx.FormKey
import io.github.seltarix.formx.ValidationError
import io.github.seltarix.formx.Validator
import io.github.seltarix.formx.compose.ComposeFieldState
import io.github.seltarix.formx.compose.FormValueSaversBuilder

/**
 * Default country options for phone fields.
 */
val DefaultFormPhoneCountries: List<FormPhoneCountry> = listOf(
    FormPhoneCountry(isoCode = "JO", dialingCode = "+962", label = "Jordan (+962)"),
    FormPhoneCountry(isoCode = "SA", dialingCode = "+966", label = "Saudi Arabia (+966)"),
    FormPhoneCountry(isoCode = "AE", dialingCode = "+971", label = "United Arab Emirates (+971)"),
    FormPhoneCountry(isoCode = "US", dialingCode = "+1", label = "United States (+1)"),
    FormPhoneCountry(isoCode = "GB", dialingCode = "+44", label = "United Kingdom (+44)"),
)

/**
 * Registers a saver for a [FormPhoneNumber] field.
 *
 * Stores the phone number as a list of [countryIsoCode, dialingCode, nationalNumber].
 */
fun FormValueSaversBuilder.phoneNumber(key: FormKey<FormPhoneNumber>) {
    // Save and restore must use the same order, which is iso code, dialing code, then national
    // number. A null saved value restores as null.
    value(
        key = key,
        save = { entry -> phoneNumberToSaved(entry) },
        restore = { saved ->
            val list = saved as List<*>?
            list?.let {
                // The casts expect at least three String entries, so a saved value of any other
                // shape throws here.
                FormPhoneNumber(
                    countryIsoCode = it[0] as String,
                    dialingCode = it[1] as String,
                    nationalNumber = it[2] as String,
                )
            }
        },
    )
}

/**
 * Pattern-less validator for [FormPhoneNumber] that only enforces that the national number length
 * is at least [minimumNationalDigits].
 *
 * @param minimumNationalDigits Minimum required digits in the national portion.
 */
fun phoneNumber(
    minimumNationalDigits: Int = 7,
): Validator<FormPhoneNumber> {
    // A zero or negative threshold fails when the validator is built, not later during validation.
    require(minimumNationalDigits > 0) { "minimumNationalDigits must be greater than zero." }

    return Validator { value -> validatePhoneNumber(minimumNationalDigits, value) }
}

/**
 * A null phone is saved as null, which the restore lambda maps back to null.
 */
private fun phoneNumberToSaved(phone: FormPhoneNumber?): List<String>? =
    phone?.let { listOf(it.countryIsoCode, it.dialingCode, it.nationalNumber) }

private fun validatePhoneNumber(
    minimumNationalDigits: Int,
    number: FormPhoneNumber?,
): ValidationError? {
    // Counts characters of nationalNumber, and a null value always fails. With the default of 7,
    // "1234567" passes and "123456" fails.
    val valid = number != null && number.nationalNumber.length >= minimumNationalDigits

    // A null return means valid. The code string is shown as-is in the supporting text once the
    // field is touched.
    return if (valid) null else ValidationError(code = "invalidPhoneNumber")
}

/**
 * Phone input field with country code selector.
 *
 * Renders a dialing-code picker in the prefix and a numeric-only national-number input.
 *
 * @param field Compose form field state backing this phone number.
 * @param modifier Modifier applied to the field container.
 * @param countries Country options displayed in the picker.
 * @param label Optional custom label content.
 * @param placeholder Optional custom placeholder content.
 * @param supportingText Optional custom supporting or error text content.
 */
@Composable
fun FormPhoneField(
    field: ComposeFieldState<FormPhoneNumber>,
    modifier: Modifier = Modifier,
    countries: List<FormPhoneCountry> = DefaultFormPhoneCountries,
    label: @Composable (() -> Unit)? = null,
    placeholder: @Composable (() -> Unit)? = null,
    supportingText: @Composable (() -> Unit)? = null,
) {
    require(countries.isNotEmpty()) { "countries must not be empty." }

    // Saveable state, so an open picker stays open after the state is saved and restored.
    var isCountryPickerOpen by rememberSaveable { mutableStateOf(false) }
    // Keyed on field and countries, so a new field or list recomputes the selection. An iso code
    // that is missing or null falls back to the first country; for example, "FR" with the default
    // list selects Jordan.
    val countryState = remember(field, countries) {
        mutableStateOf(
            countries.firstOrNull { it.isoCode == field.value?.countryIsoCode } ?: countries.first(),
        )
    }
    // Delegates to countryState so the same MutableState object can be handed to
    // PhoneTextCollector, which then sees picks made in the sheet.
    var country by countryState

    // The initial value is used only on first composition. Later field values reach the buffer
    // through the effect below.
    val textState = rememberTextFieldState(field.value?.nationalNumber.orEmpty())
    // Only the first error in the map's iteration order is shown.
    val error = field.validation.errors.values.firstOrNull()
    val metadata = field.metadata

    // Sync inbound values back to UI state.
    LaunchedEffect(field.value) {
        val value = field.value
        // An iso code that is not in countries leaves the current selection unchanged rather than
        // resetting it.
        countries.firstOrNull { it.isoCode == value?.countryIsoCode }?.let { country = it }

        // Comparing first avoids rewriting the buffer when the field value is just an echo of the
        // user's own typing.
        if (textState.text.toString() != value?.nationalNumber.orEmpty()) {
            textState.edit { replace(0, length, value?.nationalNumber.orEmpty()) }
        }
    }

    LaunchedEffect(
        textState,
        country,
        field,
    ) {
        // Changing country restarts this effect, and the new collection emits the current text
        // again. The collector therefore sees existing digits under the new country.
        snapshotFlow { textState.text.toString() }
            .collect(PhoneTextCollector(field, countryState))
    }

    Column(modifier = modifier) {
        OutlinedTextField(
            state = textState,
            modifier = Modifier
                .fillMaxWidth()
                .onFocusChanged { focusState ->
                    field.isFocused = focusState.isFocused
                },
            enabled = field.isEnabled,
            label = textFieldLabel(label, labelText = metadata.label),
            placeholder = placeholder ?: metadata.placeholder?.let { { Text(it) } },
            supportingText = supportingText ?: when {
                field.isTouched && error != null -> { { Text(error.code) } }
                else -> metadata.description?.let { { Text(it) } }
            },
            isError = field.isTouched && error != null,
            prefix = {
                Text(
                    text = country.dialingCode,
                    modifier = Modifier
                        .clickable { isCountryPickerOpen = true }
                        .padding(end = 4.dp),
                )
            },
            inputTransformation = remember {
                // Drops every non-digit from each edit; for example, pasting "+1 555-0100" leaves
                // "15550100". The replace runs only when something was removed.
                InputTransformation {
                    val digitsOnly = asCharSequence().filter(Char::isDigit)
                    if (digitsOnly.toString() != asCharSequence().toString()) {
                        replace(0, length, digitsOnly)
                    }
                }
            },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            lineLimits = TextFieldLineLimits.SingleLine,
        )
    }

    // Country picker.
    if (isCountryPickerOpen) {
        // Dismissing the sheet closes it without changing the country or the field.
        ModalBottomSheet(onDismissRequest = { isCountryPickerOpen = false }) {
            countries.forEach { option ->
                ListItem(
                    headlineContent = { Text(option.label) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            country = option
                            // With an empty buffer the field is not updated, but the local country
                            // still changes.
                            val nationalNumber = textState.text.toString().takeIf { it.isNotEmpty() }
                            if (nationalNumber != null) {
                                field.update(
                                    FormPhoneNumber(
                                        countryIsoCode = option.isoCode,
                                        dialingCode = option.dialingCode,
                                        nationalNumber = nationalNumber,
                                    ),
                                )
                            }

                            // Marked touched even when empty, so a validation error can appear
                            // right after a pick.
                            field.markTouched()
                            isCountryPickerOpen = false
                        },
                )
            }
        }
    }
}
