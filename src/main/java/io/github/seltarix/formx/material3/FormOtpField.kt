/*
 * Renders a one-time-code input bound to a ComposeFieldState<String>: a transparent BasicTextField
 * holds the text and focus, and a row of bordered boxes shows one character each. Two effects keep
 * the local text state and the field in step. The first copies outside changes of field.value into
 * the text state. The second feeds each text edit to OtpTextCollector. An input transformation
 * keeps only digits, up to length, and error styling and messages appear only after the field is
 * touched.
 */
package io.github.seltarix.formx.material3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.input.InputTransformation
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import io.github.seltarix.formx.compose.ComposeFieldState

@Composable
fun FormOtpField(
    field: ComposeFieldState<String>,
    modifier: Modifier = Modifier,
    length: Int = 6,
    label: @Composable (() -> Unit)? = null,
    supportingText: @Composable (() -> Unit)? = null
) {
    // Lengths outside 4..8, such as 3 or 9, throw IllegalArgumentException before any state is
    // remembered.
    require(length in 4..8) { "length must be between 4 and 8." }
    // The initial text is taken only once, and a null value becomes empty; later outside changes
    // arrive through the effect below.
    val textState = rememberTextFieldState(initialText = field.value.orEmpty())
    // Only the first entry of errors.values is ever shown, or null when there are none.
    val error = field.validation.errors.values.firstOrNull()
    val metadata = field.metadata

    // The effect restarts whenever field.value changes. The inequality check skips the rewrite
    // when the value already matches the text, as it does after the user's own typing. Outside
    // values are cut to length, so "1234567" with length 6 becomes "123456".
    LaunchedEffect(field.value) {
        if (textState.text.toString() != field.value) {
            textState.edit { replace(0, this.length, field.value.orEmpty().take(length)) }
        }
    }

    // Keying on field restarts collection when a different field is passed, and snapshotFlow emits
    // the current text and then each change.
    LaunchedEffect(textState, field) {
        snapshotFlow { textState.text.toString() }
            .collect(OtpTextCollector(field))
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        if (label != null) {
            label()
        } else {
            metadata.label?.let { Text(it) }
        }

        Box { Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Box i shows character i or nothing, so text "12" with length 6 leaves four boxes
                // blank.
                for (index in 0 until length) {
                    val value = textState.text.getOrNull(index)?.toString().orEmpty()
                    Surface(
                        modifier = Modifier.weight(1f),
                        shape = MaterialTheme.shapes.small,
                        color = MaterialTheme.colorScheme.surface,
                        border = BorderStroke(
                            width = 1.dp,
                            color = if (field.isTouched && error != null) {
                                // The error border needs both a touched field and an error, so
                                // untouched invalid input keeps the outline color.
                                MaterialTheme.colorScheme.error
                            } else {
                                MaterialTheme.colorScheme.outline
                            }
                        )
                    ) {
                        Text(
                            text = value,
                            modifier = Modifier
                                .defaultMinSize(minHeight = 52.dp)
                                .padding(top = 14.dp),
                            color = MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.titleLarge
                        )
                    }
                }
            }
            // Invisible text field laid over the digit boxes; it receives the actual input and focus.
            BasicTextField(
                state = textState,
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = 52.dp)
                    .alpha(0f)
                    .onFocusChanged { field.isFocused = it.isFocused },
                enabled = field.isEnabled,
                lineLimits = TextFieldLineLimits.SingleLine,
                inputTransformation = InputTransformation {
                    // Non-digits are dropped before the cap is applied, so pasting "12-34 56x7"
                    // with length 6 keeps "123456".
                    val digitsOnly = asCharSequence()
                        .filterTo(StringBuilder()) { it.isDigit() }
                        .take(length)
                    // The buffer is rewritten only when filtering removed something; otherwise the
                    // edit passes through unchanged.
                    if (digitsOnly.toString() != asCharSequence().toString()) {
                        replace(0, this.length, digitsOnly)
                    }
                }
            )
        }

        // A supportingText slot always takes priority, hiding both the error code and the metadata
        // description.
        if (supportingText != null) {
            supportingText()
        } else if (field.isTouched && error != null) {
            Text(error.code, color = MaterialTheme.colorScheme.error)
        } else {
            metadata.description?.let { Text(it) }
        }
    }
}
