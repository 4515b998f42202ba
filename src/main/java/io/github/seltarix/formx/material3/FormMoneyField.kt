package io.github.seltarix.formx.material3

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.input.KeyboardType
import io.github.seltarix.formx.FormKey
import io.github.seltarix.formx.ValidationError
import io.github.seltarix.formx.compose.ComposeFieldState
import io.github.seltarix.formx.compose.FormValueSaversBuilder
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/**
 * Registers a saver for the money field [key].
 *
 * Saved values store [FormMoney.amountMinor] and [FormMoney.currencyCode] as a list.
 */
fun FormValueSaversBuilder.money(key: FormKey<FormMoney>) {
    // restore reads indexes 0 and 1, so the order written by save must be kept.
    value(
        key = key,
        save = { amount -> amount?.let { listOf(it.amountMinor, it.currencyCode) } },
        restore = { saved ->
            @Suppress("UNCHECKED_CAST")
            val values = saved as List<Any>?
            values?.let { FormMoney(it[0] as Long, it[1] as String) }
        },
    )
}

/**
 * Formats [money] for display. Locale defaults to the current platform locale.
 */
fun formatFormMoney(money: FormMoney, locale: Locale = Locale.getDefault()): String {
    val currency = Currency.getInstance(money.currencyCode)
    // defaultFractionDigits is -1 for currencies without a minor unit, so it is clamped to 0 to
    // keep pow() valid.
    val fractionDigits = currency.defaultFractionDigits.coerceAtLeast(0)
    val minorUnitsPerMajorUnit = BigDecimal.TEN.pow(fractionDigits)
    return NumberFormat.getCurrencyInstance(locale)
        .apply { this.currency = currency }
        .format(BigDecimal.valueOf(money.amountMinor).divide(minorUnitsPerMajorUnit))
}

/**
 * A simple ISO-4217 money field backed by [FormMoney] minor units.
 *
 * The field asks only for a decimal amount. [currencyCode] is supplied by the caller and shown as
 * the field's prefix.
 *
 * Input is converted from the currency's declared [Currency.getDefaultFractionDigits] to integer
 * minor units. Excess precision is rejected rather than rounded.
 */
@Composable
fun FormMoneyField(
    field: ComposeFieldState<FormMoney>,
    currencyCode: String,
    modifier: Modifier = Modifier,
    minimumMinor: Long? = null,
    maximumMinor: Long? = null,
    label: (@Composable () -> Unit)? = null,
    placeholder: (@Composable () -> Unit)? = null,
    supportingText: (@Composable () -> Unit)? = null,
) {
    require(minimumMinor == null || maximumMinor == null || minimumMinor <= maximumMinor) {
        "minimumMinor cannot be greater than maximumMinor."
    }

    val fractionDigits = Currency.getInstance(currencyCode).defaultFractionDigits.coerceAtLeast(0)
    val sourceText = field.value?.toEditableMoneyText(fractionDigits).orEmpty()
    // initialText is read only on first composition; later external changes reach the text through
    // the effect below.
    val textState = rememberTextFieldState(initialText = sourceText)
    // Keyed on field and currencyCode, so a stale parse error is cleared when either changes.
    val parseErrorState = remember(field, currencyCode) { mutableStateOf<ValidationError?>(null) }
    val parseError by parseErrorState

    LaunchedEffect(field.value, currencyCode) {
        val externalText = field.value?.toEditableMoneyText(fractionDigits).orEmpty()
        // Text is replaced only when it differs both as a string and as a value. If the user types
        // "1.50", field.value is 150 and renders as "1.5", so the text is kept.
        if (textState.text.toString() != externalText &&
            parseFormMoney(textState.text.toString(), currencyCode) != field.value
        ) {
            textState.edit { replace(0, length, externalText) }
        }
    }

    // Feeds every text change to the collector, which parses it against the currency and bounds.
    LaunchedEffect(textState, field, currencyCode, minimumMinor, maximumMinor) {
        snapshotFlow { textState.text.toString() }.collect(
            MoneyTextCollector(
                currencyCode,
                minimumMinor,
                maximumMinor,
                field,
                parseErrorState,
            ),
        )
    }

    // A parse error takes precedence over validation errors.
    val fieldError = parseError ?: field.validation.errors.values.firstOrNull()
    val metadata = field.metadata

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        OutlinedTextField(
            state = textState,
            enabled = field.isEnabled,
            modifier = Modifier.onFocusChanged { field.isFocused = it.isFocused },
            label = textFieldLabel(label, metadata.label),
            placeholder = placeholder ?: metadata.placeholder?.let { text -> { Text(text) } },
            prefix = { Text(currencyCode) },
            supportingText =
                supportingText
                    ?: when {
                        field.isTouched && fieldError != null -> { { Text(fieldError.code) } }
                        else -> metadata.description?.let { text -> { Text(text) } }
                    },
            isError = field.isTouched && fieldError != null,
            lineLimits = TextFieldLineLimits.SingleLine,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        )
    }
}

private fun FormMoney.toEditableMoneyText(fractionDigits: Int): String {
    return BigDecimal.valueOf(amountMinor)
        .divide(BigDecimal.TEN.pow(fractionDigits))
        .stripTrailingZeros()
        .toPlainString()
}

/**
 * Parses a decimal major-unit string into [FormMoney], or returns null when the syntax is invalid,
 * the value has more precision than [currencyCode] permits, or it exceeds the Long minor-unit range.
 */
internal fun parseFormMoney(
    value: String,
    currencyCode: String,
): FormMoney? {
    return runCatching {
        val fractionDigits =
            Currency.getInstance(currencyCode).defaultFractionDigits.coerceAtLeast(0)
        // A comma is taken as the decimal separator, so "1,5" means 1.5. "1,000.50" becomes
        // "1.000.50" and fails to parse.
        val normalized = value.trim().replace(',', '.')
        val exact = BigDecimal(normalized)
        // UNNECESSARY makes setScale throw when digits remain past the minor unit, and runCatching
        // turns that into null. For USD (2 digits), "12.34" gives 1234, while "12.345" gives
        // 1234.5 and is rejected.
        val scaled = exact.movePointRight(fractionDigits).setScale(0, RoundingMode.UNNECESSARY)
        // longValueExact throws instead of wrapping when the minor amount is outside the Long
        // range, so overflow also yields null.
        FormMoney(amountMinor = scaled.longValueExact(), currencyCode = currencyCode)
    }
        .getOrNull()
}
