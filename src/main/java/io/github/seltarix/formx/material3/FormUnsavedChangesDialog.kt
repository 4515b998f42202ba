package io.github.seltarix.formx.material3

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import io.github.seltarix.formx.FormState
import io.github.seltarix.formx.compose.rememberFormStatus

/**
 * A Material 3 [AlertDialog] warning the user that a [form] has unsaved changes — typically
 * shown before leaving a dirty form screen.
 *
 * Whether it appears depends on the form's dirty state: it renders only while
 * [rememberFormStatus] reports `isDirty`, and renders nothing once the form has no changes.
 * Neither button closes it by itself; it stays visible for as long as the form is dirty and the
 * caller keeps it in composition.
 *
 * Strings are caller-supplied; each has an English default.
 *
 * @param form the [FormState] whose dirty state gates the dialog.
 * @param onDiscard invoked when the user chooses to discard their changes — navigate away here.
 * @param onKeepEditing invoked when the user chooses to keep editing or backs out of the dialog.
 * @param title the dialog title.
 * @param message the dialog body text explaining the unsaved changes.
 * @param discardLabel the label on the confirm (leave) button.
 * @param keepEditingLabel the label on the dismiss (stay) button.
 */
@Composable
fun FormUnsavedChangesDialog(
    form: FormState,
    onDiscard: () -> Unit,
    onKeepEditing: () -> Unit,
    title: String = "Discard unsaved changes?",
    message: String = "Your changes have not been saved.",
    discardLabel: String = "Discard",
    keepEditingLabel: String = "Keep editing",
) {
    // The dirty check comes before any dialog content, so the same call runs on every composition.
    // Once the form reports no changes, the dialog drops out even if the caller still shows it. A
    // clean form never sees the dialog.
    if (!form.rememberFormStatus().isDirty) return
    // Neither callback hides the dialog. Only the caller removing it or the form turning clean
    // makes it go away.
    AlertDialog(
        // Dismissing (outside tap / system back) is treated the same as "Keep editing".
        onDismissRequest = onKeepEditing,
        confirmButton = {
            TextButton(onClick = onDiscard) { Text(discardLabel) }
        },
        dismissButton = {
            TextButton(onClick = onKeepEditing) { Text(keepEditingLabel) }
        },
        title = { Text(title) },
        text = { Text(message) },
    )
}
