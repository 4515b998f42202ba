/*
 * Tests the attachment picker under Robolectric with both of its platform ends under the test's
 * control: TestFilesProvider answers name, size and type queries for the URIs that file builds,
 * and TestPickerRegistry answers every launch with a preset list of URIs. Each test first calls
 * show, which registers the provider, builds a form with the one list Files and places the picker
 * under that registry. It then calls pick to set the answer and click the add button. Results are
 * read back both from the FormState and from the texts on screen.
 */
package io.github.seltarix.formx.material3

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.app.ActivityOptionsCompat
import io.github.seltarix.formx.FormState
import io.github.seltarix.formx.Validator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Answers queries for content://files.test/NAME?size=BYTES as a document provider would. */
class TestFilesProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    /**
     * Returns exactly one row whatever the projection, selection or sort asks for: the name is the
     * URI's last path segment and the size is its size parameter as a Long. So file("a.txt", 2048)
     * reads as a.txt of 2048 bytes, and a URI without size gives a null size.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
            .apply { addRow(arrayOf<Any?>(uri.lastPathSegment, uri.getQueryParameter("size")?.toLong())) }

    /**
     * The type is decided by the .png ending alone, and any other path is text/plain; the !!
     * throws for a URI that has no path.
     */
    override fun getType(uri: Uri): String = if (uri.path!!.endsWith(".png")) "image/png" else "text/plain"

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int = 0
}

/** Stands in for the system document picker: each launch is answered with [answer]. */
class TestPickerRegistry : ActivityResultRegistry() {
    /**
     * Set before each launch; the same list answers every later launch until it is replaced.
     */
    var answer: List<Uri> = emptyList()

    /**
     * Answers synchronously with dispatchResult, so the chosen URIs reach the launcher's callback
     * during the click itself and no activity is started.
     */
    override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
        dispatchResult(requestCode, answer)
    }
}

/**
 * Encodes the name and the byte size that TestFilesProvider reads back out of the URI.
 */
private fun file(name: String, size: Long): Uri = Uri.parse("content://files.test/$name?size=$size")

@RunWith(RobolectricTestRunner::class)
class AttachmentPickerTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val picker = TestPickerRegistry()
    // Each onLimitReached call, recorded as (asked, taken).
    private val limits = mutableListOf<Pair<Int, Int>>()

    private fun show(vararg validators: Validator<FormAttachment>): FormState {
        // Registers the provider under files.test, the authority that file writes into every URI;
        // this must happen before any URI is resolved.
        Robolectric.setupContentProvider(TestFilesProvider::class.java, "files.test")
        val form = FormState { list(Files, label = "Files", validators = validators.toList()) }
        // Provided through LocalActivityResultRegistryOwner, so launchers created under it
        // register with picker rather than with the activity's own registry.
        val owner = object : ActivityResultRegistryOwner {
            override val activityResultRegistry: ActivityResultRegistry = picker
        }
        rule.showForm(form) {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) {
                FormAttachmentPicker(it.list(Files), maxAttachments = 2, onLimitReached = { asked, taken -> limits += asked to taken })
            }
        }
        return form
    }

    private fun pick(vararg uris: Uri) {
        picker.answer = uris.toList()
        // Matched as a substring because the button text also carries a count, as in Add files
        // (2/2).
        rule.onNodeWithText("Add files", substring = true).performClick()
    }

    @Test
    fun pickedFilesShowNameTypeAndSizeAndCanBeRemoved() {
        val form = show()
        // 2048 bytes are expected as 2 KB and 3 × 1024 × 1024 bytes as 3 MB, so sizes are shown in
        // 1024-based units.
        pick(file("a.txt", 2048), file("b.png", 3L * 1024 * 1024))
        listOf("a.txt", "text/plain · 2 KB", "b.png", "image/png · 3 MB").forEach { rule.onNodeWithText(it).assertExists() }
        // Removes the first item, a.txt, which leaves only b.png in the form's list.
        rule.onAllNodesWithText("Remove")[0].performClick()
        rule.runOnIdle { assertEquals(listOf("b.png"), form[Files].map { it.displayName }) }
    }

    @Test
    fun duplicatesAreSkippedAndOnlyWhatFitsIsAdded() {
        val form = show()
        pick(file("a.txt", 1))
        // a.txt is already in the list, so it is skipped and two files remain; with one free slot
        // of 2, only b.txt fits, hence the recorded (2, 1).
        pick(file("a.txt", 1), file("b.txt", 1), file("c.txt", 1))
        rule.runOnIdle {
            assertEquals(listOf("a.txt", "b.txt"), form[Files].map { it.displayName })
            assertEquals(listOf(2 to 1), limits)
        }
        rule.onNodeWithText("Only 2 attachments can be added.").assertExists()
        // With 2 of 2 taken, the add button is expected to stay disabled.
        rule.onNodeWithText("Add files (2/2)").assertIsNotEnabled()
    }

    @Test
    fun eachItemShowsItsOwnError() {
        // big.txt fails only the size limit (1001 > 1000) and small.png only the type rule, so
        // each error is shown once, on its own item.
        show(maximumAttachmentSize(1000), allowedAttachmentMimeTypes("text/plain"))
        pick(file("big.txt", 1001), file("small.png", 1))
        rule.onNodeWithText("attachmentTooLarge").assertExists()
        rule.onNodeWithText("attachmentTypeNotAllowed").assertExists()
        // An attachment whose size is null passes any size limit.
        assertNull(maximumAttachmentSize(1).validate(FormAttachment("u", "n", null, null)))
        // Bad arguments are rejected when the validator is built, not when it runs.
        assertThrows(IllegalArgumentException::class.java) { maximumAttachmentSize(-1) }
        assertThrows(IllegalArgumentException::class.java) { allowedAttachmentMimeTypes(" ") }
    }
}
