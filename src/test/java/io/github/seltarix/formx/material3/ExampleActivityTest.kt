/*
 * Starts ExampleActivity under Robolectric and checks only that each field's label and the empty
 * attachment counter appear on screen.
 */
package io.github.seltarix.formx.material3

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExampleActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<ExampleActivity>()

    @Test
    fun exampleShowsItsFields() {
        // Add files (0/5) is the counter with no files added yet and the picker's default limit.
        listOf("Phone", "Price", "Delivery date", "Size", "Files", "Add files (0/5)").forEach { text ->
            rule.onNodeWithText(text).assertExists()
        }
    }
}
