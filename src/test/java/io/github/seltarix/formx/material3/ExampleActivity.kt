/*
 * Builds one screen with a phone, a price, a date, a select and an attachment field, followed by
 * an error summary, plus an unsaved-changes dialog; ExampleActivityTest starts it and looks for
 * its texts. The keys are top-level, so other tests in the package use them too, as
 * AttachmentPickerTest does with Files and FormTest with Price, Phone and Files.
 */
package io.github.seltarix.formx.material3

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import io.github.seltarix.formx.FormKey
import io.github.seltarix.formx.FormState
import io.github.seltarix.formx.ListKey
import io.github.seltarix.formx.compose.rememberComposeFormState

val Phone = FormKey<FormPhoneNumber>("phone")
val Price = FormKey<FormMoney>("price")
val Delivery = FormKey<Long>("delivery")
val Size = FormKey<String>("size")
val Files = ListKey<FormAttachment>("files")

/** The README's example: one form with a few of the library's fields. */
class ExampleActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                // remember keeps one FormState across recompositions; rememberComposeFormState
                // keys its remembered states on that instance, so a new form on each pass would
                // rebuild them and restart async validation.
                val form = remember {
                    FormState {
                        field(Phone, label = "Phone", validators = listOf(phoneNumber()))
                        field(Price, label = "Price", description = "In US dollars")
                        field(Delivery, label = "Delivery date")
                        field(Size, label = "Size")
                        list(Files, label = "Files", validators = listOf(maximumAttachmentSize(1_000_000)))
                    }
                }
                // Savers are named only for the keys whose values need converting; Delivery and
                // Size keep the default, which saves the Long or String as it is.
                val fields = form.rememberComposeFormState {
                    phoneNumber(Phone)
                    money(Price)
                    attachments(Files)
                }
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    FormPhoneField(fields.field(Phone))
                    FormMoneyField(fields.field(Price), currencyCode = "USD")
                    FormDatePickerField(fields.field(Delivery))
                    FormSelectField(fields.field(Size), listOf(FormSelectOption("S", "Small"), FormSelectOption("L", "Large")))
                    // No maxAttachments is passed here, and ExampleActivityTest expects this
                    // picker to read Add files (0/5).
                    FormAttachmentPicker(fields.list(Files))
                    FormErrorSummary(fields)
                }
                // Discarding finishes the activity; keeping on editing needs nothing more.
                FormUnsavedChangesDialog(form, onDiscard = ::finish, onKeepEditing = {})
            }
        }
    }
}
