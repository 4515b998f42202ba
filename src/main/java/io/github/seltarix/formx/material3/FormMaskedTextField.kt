/*
 * Shows a string form field as a single-line Material 3 outlined text field. The user edits text
 * in the mask's normalized form and sees it in the mask's formatted form. The bound text state
 * keeps typed text and the field in step, and focus changes are written back to the field. The
 * field's enabled flag, its metadata (label, placeholder, description) and its first validation
 * error fill the field's visual slots.
 */
package io.github.seltarix.formx.material3

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.input.InputTransformation
import androidx.compose.foundation.text.input.OutputTransformation
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import io.github.seltarix.formx.compose.ComposeFieldState

@Composable
fun FormMaskedTextField(
    field: ComposeFieldState<String>,
    mask: FormInputMask,
    modifier: Modifier = Modifier,
    label: @Composable (() -> Unit)? = null,
    placeholder: @Composable (() -> Unit)? = null,
    supportingText: @Composable (() -> Unit)? = null,
) {
    val textFieldState = rememberBoundTextFieldState(field)
    // Only the first entry of the errors map is used, and its code string is shown as the
    // supporting text.
    val error = field.validation.errors.values.firstOrNull()
    // Errors stay hidden until the field is touched, so an untouched invalid field shows its
    // description instead.
    val isError = field.isTouched && error != null
    val metadata = field.metadata

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        OutlinedTextField(
            state = textFieldState,
            modifier = Modifier.onFocusChanged(
                remember(field) {
                    { state -> field.isFocused = state.isFocused }
                }
            ),
            enabled = field.isEnabled,
            label = textFieldLabel(label, metadata.label),
            placeholder = placeholder ?: metadata.placeholder?.let { { Text(it) } },
            supportingText = supportingText ?: run {
                // An explicit supportingText argument overrides both the error and the
                // description; the non-null assertion holds because isError is only true when
                // error is non-null.
                if (isError) {
                    { Text(error!!.code) }
                } else {
                    metadata.description?.let { { Text(it) } }
                }
            },
            isError = isError,
            // Stored text is kept in normalized form; the mask is applied only for display.
            inputTransformation = remember(mask) {
                // Each edit is rewritten as a whole-buffer replace with the normalized text, and
                // only when normalizing changed something.
                InputTransformation {
                    val normalized = mask.normalize(asCharSequence().toString())
                    if (normalized != asCharSequence().toString()) {
                        replace(0, length, normalized)
                    }
                }
            },
            outputTransformation = remember(mask) {
                OutputTransformation {
                    // The formatted string is applied with the same whole-buffer replace when it
                    // differs; remember(mask) rebuilds both transformations whenever the mask
                    // changes.
                    val formatted = mask.format(asCharSequence().toString())
                    if (formatted != asCharSequence().toString()) {
                        replace(0, length, formatted)
                    }
                }
            },
            lineLimits = TextFieldLineLimits.SingleLine,
        )
    }
}
