/*
 * Renders form fields and groups as Material 3 composables tied to the form's state types. The
 * radio group shows one selectable row per option and writes the chosen value back to its field;
 * the group card stacks the group's title, description, caller content and at most one validation
 * error.
 */
package io.github.seltarix.formx.material3

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Card
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import io.github.seltarix.formx.compose.ComposeFieldState
import io.github.seltarix.formx.compose.FormGroupState

@Composable
fun <T> FormRadioGroup(
    field: ComposeFieldState<T>,
    options: List<FormRadioOption<T>>,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier) {
        options.forEach { option ->
            val selected = field.value == option.value
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .selectable(
                        selected = selected,
                        enabled = field.isEnabled,
                        role = Role.RadioButton,
                        onClick = {
                            field.update(option.value)
                            field.markTouched()
                        },
                    ),
            ) {
                RadioButton(
                    selected = selected,
                    onClick = null,
                    enabled = field.isEnabled,
                )
                Text(option.label)
            }
        }
    }
}

@Composable
fun FormGroupCard(
    group: FormGroupState,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Card(modifier) {
        Column {
            group.metadata.title?.let { Text(it) }
            group.metadata.description?.let { Text(it) }
            content()
            // Shows only the code of the first error in the map's iteration order, and nothing
            // when there are no errors.
            group.validation.errors.values.firstOrNull()?.let { Text(it.code) }
        }
    }
}
