/*
 * Test helpers that render a form inside MaterialTheme and read the error codes a field currently
 * reports.
 */
package io.github.seltarix.formx.material3

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import io.github.seltarix.formx.FormState
import io.github.seltarix.formx.compose.ComposeFormState
import io.github.seltarix.formx.compose.rememberComposeFormState

/** Shows [content] for [form] as a caller would, and returns the form's Compose states. */
fun ComposeContentTestRule.showForm(form: FormState, content: @Composable (ComposeFormState) -> Unit): ComposeFormState {
    // This is assigned during composition, so the return below relies on setContent having
    // composed once; otherwise reading it throws.
    lateinit var fields: ComposeFormState
    setContent {
        MaterialTheme {
            fields = form.rememberComposeFormState()
            content(fields)
        }
    }
    return fields
}

/**
 * Codes come back in the error map's iteration order.
 */
fun ComposeFormState.codes(field: io.github.seltarix.formx.FormKey<*>): List<String> =
    field(field).validation.errors.keys.toList()
