/*
 * Renders two Material 3 read-only outlined text fields that open a modal bottom sheet for
 * choosing values: one for a single value held in a ComposeFieldState, one for several values held
 * in a ComposeListState. Each keeps a saveable open flag that is set by tapping the field or its
 * trailing icon and cleared when the sheet is dismissed. The visible text is built from the labels
 * of options matching the current value or values. Choices flow back into the state objects
 * through update and markTouched, or through add and remove.
 */
package io.github.seltarix.formx.material3

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.input.TextFieldLineLimits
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
import io.github.seltarix.formx.compose.ComposeListState

/**
 * Renders a material bottom sheet backed select field.
 *
 * @param field Single-choice field state.
 * @param options Available select options.
 * @param modifier Modifier applied to the outer column.
 * @param label Optional label composable override.
 * @param placeholderContent Optional placeholder composable override.
 * @param emptyContent Optional content shown when [options] is empty.
 */
@Composable
public fun <T : Any> FormSelectField(
  field: ComposeFieldState<T>,
  options: List<FormSelectOption<T>>,
  modifier: Modifier = Modifier,
  label: (@Composable () -> Unit)? = null,
  placeholderContent: (@Composable () -> Unit)? = null,
  emptyContent: (@Composable () -> Unit)? = null,
) {
  // rememberSaveable keeps the sheet open or closed across recreation; it starts closed.
  var isOpen by rememberSaveable { mutableStateOf(false) }
  val state =
    rememberReadOnlyTextFieldState(options.firstOrNull { option -> option.value == field.value }?.label.orEmpty())
  // Only the first error in the map's iteration order is shown.
  val error = field.validation.errors.values.firstOrNull()
  val metadata = field.metadata

  Column(modifier = modifier) {
    OutlinedTextField(
      state = state,
      modifier = Modifier
        .fillMaxWidth()
        .clickable(enabled = field.isEnabled) { isOpen = true },
      enabled = field.isEnabled,
      readOnly = true,
      label = textFieldLabel(label, metadata.label),
      placeholder = placeholderContent ?: metadata.placeholder?.let { { Text(it) } },
      trailingIcon = { IconButton(onClick = { isOpen = true }, enabled = field.isEnabled) { DropdownIcon() } },
      supportingText = when {
        // The error appears only after the field is touched, so an untouched invalid field still
        // shows its description.
        field.isTouched && error != null -> ({ Text(error.code) })
        else -> metadata.description?.let { text -> { Text(text) } }
      },
      isError = field.isTouched && error != null,
      lineLimits = TextFieldLineLimits.SingleLine,
    )
  }

  if (isOpen) {
    ModalBottomSheet(onDismissRequest = { isOpen = false }) {
      if (options.isEmpty()) {
        // invoke returns Unit, never null, so the default text appears only when emptyContent
        // itself is null.
        emptyContent?.invoke() ?: Text("No choices available")
      } else {
        options.forEach { option ->
          ListItem(
            headlineContent = { Text(option.label) },
            supportingContent = if (option.value == field.value) ({ CheckIcon() }) else null,
            modifier = Modifier
              .fillMaxWidth()
              .clickable(enabled = option.enabled) {
                // Updating before marking touched lets a validation error show as soon as the
                // first pick is made; the sheet then closes after a single choice.
                field.update(option.value)
                field.markTouched()
                isOpen = false
              },
          )
        }
      }
    }
  }
}

/**
 * Renders a material bottom sheet backed multi-select field.
 *
 * @param selection List field state holding the selected values.
 * @param options Available select options.
 * @param modifier Modifier applied to the outer column.
 * @param label Optional label composable override.
 * @param placeholderContent Optional placeholder composable override.
 * @param maximumSelections Optional maximum number of selectable items.
 */
@Composable
public fun <T : Any> FormMultiSelectField(
  selection: ComposeListState<T>,
  options: List<FormSelectOption<T>>,
  modifier: Modifier = Modifier,
  label: (@Composable () -> Unit)? = null,
  placeholderContent: (@Composable () -> Unit)? = null,
  maximumSelections: Int? = null,
) {
  // A zero or negative limit throws IllegalArgumentException during composition; null means no
  // limit.
  require(maximumSelections == null || maximumSelections > 0) { "maximumSelections must be greater than zero." }

  var isOpen by rememberSaveable { mutableStateOf(false) }
  // Labels are joined with the default ", " separator in options order, not in selection order;
  // selected values with no matching option are left out of the text.
  val selectedValues = selection.items.map { item -> item.value }
  val state = rememberReadOnlyTextFieldState(
    options.filter { option -> option.value in selectedValues }.joinToString { option -> option.label },
  )
  val error = selection.validation.errors.values.firstOrNull()
  val metadata = selection.metadata
  // Compares the item count, so with maximumSelections = 3 and three items this is true.
  val atLimit = maximumSelections != null && selection.items.size >= maximumSelections

  Column(modifier = modifier) {
    OutlinedTextField(
      state = state,
      modifier = Modifier
        .fillMaxWidth()
        .clickable { isOpen = true },
      enabled = true,
      readOnly = true,
      label = textFieldLabel(label, metadata.label),
      placeholder = placeholderContent,
      trailingIcon = { IconButton(onClick = { isOpen = true }) { DropdownIcon() } },
      supportingText = when {
        // Unlike the single field, the error shows without waiting for a touch, and the field is
        // always enabled.
        error != null -> ({ Text(error.code) })
        else -> metadata.description?.let { text -> { Text(text) } }
      },
      isError = error != null,
      lineLimits = TextFieldLineLimits.SingleLine,
    )
  }

  if (isOpen) {
    ModalBottomSheet(onDismissRequest = { isOpen = false }) {
      options.forEach { option ->
        val item = selection.items.firstOrNull { listItem -> listItem.value == option.value }
        ListItem(
          headlineContent = { Text(option.label) },
          modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = option.enabled && (item != null || !atLimit)) {
              if (item == null) {
                // The sheet stays open after each toggle, so several changes can be made in one
                // visit.
                selection.add(option.value)
              } else {
                selection.remove(item.id)
              }
            },
          supportingContent = { Text(if (item == null) "Add" else "Selected — remove") },
        )
      }
      // Shown below the options for as long as the limit is reached.
      if (atLimit) Text("Maximum of $maximumSelections selections")
    }
  }
}
