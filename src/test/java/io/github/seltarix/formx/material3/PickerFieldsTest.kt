/*
 * Tests the Material 3 picker fields: date, time, date range, single and multiple select, lookup
 * and radio group. Each test builds a FormState, shows one field through showForm, drives its
 * dialog, menu or sheet by clicking visible texts, and reads the result back from the form. All
 * tests run in a window fixed at 400 by 900 dp.
 */
package io.github.seltarix.formx.material3

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onChild
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import io.github.seltarix.formx.FormKey
import io.github.seltarix.formx.FormState
import io.github.seltarix.formx.ListKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Milliseconds in one day, used to step from MARCH_1_2024 by whole days.
 */
private const val DAY = 86_400_000L
/**
 * The day the date tests start from, in epoch milliseconds; chosen days are expected as this value
 * plus whole multiples of DAY.
 */
private const val MARCH_1_2024 = 1_709_251_200_000L
private val Day = FormKey<Long>("day")
private val Minutes = FormKey<Int>("minutes")
private val Stay = FormKey<FormDateRange>("stay")
private val Choice = FormKey<String>("choice")
private val Town = FormKey<String?>("town")
private val Tags = ListKey<String>("tags")

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class PickerFieldsTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    // Matched as a substring, since the test knows only the date within a day's text.
    private fun clickDay(date: String) = rule.onNodeWithText(date, substring = true).performClick()

    /** Clicks the field's trailing button: taps on the text itself go to the text field. */
    private fun open(label: String) = rule.onNodeWithText(label).onChild().performClick()

    @Test
    fun datePickerWritesTheChosenUtcDayOnlyOnOk() {
        val form = FormState { field(Day, initial = MARCH_1_2024) }
        rule.showForm(form) { FormDatePickerField(it.field(Day)) }
        click("Pick")
        clickDay("March 20, 2024")
        // Cancel closes the dialog and leaves the value as it was.
        click("Cancel")
        rule.runOnIdle { assertEquals(MARCH_1_2024, form[Day]) }
        click("Pick")
        clickDay("March 20, 2024")
        click("OK")
        // March 20 is 19 days after March 1, so OK writes MARCH_1_2024 + 19 × DAY, and the field
        // then shows that day formatted.
        rule.runOnIdle { assertEquals(MARCH_1_2024 + 19 * DAY, form[Day]) }
        rule.onNodeWithText(formatFormDate(MARCH_1_2024 + 19 * DAY)).assertExists()
    }

    @Test
    fun timePickerStartsAtNineAndWritesMinutes() {
        val form = FormState { field(Minutes) }
        rule.showForm(form) { FormTimePickerField(it.field(Minutes)) }
        click("Pick")
        click("OK")
        // With no value the picker starts at nine o'clock, so OK writes 9 × 60 = 540 minutes after
        // midnight.
        rule.runOnIdle { assertEquals(540, form[Minutes]) }
        rule.onNodeWithText(formatFormTime(540)).assertExists()
        // formatFormTime takes only minutes from 0 up to, but not including, 24 × 60; 1440 and -1
        // both throw.
        assertThrows(IllegalArgumentException::class.java) { formatFormTime(24 * 60) }
        assertThrows(IllegalArgumentException::class.java) { formatFormTime(-1) }
    }

    @Test
    fun dateRangePickerConfirmsOnlyWithBothEnds() {
        val form = FormState { field(Stay, initial = FormDateRange(MARCH_1_2024, MARCH_1_2024 + DAY)) }
        rule.showForm(form) { FormDateRangePickerField(it.field(Stay)) }
        // The range field is opened by its Calendar button.
        click("Calendar")
        clickDay("March 10, 2024")
        // With only one end chosen, OK stays disabled.
        rule.onNodeWithText("OK").assertIsNotEnabled()
        clickDay("March 12, 2024")
        rule.onNodeWithText("OK").assertIsEnabled().performClick()
        // March 10 and March 12 lie 9 and 11 days after March 1.
        val range = FormDateRange(MARCH_1_2024 + 9 * DAY, MARCH_1_2024 + 11 * DAY)
        rule.runOnIdle { assertEquals(range, form[Stay]) }
        rule.onNodeWithText(formatFormDateRange(range)).assertExists()
    }

    @Test
    fun selectFieldSetsAnEnabledOption() {
        val form = FormState { field(Choice, label = "Size") }
        val options = listOf(FormSelectOption("S", "Small"), FormSelectOption("M", "Medium", enabled = false), FormSelectOption("L", "Large"))
        rule.showForm(form) { FormSelectField(it.field(Choice), options) }
        open("Size")
        // Medium is disabled, so clicking it sets nothing and the value stays null.
        click("Medium")
        rule.runOnIdle { assertNull(form[Choice]) }
        click("Large")
        rule.runOnIdle { assertEquals("L", form[Choice]) }
        // After a choice the menu closes, so only Large is left, shown as the field's text.
        rule.onNodeWithText("Small").assertDoesNotExist()
        rule.onNodeWithText("Large").assertExists()
    }

    @Test
    fun multiSelectTogglesUpToItsMaximum() {
        val form = FormState { list(Tags, label = "Tags") }
        val options = listOf("A", "B", "C").map { FormSelectOption(it, "Tag $it") }
        rule.showForm(form) { FormMultiSelectField(it.list(Tags), options, maximumSelections = 2) }
        open("Tags")
        click("Tag A")
        click("Tag B")
        // Two of at most two are chosen, so the limit text shows and clicking Tag C changes
        // nothing.
        rule.onNodeWithText("Maximum of 2 selections").assertExists()
        click("Tag C")
        rule.runOnIdle { assertEquals(listOf("A", "B"), form[Tags]) }
        // Clearing A frees a slot, and C is appended after B, so the list keeps the order of
        // selection.
        click("Tag A")
        click("Tag C")
        rule.runOnIdle { assertEquals(listOf("B", "C"), form[Tags]) }
    }

    @Test
    fun lookupFieldChoosesFromItsSheet() {
        val form = FormState { field(Town, label = "Town") }
        rule.showForm(form) { FormLookupField(it.field(Town), listOf("Amman", "Irbid"), itemLabel = { town -> town }) }
        open("Town")
        click("Irbid")
        rule.runOnIdle { assertEquals("Irbid", form[Town]) }
    }

    @Test
    fun lookupFieldWithoutItemsSaysSo() {
        val form = FormState { field(Town, label = "Town") }
        rule.showForm(form) { FormLookupField(it.field(Town), emptyList<String>(), itemLabel = { town -> town }) }
        open("Town")
        // With an empty list, the sheet shows this text instead of items.
        rule.onNodeWithText("No choices available").assertExists()
    }

    @Test
    fun radioGroupSelectsAndTouches() {
        val form = FormState { field(Choice) }
        val fields = rule.showForm(form) {
            FormRadioGroup(it.field(Choice), listOf(FormRadioOption("r", "Red"), FormRadioOption("b", "Blue")))
        }
        // A radio click both sets the value and marks the field touched, without any change of
        // focus.
        click("Blue")
        rule.runOnIdle {
            assertEquals("b", form[Choice])
            assertTrue(fields.field(Choice).isTouched)
        }
    }
}
