/*
 * Connects a typed FormDateRange field to Material 3 UI. A read-only outlined text field shows the
 * formatted range and opens a date range picker dialog, and a confirmed selection is written back
 * to the field state. The saver registration stores a range as a two-element list of epoch
 * milliseconds so the value survives saved-state restoration. The dialog's open flag is saveable,
 * and validation errors appear only after the field is touched, which happens when a range is
 * confirmed.
 */
package io.github.seltarix.formx.material3

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.runtime.saveable.rememberSaveable
import io.github.seltarix.formx.FormKey
import io.github.seltarix.formx.compose.ComposeFieldState
import io.github.seltarix.formx.compose.FormValueSaversBuilder
import java.util.Locale

/** Saves a [FormDateRange] under [key] as a list of its start and end epoch milliseconds. */
public fun FormValueSaversBuilder.dateRange(key: FormKey<FormDateRange>) {
    // Save turns a null range into null, so restore must accept a null list; a range from 1000 to
    // 2000 saves as [1000, 2000].
    value(
        key = key,
        save = { range -> range?.let { listOf(it.startEpochMillis, it.endEpochMillis) } },
        restore = { saved ->
            (saved as List<*>?)?.let {
                // Index 0 is read as start and index 1 as end, matching the order save writes them
                // in.
                FormDateRange(startEpochMillis = it[0] as Long, endEpochMillis = it[1] as Long)
            }
        },
    )
}

/** Formats [range] as its start and end dates joined by an en dash. */
public fun formatFormDateRange(
    range: FormDateRange,
    locale: Locale = Locale.getDefault(),
): String = "${formatFormDate(range.startEpochMillis, locale)} \u2013 ${formatFormDate(range.endEpochMillis, locale)}"

/**
 * Material 3 date range picker bound to a typed [FormDateRange] field state.
 *
 * @param dateRangeFormatter Localizable range formatter. Defaults to [formatFormDateRange] with the default locale.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
public fun FormDateRangePickerField(
    field: ComposeFieldState<FormDateRange>,
    modifier: Modifier = Modifier,
    label: @Composable (() -> Unit)? = null,
    placeholder: @Composable (() -> Unit)? = null,
    supportingText: @Composable (() -> Unit)? = null,
    dateRangeFormatter: (FormDateRange) -> String = remember { { range -> formatFormDateRange(range) } },
) {
    // Kept with rememberSaveable so an open dialog stays open when the screen's saved state is
    // restored.
    var isPickerOpen by rememberSaveable { mutableStateOf(false) }
    // A null value becomes an empty string, leaving the text field empty so a placeholder can
    // show.
    val formattedValue = field.value?.let(dateRangeFormatter).orEmpty()
    val textFieldState = rememberReadOnlyTextFieldState(value = formattedValue)
    // Only the first entry of the errors map is shown, and its code is displayed as text rather
    // than a message.
    val visibleError = field.validation.errors.values.firstOrNull()
    val metadata = field.metadata

    Column(modifier = modifier) {
        OutlinedTextField(
            state = textFieldState,
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = field.isEnabled) {
                    // Tapping the field and the trailing button both open the dialog, and both are
                    // disabled when the field is disabled.
                    isPickerOpen = true
                },
            enabled = field.isEnabled,
            readOnly = true,
            label = textFieldLabel(label, metadata.label),
            placeholder = placeholder ?: metadata.placeholder?.let { metadataPlaceholder ->
                { Text(metadataPlaceholder) }
            },
            trailingIcon = {
                TextButton(
                    enabled = field.isEnabled,
                    onClick = { isPickerOpen = true },
                ) {
                    Text("Calendar")
                }
            },
            supportingText = supportingText ?: run {
                // Caller-supplied supporting text always wins; otherwise an error shows only after
                // a touch, with the metadata description as the fallback.
                if (field.isTouched && visibleError != null) {
                    { Text(visibleError.code) }
                } else {
                    metadata.description?.let { metadataDescription ->
                        { Text(metadataDescription) }
                    }
                }
            },
            isError = field.isTouched && visibleError != null,
            lineLimits = TextFieldLineLimits.SingleLine,
        )
    }

    if (isPickerOpen) {
        // The picker state is remembered inside the open branch, so it is dropped when the dialog
        // closes and each opening starts again from the field's current value.
        val dateRangePickerState = rememberDateRangePickerState(
            initialSelectedStartDateMillis = field.value?.startEpochMillis,
            initialSelectedEndDateMillis = field.value?.endEpochMillis,
        )
        // Recomputed on every recomposition as the user picks dates, which enables or disables the
        // OK button below.
        val selectedStart = dateRangePickerState.selectedStartDateMillis
        // A range is only confirmable once both ends are chosen and in order.
        val selectedRange = selectedStart?.let { start ->
            dateRangePickerState.selectedEndDateMillis?.let { end ->
                if (end >= start) FormDateRange(startEpochMillis = start, endEpochMillis = end) else null
            }
        }

        // Dismissing or cancelling only closes the dialog, leaving the field value and touched
        // flag unchanged; only OK updates the value and then marks the field touched.
        DatePickerDialog(
            onDismissRequest = { isPickerOpen = false },
            confirmButton = {
                TextButton(
                    enabled = selectedRange != null,
                    onClick = {
                        field.update(requireNotNull(selectedRange))
                        field.markTouched()
                        isPickerOpen = false
                    },
                ) {
                    Text("OK")
                }
            },
            dismissButton = {
                TextButton(onClick = { isPickerOpen = false }) {
                    Text("Cancel")
                }
            },
        ) {
            // Selections made here are written into the state read above to build selectedRange.
            DateRangePicker(state = dateRangePickerState)
        }
    }
}
