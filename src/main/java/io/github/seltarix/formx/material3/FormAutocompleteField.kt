package io.github.seltarix.formx.material3

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import io.github.seltarix.formx.compose.ComposeFieldState

/**
 * A Material 3 autocomplete text field, generic over the selected value type [T].
 *
 * The consumer controls suggestions via [query], [suggestions], and [onQueryChange]. They should
 * debounce queries as needed.
 *
 * The user can either select a suggestion or commit a raw query.
 *
 * @param field The form field state that manages the selected value, metadata, and validation.
 * @param query The current query provided by consumer.
 * @param suggestions The current list of suggestions to display.
 * @param onQueryChange Called with the new query text whenever the user types.
 * @param itemLabel Maps a value [T] to the string shown in suggestions.
 * @param isLoading Whether a progress indicator is shown in the trailing slot of the text field.
 * @param modifier The modifier to be applied to the layout holding the text field and suggestions.
 * @param label Optional composable label for the text field, shown above the input.
 */
@Composable
public fun <T> FormAutocompleteField(
    field: ComposeFieldState<T>,
    query: String,
    suggestions: List<T>,
    onQueryChange: (String) -> Unit,
    itemLabel: (T) -> String,
    isLoading: Boolean,
    modifier: Modifier = Modifier,
    label: (@Composable () -> Unit)? = null,
) {
    var expanded by remember(field) { mutableStateOf(false) }
    // The collector below lives for the whole composition, so it reads the latest callback through
    // this instead of restarting when the lambda changes.
    val currentOnQueryChange by rememberUpdatedState(onQueryChange)
    val textState = rememberTextFieldState()

    // While the list is open the box shows the consumer's query; when it is closed it shows the
    // selected value's label, or nothing if no value is selected.
    val displayedText = if (expanded) query else field.value?.let(itemLabel).orEmpty()
    // Tracks the last text we pushed into [textState] programmatically, so the collector below can
    // tell a real user edit apart from the mirror write.
    var lastProgrammaticText by remember { mutableStateOf(displayedText) }

    LaunchedEffect(displayedText) {
        if (textState.text.toString() != displayedText) {
            // This must be set before the edit so the collector recognises the resulting emission
            // and skips it.
            lastProgrammaticText = displayedText
            textState.edit { replace(0, length, displayedText) }
        }
    }

    LaunchedEffect(textState) {
        snapshotFlow { textState.text.toString() }
            .collect { text ->
                // Skip mirror-driven updates (suggestion commit, field.reset, query refresh) so the
                // onQueryChange callback only fires for genuine user edits.
                if (text == lastProgrammaticText) return@collect
                // Recording the user's text means a later emission of the same text is not
                // reported twice.
                lastProgrammaticText = text
                if (expanded) {
                    currentOnQueryChange(text)
                } else {
                    // User started a new query: feed it to the consumer and open the suggestion list.
                    field.update(null)
                    currentOnQueryChange(text)
                    expanded = true
                }
            }
    }

    Column(modifier = modifier) {
        val metadata = field.metadata
        OutlinedTextField(
            state = textState,
            modifier = Modifier.fillMaxWidth(),
            enabled = field.isEnabled,
            label = textFieldLabel(label, metadata.label),
            trailingIcon = if (isLoading) {
                { CircularProgressIndicator() }
            } else null,
            lineLimits = TextFieldLineLimits.SingleLine,
        )

        if (expanded) {
            suggestions.forEach { suggestion ->
                ListItem(
                    headlineContent = { Text(itemLabel(suggestion)) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = field.isEnabled) {
                            // Collapsing makes the label the displayed text; the mirror effect
                            // writes it and the collector ignores it, so onQueryChange does not
                            // fire.
                            field.update(suggestion)
                            field.markTouched()
                            expanded = false
                        },
                )
            }
        }
    }
}
