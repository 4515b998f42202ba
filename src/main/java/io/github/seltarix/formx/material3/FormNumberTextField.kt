/*
 * Edits a nullable Int held in a ComposeFieldState through a Material 3 outlined text field,
 * keeping text and value in sync in both directions. One effect copies outside value changes into
 * the text state, and another streams each text edit through NumberTextCollector along with the
 * bounds and a shared parse-error state. The error shown prefers that parse error over the field's
 * first validation error and is flagged only once the field is touched.
 */
package io.github.seltarix.formx.material3

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.input.KeyboardType
import io.github.seltarix.formx.ValidationError
import io.github.seltarix.formx.compose.ComposeFieldState

/**
 * An integer text field bound to [field], optionally bounded by [minimum] and [maximum].
 */
@Composable
fun FormNumberTextField(
    field: ComposeFieldState<Int>,
    modifier: Modifier = Modifier,
    minimum: Int? = null,
    maximum: Int? = null,
    label: (@Composable () -> Unit)? = null,
    placeholder: (@Composable () -> Unit)? = null,
    supportingText: (@Composable () -> Unit)? = null,
) {
    // Equal bounds pass, and a null on either side skips the check, so only a real inverted range
    // throws IllegalArgumentException.
    require(minimum == null || maximum == null || minimum <= maximum) {
        "minimum cannot be greater than maximum."
    }

    // Set by the text collector below.
    val parseErrorState = remember(field) { mutableStateOf<ValidationError?>(null) }
    val parseError by parseErrorState

    // A null value starts as empty text.
    val textState = rememberTextFieldState(initialText = field.value?.toString() ?: "")

    // External -> internal: push value changes from outside into the text state.
    LaunchedEffect(field.value) {
        val external = field.value?.toString() ?: ""
        // Skips the rewrite when the text already parses to the value, so typing "007" for 7 keeps
        // the leading zeros, and empty text with a null value stays untouched.
        if (textState.text.toString().toIntOrNull() != field.value &&
            textState.text.toString() != external
        ) {
            // Replaces the whole buffer, not just the changed part.
            textState.edit { replace(0, length, external) }
        }
    }

    // Internal -> external: feed every edit to the collector.
    LaunchedEffect(textState, field, minimum, maximum) {
        // Restarts with a fresh collector whenever the field or either bound changes.
        snapshotFlow { textState.text.toString() }.collect(
            NumberTextCollector(minimum, maximum, field, parseErrorState)
        )
    }

    // A parse error wins over validation errors.
    val error = parseError ?: field.validation.errors.values.firstOrNull()
    val showError = field.isTouched && error != null
    val metadata = field.metadata
    Column(modifier = modifier) {
        OutlinedTextField(
            state = textState,
            modifier = Modifier.onFocusChanged { focus -> field.isFocused = focus.isFocused },
            enabled = field.isEnabled,
            label = textFieldLabel(label, metadata.label),
            placeholder = placeholder
                ?: metadata.placeholder?.let { text -> @Composable { Text(text) } },
            supportingText = supportingText
                ?: if (showError) {
                    // Shows the error's code, not a message.
                    @Composable { Text(error.code) }
                } else {
                    metadata.description?.let { text -> @Composable { Text(text) } }
                },
            isError = showError,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            lineLimits = TextFieldLineLimits.SingleLine,
        )
    }
}
