/*
 * Tests the smart-selection suggester and the text-range loader against a fake classifier that
 * widens a selection to its run of digits and dashes. The suggester is run twice: once with the
 * classification attached to the suggestion and once without it. The id stored on the owner shows
 * which source was used: the suggestion in the first case, a separate classifyText call in the
 * second. The loader test installs the fake as the system session factory. It then checks that a
 * real selection is classified, and that a collapsed selection or empty text leaves nothing stored
 * but still shows the toolbar.
 */
package unnamed

import android.content.ClipboardManager
import android.view.textclassifier.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TextClassifyTest {
    private val app = RuntimeEnvironment.getApplication()
    private val text = "Call 650-555-0100 now"

    // Widens a selection to its run of digits and dashes.
    private class Phones(private val attach: Boolean) : TextClassifier {
        fun phone(text: CharSequence, start: Int, end: Int, id: String) =
            TextClassification.Builder().setText(text.substring(start, end)).setId(id).build()

        override fun suggestSelection(request: TextSelection.Request): TextSelection {
            // Example: in "Call 650-555-0100 now" a start of 7 falls in the run at 5..16, giving
            // an end-exclusive selection of 5 to 17; first throws if no run contains the start.
            val run = Regex("[0-9-]+").findAll(request.text).first { request.startIndex in it.range }.range
            val builder = TextSelection.Builder(run.first, run.last + 1)
            // The classification is attached only when both the constructor flag and the request
            // ask for it.
            if (attach && request.shouldIncludeTextClassification()) builder.setTextClassification(phone(request.text, run.first, run.last + 1, "suggested"))
            return builder.build()
        }

        override fun classifyText(request: TextClassification.Request) = phone(request.text, request.startIndex, request.endIndex, "classified")
    }

    private fun behaviors() = SelectionClassifier(app, Dispatchers.IO, TextClassifier.WIDGET_TYPE_EDITTEXT)

    @Test
    fun smartSelectionSuggester() = runBlocking {
        for ((attach, id) in listOf(true to "suggested", false to "classified")) {
            val owner = behaviors()
            // The selection at 7..9 lies inside the number and must widen to the whole number at
            // 5..17.
            assertEquals(SelectionRange(SelectionRange.pack(5, 17)), SmartSelectionSuggester(SelectionRange.pack(7, 9), owner, text)(Phones(attach)))
            val stored = owner.classification.value!!
            assertEquals(SelectionRange.pack(5, 17), stored.selection)
            assertEquals("650-555-0100" to id, stored.textClassification!!.text to stored.textClassification!!.id)
        }
    }

    @Test
    fun textRangeLoader() = runBlocking {
        // The loader obtains its classifier through this factory, so the fake is the one it uses.
        app.getSystemService(TextClassificationManager::class.java)!!.setTextClassificationSessionFactory { Phones(false) }
        val clip = app.getSystemService(ClipboardManager::class.java)!!
        val owner = behaviors()
        TextRangeLoader(SelectionToolbarState(clip, text, SelectionRange(SelectionRange.pack(5, 17)), owner))()
        assertEquals("650-555-0100", owner.classification.value!!.textClassification!!.text)

        val untouched = behaviors()
        // A collapsed selection and an empty text are both expected to skip classification.
        for (idle in listOf(SelectionToolbarState(clip, text, SelectionRange(SelectionRange.pack(7, 7)), untouched), SelectionToolbarState(clip, "", SelectionRange(SelectionRange.pack(0, 3)), untouched))) {
            TextRangeLoader(idle)()
            assertTrue(idle.toolbarShown)
        }
        // Neither case stored a classification on the shared owner.
        assertNull(untouched.classification.value)
    }
}
