/*
 * Provides locale-aware date and time formatting plus two Material 3 form fields that show a
 * formatted value from a ComposeFieldState and edit it through a dialog. Each field renders a
 * read-only outlined text field whose text comes from the current field value passed through a
 * formatter. A tap or the Pick button sets a saveable open flag, which brings the dialog into
 * composition. Confirming writes the picked value with update, then calls markTouched, so any
 * validation error can appear. Cancelling or dismissing only closes the dialog.
 */
package io.github.seltarix.formx.material3

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import io.github.seltarix.formx.compose.ComposeFieldState
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Times are stored as whole minutes since midnight, split into hours and minutes with this
 * divisor.
 */
private const val MINUTES_PER_HOUR = 60

/**
 * 24 * 60 = 1440, so valid minute values run from 0 to 1439.
 */
private const val MINUTES_PER_DAY = 24 * MINUTES_PER_HOUR

/**
 * Formats a UTC-midnight date value as a user-facing Material date.
 */
fun formatFormDate(
    epochMillis: Long,
    locale: Locale = Locale.getDefault(),
): String =
    DateFormat
        .getDateInstance(DateFormat.MEDIUM, locale)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(Date(epochMillis))

/**
 * Formats local minutes since midnight as a user-facing Material time.
 */
fun formatFormTime(
    minutesSinceMidnight: Int,
    locale: Locale = Locale.getDefault(),
): String {
    // Rejects values outside 0..1439 with IllegalArgumentException, so 1440 or -1 throws rather
    // than wrapping to another time.
    require(minutesSinceMidnight in 0 until MINUTES_PER_DAY) {
        "minutesSinceMidnight must be between 0 and ${MINUTES_PER_DAY - 1}."
    }
    // Worked example: 615 gives hour 615 / 60 = 10 and minute 615 % 60 = 15, which formats as
    // 10:15 in the locale's short style.
    val hour = minutesSinceMidnight / MINUTES_PER_HOUR
    val minute = minutesSinceMidnight % MINUTES_PER_HOUR
    // The Calendar keeps today's date in the default time zone, but the SHORT time format prints
    // only the hour and minute set here.
    return DateFormat
        .getTimeInstance(DateFormat.SHORT, locale)
        .format(
            Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, hour)
                set(Calendar.MINUTE, minute)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }.time,
        )
}

/**
 * Opens a Material 3 date picker from a read-only field and writes a UTC-midnight
 * date value back to the field state.
 */
@Composable
fun FormDatePickerField(
    field: ComposeFieldState<Long>,
    modifier: Modifier = Modifier,
    label: @Composable (() -> Unit)? = null,
    placeholder: @Composable (() -> Unit)? = null,
    supportingText: @Composable (() -> Unit)? = null,
    dateFormatter: (Long) -> String = DefaultDateFormatter,
) {
    // rememberSaveable keeps the dialog open across configuration changes.
    var isPickerOpen by rememberSaveable { mutableStateOf(false) }
    // A null field value shows an empty string, so the placeholder can appear.
    val textState = rememberReadOnlyTextFieldState(field.value?.let(dateFormatter).orEmpty())
    // Only the first error in the validation map is shown, and only after the field is touched, so
    // an untouched empty field shows no error.
    val visibleError = field.validation.errors.values.firstOrNull()?.takeIf { field.isTouched }
    val metadata = field.metadata

    Column(modifier = modifier) {
        OutlinedTextField(
            state = textState,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(enabled = field.isEnabled) { isPickerOpen = true },
            enabled = field.isEnabled,
            readOnly = true,
            label = textFieldLabel(label, metadata.label),
            placeholder =
                placeholder
                    ?: metadata.placeholder?.let { text -> { Text(text) } },
            trailingIcon = {
                TextButton(
                    onClick = { isPickerOpen = true },
                    enabled = field.isEnabled,
                ) {
                    Text("Pick")
                }
            },
            supportingText =
                supportingText
                    ?: visibleError?.let { error -> { Text(error.code) } }
                    ?: metadata.description?.let { text -> { Text(text) } },
            isError = visibleError != null,
            lineLimits = TextFieldLineLimits.SingleLine,
        )
    }

    // The picker state is created only while the dialog is in composition, so each opening starts
    // from the current field value rather than an earlier selection.
    if (isPickerOpen) {
        val pickerState =
            rememberDatePickerState(
                initialSelectedDateMillis = field.value,
            )
        DatePickerDialog(
            onDismissRequest = { isPickerOpen = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        pickerState.selectedDateMillis?.let(field::update)
                        field.markTouched()
                        isPickerOpen = false
                    },
                    enabled = pickerState.selectedDateMillis != null,
                ) {
                    Text("OK")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { isPickerOpen = false },
                ) {
                    Text("Cancel")
                }
            },
        ) {
            DatePicker(state = pickerState)
        }
    }
}

/**
 * Opens a Material 3 time picker from a read-only field and writes local minutes
 * since midnight back to the field state.
 */
@Composable
fun FormTimePickerField(
    field: ComposeFieldState<Int>,
    modifier: Modifier = Modifier,
    label: @Composable (() -> Unit)? = null,
    placeholder: @Composable (() -> Unit)? = null,
    supportingText: @Composable (() -> Unit)? = null,
    timeFormatter: (Int) -> String = DefaultTimeFormatter,
    is24Hour: Boolean = false,
) {
    var isPickerOpen by rememberSaveable { mutableStateOf(false) }
    val textState = rememberReadOnlyTextFieldState(field.value?.let(timeFormatter).orEmpty())
    // The error rule matches the date field: first error only, hidden until touched.
    val visibleError = field.validation.errors.values.firstOrNull()?.takeIf { field.isTouched }
    val metadata = field.metadata

    Column(modifier = modifier) {
        OutlinedTextField(
            state = textState,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(enabled = field.isEnabled) { isPickerOpen = true },
            enabled = field.isEnabled,
            readOnly = true,
            label = textFieldLabel(label, metadata.label),
            placeholder =
                placeholder
                    ?: metadata.placeholder?.let { text -> { Text(text) } },
            trailingIcon = {
                TextButton(
                    onClick = { isPickerOpen = true },
                    enabled = field.isEnabled,
                ) {
                    Text("Pick")
                }
            },
            supportingText =
                supportingText
                    ?: visibleError?.let { error -> { Text(error.code) } }
                    ?: metadata.description?.let { text -> { Text(text) } },
            isError = visibleError != null,
            lineLimits = TextFieldLineLimits.SingleLine,
        )
    }

    // Same lifecycle as the date dialog: the state is rebuilt from field.value each time the
    // dialog opens.
    if (isPickerOpen) {
        // Defaults to 09:00 when the field has no value yet.
        val currentMinutes = field.value ?: 9 * MINUTES_PER_HOUR
        val pickerState =
            rememberTimePickerState(
                initialHour = currentMinutes / MINUTES_PER_HOUR,
                initialMinute = currentMinutes % MINUTES_PER_HOUR,
                is24Hour = is24Hour,
            )
        // Unlike the date dialog, the OK button has no enabled condition, because the time picker
        // always holds an hour and minute.
        AlertDialog(
            onDismissRequest = { isPickerOpen = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        field.update(pickerState.hour * MINUTES_PER_HOUR + pickerState.minute)
                        field.markTouched()
                        isPickerOpen = false
                    },
                ) {
                    Text("OK")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { isPickerOpen = false },
                ) {
                    Text("Cancel")
                }
            },
            text = {
                TimePicker(state = pickerState)
            },
        )
    }
}
