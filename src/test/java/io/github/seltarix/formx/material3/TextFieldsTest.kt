/*
 * Robolectric Compose tests drive each Material 3 form field through its semantics nodes and check
 * what the form stores and which validation codes the field reports. Each test builds a FormState,
 * renders one field with showForm, and then replaces, clears or appends text. Results are read
 * inside runOnIdle so that recomposition has settled first. The money test calls parsing and
 * formatting directly with fixed locales.
 */
package io.github.seltarix.formx.material3

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import io.github.seltarix.formx.FormKey
import io.github.seltarix.formx.FormState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

private val Count = FormKey<Int>("count")
private val Code = FormKey<String>("code")
private val City = FormKey<String>("city")

@RunWith(RobolectricTestRunner::class)
class TextFieldsTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    // Replacing rather than appending means each call starts from an empty field, so earlier text
    // never leaks into the next case.
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextReplacement(text)

    @Test
    fun numberFieldParsesChecksBoundsAndShowsOutsideValues() {
        val form = FormState { field(Count, label = "Count") }
        val fields = rule.showForm(form) { FormNumberTextField(it.field(Count), minimum = 1, maximum = 10) }
        type("Count", "7")
        rule.runOnIdle { assertEquals(7, form[Count]) }
        // Each bad input must yield exactly one code: letters give a parse error, and 0 and 11
        // fall outside 1..10.
        listOf("12a" to "invalidNumber", "0" to "min", "11" to "max").forEach { (text, code) ->
            type("Count", text)
            rule.runOnIdle { assertEquals(listOf(code), fields.codes(Count)) }
        }
        // An emptied field stores null and reports no errors, so blank is not treated as invalid.
        rule.onNodeWithText("Count").performTextClearance()
        rule.runOnIdle { assertNull(form[Count]); assertEquals(emptyList<String>(), fields.codes(Count)) }
        // Setting the value on the form side must show up in the field's text.
        rule.runOnIdle { form[Count] = 4 }
        rule.onNodeWithText("4").assertExists()
    }

    @Test
    fun moneyFieldTakesExactMinorUnitsWithinBounds() {
        val form = FormState { field(Price, label = "Price") }
        val fields = rule.showForm(form) {
            FormMoneyField(it.field(Price), currencyCode = "USD", minimumMinor = 100, maximumMinor = 100_000)
        }
        type("Price", "12.34")
        rule.onNodeWithText("USD").assertExists()
        rule.runOnIdle { assertEquals(FormMoney(1234, "USD"), form[Price]) }
        // Only the first code is checked. 1.234 has three decimals, 0.99 is 99 minor units (below
        // 100), and 1000.01 is 100001 (above 100000).
        listOf("1.234" to "invalidAmount", "0.99" to "minAmount", "1000.01" to "maxAmount").forEach { (text, code) ->
            type("Price", text)
            rule.runOnIdle { assertEquals(code, fields.codes(Price).first()) }
        }
    }

    @Test
    fun moneyParsingAndFormattingFollowTheCurrency() {
        // Surrounding spaces are trimmed and a comma acts as the decimal point, so 12,34 becomes
        // 1234 cents.
        assertEquals(FormMoney(1234, "USD"), parseFormMoney(" 12,34 ", "USD"))
        // JPY has no minor digits, so 15 stays 15 and any fraction is rejected.
        assertEquals(FormMoney(15, "JPY"), parseFormMoney("15", "JPY"))
        assertNull(parseFormMoney("1.5", "JPY"))
        assertNull(parseFormMoney("abc", "USD"))
        // An oversized amount must return null instead of throwing.
        assertNull(parseFormMoney("99999999999999999999", "USD"))
        assertEquals("$12.34", formatFormMoney(FormMoney(1234, "USD"), Locale.US))
        // The German locale puts the symbol after the amount, separated by a non-breaking space.
        assertEquals("12,34\u00a0€", formatFormMoney(FormMoney(1234, "EUR"), Locale.GERMANY))
    }

    @Test
    fun otpFieldKeepsOnlyDigitsUpToItsLength() {
        val form = FormState { field(Code) }
        rule.showForm(form) { FormOtpField(it.field(Code), length = 4) }
        // Rendering alone must not mark the form dirty.
        rule.runOnIdle { assertFalse(form.isDirty) }
        // Appending 1a23456 drops the letter and stops at four digits, giving 1234.
        rule.onNode(hasSetTextAction()).performTextInput("1a23456")
        rule.runOnIdle { assertEquals("1234", form[Code]) }
        // An exact-match node with text 4 shows that the last digit is displayed on its own.
        rule.onNodeWithText("4").assertExists()
    }

    @Test
    fun maskedFieldStoresDigitsAndShowsTheMask() {
        val form = FormState { field(Code, label = "Card") }
        rule.showForm(form) { FormMaskedTextField(it.field(Code), FormInputMask("###-####")) }
        // The input holds eight digits but the mask has seven slots, so 55512345 is cut to
        // 5551234.
        type("Card", "555 12-345")
        rule.runOnIdle { assertEquals("5551234", form[Code]) }
        rule.onNodeWithText("555-1234").assertExists()
        // A literal appears only when a digit follows it, so both the opening parenthesis and the
        // dash are left out.
        assertEquals("55", FormInputMask("(##-#)").format("55"))
    }

    @Test
    fun phoneFieldKeepsDigitsAndRestampsTheChosenCountry() {
        val form = FormState { field(Phone, label = "Phone", validators = listOf(phoneNumber())) }
        val fields = rule.showForm(form) { FormPhoneField(it.field(Phone)) }
        // Letters are dropped and the country defaults to JO; four digits fail the phoneNumber
        // validator.
        type("Phone", "79a12")
        rule.runOnIdle {
            assertEquals(FormPhoneNumber("JO", "+962", "7912"), form[Phone])
            assertEquals(listOf("invalidPhoneNumber"), fields.codes(Phone))
        }
        type("Phone", "791234567")
        // Choosing another country keeps the national digits and only changes the prefix.
        rule.onNodeWithText("+962").performClick()
        rule.onNodeWithText("United States (+1)").performClick()
        rule.runOnIdle {
            assertEquals("+1791234567", form[Phone]?.internationalNumber)
            assertEquals(emptyList<String>(), fields.codes(Phone))
            assertEquals(5, DefaultFormPhoneCountries.size)
        }
    }

    @Test
    fun autocompleteOpensSuggestionsAndSetsTheChosenOne() {
        val form = FormState { field(City, label = "City") }
        val queries = mutableListOf<String>()
        // Query is held in Compose state so that typing recomposes and refilters the suggestions.
        var query by mutableStateOf("")
        rule.showForm(form) {
            FormAutocompleteField(
                field = it.field(City),
                query = query,
                suggestions = listOf("Amman", "Amsterdam").filter { city -> city.startsWith(query) },
                onQueryChange = { text -> queries += text; query = text },
                itemLabel = { city -> city },
                isLoading = false,
            )
        }
        rule.onNodeWithText("City").performTextInput("Am")
        rule.onNodeWithText("Amsterdam").assertExists()
        rule.onNodeWithText("Amman").performClick()
        // Picking a suggestion sets the value without calling onQueryChange, so only Am is
        // recorded.
        rule.runOnIdle { assertEquals("Amman", form[City]); assertEquals(listOf("Am"), queries) }
        rule.onNodeWithText("Amsterdam").assertDoesNotExist()
        // Editing the text after a choice clears the stored value.
        rule.onNodeWithText("City").performTextInput("x")
        rule.runOnIdle { assertNull(form[City]) }
    }
}
