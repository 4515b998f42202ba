/*
 * Shows the chosen item of a nullable field as read-only text and lets the user pick a new one
 * from a modal bottom sheet. Tapping the text field or its trailing icon sets the saved open flag,
 * which shows the sheet. Picking a row writes that item to the field, marks the field touched and
 * closes the sheet. Validation errors stay hidden until the field has been touched.
 */
package io.github.seltarix.formx.material3

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import io.github.seltarix.formx.compose.ComposeFieldState

@Composable
fun <T> FormLookupField(
    field: ComposeFieldState<T?>,
    items: List<T>,
    itemLabel: (T) -> String,
    modifier: Modifier = Modifier,
    label: (@Composable () -> Unit)? = null,
    placeholder: (@Composable () -> Unit)? = null,
    emptyContent: (@Composable () -> Unit)? = null,
) {
    // Kept with rememberSaveable, so an open sheet stays open when the screen is recreated.
    var isOpen by rememberSaveable { mutableStateOf(false) }
    // A null value gives an empty string, so an unset field shows its label or placeholder.
    val textState = rememberReadOnlyTextFieldState(field.value?.let(itemLabel).orEmpty())
    // Only the first value of the errors map is shown; if the map is empty, no error is shown.
    val error = field.validation.errors.values.firstOrNull()
    val meta = field.metadata

    Column(modifier = modifier) {
        OutlinedTextField(
            state = textState,
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = field.isEnabled) { isOpen = true },
            enabled = field.isEnabled,
            readOnly = true,
            label = textFieldLabel(label, meta.label),
            placeholder = placeholder ?: meta.placeholder?.let { hint ->
                @Composable { Text(hint) }
            },
            trailingIcon = {
                IconButton(
                    onClick = { isOpen = true },
                    enabled = field.isEnabled,
                ) {
                    Icon(Icons.Filled.ArrowDropDown, contentDescription = null)
                }
            },
            supportingText = if (field.isTouched && error != null) {
                { Text(error.code) }
            } else {
                null
            },
            isError = field.isTouched && error != null,
            lineLimits = TextFieldLineLimits.SingleLine,
        )
    }

    if (isOpen) {
        ModalBottomSheet(onDismissRequest = { isOpen = false }) {
            if (items.isEmpty()) {
                // A null emptyContent falls back to the built-in text.
                emptyContent?.invoke() ?: Text("No choices available")
            } else {
                items.forEach { item ->
                    ListItem(
                        headlineContent = { Text(itemLabel(item)) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Only a pick marks the field touched, so closing the sheet
                                // without choosing keeps errors hidden.
                                field.update(item)
                                field.markTouched()
                                isOpen = false
                            },
                    )
                }
            }
        }
    }
}
