/*
 * Tests the form core through the Material 3 fields under Robolectric: when a field's error shows,
 * how input errors and validator errors combine, group rules, the error summary while an async
 * check runs, the unsaved-changes dialog and saving values across recreation. Most tests keep the
 * ComposeFormState in fields during composition and then act on it, or on the FormState directly,
 * inside runOnIdle.
 */
package io.github.seltarix.formx.material3

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.test.junit4.StateRestorationTester
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import io.github.seltarix.formx.FormKey
import io.github.seltarix.formx.FormState
import io.github.seltarix.formx.ValidationError
import io.github.seltarix.formx.Validator
import io.github.seltarix.formx.compose.ComposeFormState
import io.github.seltarix.formx.compose.rememberComposeFormState
import kotlinx.coroutines.CompletableDeferred
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

private val Code = FormKey<String>("code")
private val Note = FormKey<String>("note")
private val Range = FormKey<FormDateRange>("range")

/**
 * Yields tooShort for a string shorter than length and null otherwise; FieldEntry.errors calls
 * validators only for non-null values.
 */
private fun minLength(length: Int): Validator<String> =
    Validator { if (it.length < length) ValidationError("tooShort") else null }

@RunWith(RobolectricTestRunner::class)
class FormTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Assigned during composition, so it may only be read after setContent has composed.
     */
    private lateinit var fields: ComposeFormState

    @Test
    fun aFieldShowsItsTextsAndItsErrorOnceTouched() {
        lateinit var focus: FocusManager
        rule.setContent {
            focus = LocalFocusManager.current
            val form = remember {
                FormState {
                    field(Code, label = "Code", description = "Four digits", validators = listOf(minLength(4)))
                    field(Note, placeholder = "Write a note")
                }
            }
            fields = form.rememberComposeFormState()
            Column {
                FormMaskedTextField(fields.field(Code), FormInputMask("####"))
                FormMaskedTextField(fields.field(Note), FormInputMask("#"))
            }
        }
        rule.onNodeWithText("Write a note").assertExists()
        rule.onNodeWithText("Four digits").assertExists()
        // 12 has 2 characters, fewer than 4, so tooShort is in fields.errors at once, yet the
        // field does not show it while untouched.
        rule.onNodeWithText("Code").performTextInput("12")
        rule.runOnIdle { assertEquals(listOf("tooShort"), fields.errors.map { it.code }) }
        rule.onNodeWithText("tooShort").assertDoesNotExist()

        // Clearing focus turns isFocused from true to false, which calls markTouched; the error
        // then takes the place of the description.
        rule.runOnIdle { focus.clearFocus() }
        rule.onNodeWithText("tooShort").assertExists()
        rule.onNodeWithText("Four digits").assertDoesNotExist()
    }

    @Test
    fun validatorsSkipNullValuesAndInputErrorsCountUntilCleared() {
        rule.setContent {
            fields = remember { FormState { field(Code, validators = listOf(minLength(4))) } }.rememberComposeFormState()
        }
        val code = fields.field(Code)
        rule.runOnIdle {
            assertEquals(emptyList<ValidationError>(), fields.errors)
            code.setInputErrors(ValidationError("invalidNumber"))
            // The keys keep the order of ComposeFieldState.validation, input errors before
            // validator errors, because associateBy builds a LinkedHashMap.
            code.update("1")
            assertEquals(listOf("invalidNumber", "tooShort"), code.validation.errors.keys.toList())
            code.clearInputErrors()
            assertEquals(listOf("tooShort"), fields.errors.map { it.code })
            // Gaining focus alone does not touch a field; only losing it afterwards does.
            code.isFocused = true
            assertEquals(false, code.isTouched)
        }
        // Note was never declared in this form, so requireNotNull in field throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { fields.field(Note) }
    }

    @Test
    fun groupCardShowsItsTextsContentAndRuleError() {
        // Both fields start null and so are equal; the rule passes until one of them changes.
        val form = FormState {
            field(Code)
            field(Note)
            group("pair", title = "Pair", description = "Both the same", rule = Validator { form ->
                if (form[Code] != form[Note]) ValidationError("mismatch") else null
            })
        }
        rule.setContent {
            FormGroupCard(form.rememberComposeFormState().group("pair")) { Text("Inside") }
        }
        listOf("Pair", "Both the same", "Inside").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("mismatch").assertDoesNotExist()
        // Code becomes a while Note stays null, so the rule fails; FormGroupState evaluates the
        // rule on each read, so the card shows mismatch once it recomposes.
        rule.runOnIdle { form[Code] = "a" }
        rule.onNodeWithText("mismatch").assertExists()
    }

    @Test
    fun errorSummaryListsAllErrorsAndSaysWhileValidationIsPending() {
        // Completed only by the test, which keeps the async validator suspended and the form
        // pending until then.
        val answer = CompletableDeferred<ValidationError?>()
        val form = FormState {
            field(Code, initial = "1", validators = listOf(minLength(4)))
            // The initial value n is non-null, so validateAsync raises pending as soon as the form
            // is composed and then waits on answer.
            field(Note, initial = "n", asyncValidator = { answer.await() })
            // Size 10 against a limit of 5 gives attachmentTooLarge for the one item.
            list(Files, initial = listOf(FormAttachment("u", "a", null, 10)), validators = listOf(maximumAttachmentSize(5)))
            // This rule fails for every form, so groupRule is always among the errors.
            group("g", rule = Validator { ValidationError("groupRule") })
        }
        rule.setContent {
            fields = form.rememberComposeFormState()
            FormErrorSummary(fields)
        }
        rule.runOnIdle { fields.field(Code).setInputErrors(ValidationError("parse")) }
        listOf("parse", "tooShort", "attachmentTooLarge", "groupRule").forEach {
            rule.onNodeWithText("• $it").assertExists()
        }
        rule.onNodeWithText("Checking validation…").assertExists()
        // The validator returns taken: asyncError is set and the finally block brings pending back
        // to 0, so the pending text goes and taken joins the list.
        rule.runOnIdle { answer.complete(ValidationError("taken")) }
        rule.onNodeWithText("Checking validation…").assertDoesNotExist()
        rule.onNodeWithText("• taken").assertExists()
    }

    @Test
    fun unsavedChangesDialogShowsOnlyWhileDirty() {
        val form = FormState { field(Code, initial = "a") }
        val calls = mutableListOf<String>()
        rule.setContent {
            FormUnsavedChangesDialog(form, onDiscard = { calls += "discard" }, onKeepEditing = { calls += "keep" })
        }
        rule.onNodeWithText("Discard unsaved changes?").assertDoesNotExist()
        // b differs from the initial a, so isDirty turns true and the dialog appears.
        rule.runOnIdle { form[Code] = "b" }
        // Both buttons are clicked on the same dialog; the callbacks only record their calls and
        // leave the value at b, so the dialog is still there for the second click.
        rule.onNodeWithText("Discard").performClick()
        rule.onNodeWithText("Keep editing").performClick()
        rule.runOnIdle { assertEquals(listOf("discard", "keep"), calls) }
        // Back at a, isDirty is false again, because it compares each value with its initial one,
        // not with the last value.
        rule.runOnIdle { form[Code] = "a" }
        rule.onNodeWithText("Discard unsaved changes?").assertDoesNotExist()
    }

    @Test
    fun valuesSurviveRecreationThroughTheirSavers() {
        // emulateSavedInstanceStateRestore saves the rememberSaveable state and composes the
        // content anew, so remember builds a new FormState, assigned to form, whose values come
        // back through the savers.
        val tester = StateRestorationTester(rule)
        lateinit var form: FormState
        tester.setContent {
            form = remember {
                FormState {
                    field(Price)
                    field(Phone)
                    field(Range)
                    field(Code)
                    list(Files)
                }
            }
            fields = form.rememberComposeFormState {
                money(Price)
                phoneNumber(Phone)
                dateRange(Range)
                attachments(Files)
            }
        }
        // Added through the list state, so it gets a new id in the ListEntry; after restoring,
        // replaceAll rebuilds the list and the items are compared by value.
        val file = FormAttachment("content://a/1", "a.txt", "text/plain", 3)
        rule.runOnIdle {
            form[Price] = FormMoney(1234, "USD")
            form[Phone] = FormPhoneNumber("JO", "+962", "791234567")
            form[Range] = FormDateRange(0, 86_400_000)
            form[Code] = "42"
            fields.list(Files).add(file)
        }
        tester.emulateSavedInstanceStateRestore()
        rule.runOnIdle {
            assertEquals(FormMoney(1234, "USD"), form[Price])
            assertEquals("+962791234567", form[Phone]?.internationalNumber)
            assertEquals(FormDateRange(0, 86_400_000), form[Range])
            // Code has no saver of its own and comes back through the default, which saves the
            // string as it is.
            assertEquals("42", form[Code])
            assertEquals(listOf(file), form[Files])
        }
    }

    @Test
    fun locationKeepsItsCoordinateChecks() {
        // Latitude 45 and longitude -180 are accepted; 90.5 lies beyond ±90 and 180.5 beyond ±180,
        // and both throw when built.
        assertEquals(45.0, FormLocation("id", "Here", 45.0, -180.0).latitude, 0.0)
        assertThrows(IllegalArgumentException::class.java) { FormLocation("id", "Here", 90.5, 0.0) }
        assertThrows(IllegalArgumentException::class.java) { FormLocation("id", "Here", 0.0, 180.5) }
    }
}
