/*
 * Shared helpers for the Material 3 form fields: choosing a label, showing a list item's first
 * error, and text field states tied to form values. The read-only state pushes a value into the
 * text, and the bound state reuses it and also sends the user's edits back into a
 * ComposeFieldState.
 */
package io.github.seltarix.formx.material3

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldLabelScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import io.github.seltarix.formx.compose.ComposeFieldState
import io.github.seltarix.formx.compose.ComposeListItem

/** The caller's [label], else [labelText] as a [Text], else no label. */
internal fun textFieldLabel(
    label: (@Composable () -> Unit)?,
    labelText: String?,
): (@Composable TextFieldLabelScope.() -> Unit)? =
    label?.let { content -> { content() } } ?: labelText?.let { text -> { Text(text) } }

/** Shows the first error of a list [item], in the error colour. */
@Composable
internal fun FormErrorText(item: ComposeListItem<*>) {
    // associateBy keeps codes in first-seen order, so this is the first failing validator's code,
    // shown as the raw code rather than as a message.
    item.validation.errors.values.firstOrNull()?.let { error ->
        Text(
            text = error.code,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** A [TextFieldState] whose text follows [value]. */
@Composable
internal fun rememberReadOnlyTextFieldState(value: String): TextFieldState {
    val state = rememberTextFieldState(value)
    LaunchedEffect(value) {
        // The check skips rewriting equal text, so a value that came from this text's own edit
        // does not move the cursor to the end.
        if (state.text.toString() != value) state.setTextAndPlaceCursorAtEnd(value)
    }
    return state
}

/** A [TextFieldState] kept in step with [field] both ways; empty text is a null value. */
@Composable
internal fun rememberBoundTextFieldState(field: ComposeFieldState<String>): TextFieldState {
    val state = rememberReadOnlyTextFieldState(field.value.orEmpty())
    LaunchedEffect(state, field) {
        // Empty text stores null and null shows as empty, so the inequality check stops the two
        // effects from echoing each other.
        snapshotFlow { state.text.toString() }.collect { text ->
            if (text != field.value.orEmpty()) field.update(text.ifEmpty { null })
        }
    }
    return state
}

@Composable
internal fun DropdownIcon() {
    Icon(Icons.Filled.ArrowDropDown, contentDescription = null)
}

@Composable
internal fun CheckIcon() {
    Icon(Icons.Filled.Check, contentDescription = null)
}
