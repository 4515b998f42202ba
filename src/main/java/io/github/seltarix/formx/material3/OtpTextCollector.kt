/*
 * Copies typed code text into a field, storing empty text as null.
 */
package io.github.seltarix.formx.material3

import io.github.seltarix.formx.compose.ComposeFieldState
import kotlinx.coroutines.flow.FlowCollector

internal class OtpTextCollector(
    private val field: ComposeFieldState<String>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // orEmpty lets a null field value equal empty text, avoiding a redundant update.
        if (value != field.value.orEmpty()) {
            field.update(value.ifEmpty { null })
        }
    }
}
