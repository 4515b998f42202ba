/*
 * Shows a Material 3 form error summary: a title, one bulleted line per entry in the
 * FormErrorScope's errors, and a pending-check note while isPending is true, all in the theme
 * error color.
 */
package io.github.seltarix.formx.material3

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics

import io.github.seltarix.formx.compose.FormErrorScope

@Composable
public fun FormErrorSummary(
    errors: FormErrorScope,
    modifier: Modifier = Modifier,
    title: String = "Please correct the following errors",
    messageForCode: (String) -> String = { code -> code },
) {
    Column(
        modifier = modifier.semantics {
            // Assertive mode asks accessibility services to announce changes to this column at
            // once, interrupting current speech.
            liveRegion = LiveRegionMode.Assertive
        },
    ) {
        Text(
            text = title,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.titleSmall,
        )
        // messageForCode maps each error code to display text; by default the raw code is shown.
        errors.errors.forEach { error ->
            Text(
                text = "• ${messageForCode(error.code)}",
                color = MaterialTheme.colorScheme.error,
            )
        }
        if (errors.isPending) {
            Text(
                text = "Checking validation…",
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}
