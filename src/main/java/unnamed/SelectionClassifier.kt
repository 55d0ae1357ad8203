/*
 * Classifies a selected text range with the platform TextClassifier and keeps the latest result in
 * Compose state. classify first checks under mutex whether the stored result already matches the
 * text and range. If it does not, classify builds a request from the range's lower and upper ends
 * and the configuration locales. It then calls the classifier without holding the lock and stores
 * the result under the lock.
 */
package unnamed

import android.content.Context
import android.os.LocaleList
import android.view.textclassifier.TextClassification
import android.view.textclassifier.TextClassificationContext
import android.view.textclassifier.TextClassificationManager
import android.view.textclassifier.TextClassifier
import androidx.compose.runtime.mutableStateOf
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Text classification for a text widget of [widgetType]: classifier calls run in [coroutineContext],
 * [mutex] guards the session and the result, and [classification] holds the latest classification.
 */
class SelectionClassifier(private val context: Context, val coroutineContext: CoroutineContext, private val widgetType: String) {
    val mutex = Mutex()
    val classification = mutableStateOf<SelectionClassification?>(null)
    internal var session: TextClassifier? = null

    fun defaultLocales(): LocaleList = context.resources.configuration.locales

    /**
     * Opens a session tagged with the app's package name and widgetType; !! throws if the system
     * service is unavailable.
     */
    internal fun createSession(): TextClassifier =
        context.getSystemService(TextClassificationManager::class.java)!!
            .createTextClassificationSession(TextClassificationContext.Builder(context.packageName, widgetType).build())

    companion object {
        /** Classifies [text] within the packed [range] into [owner]'s result, unless that already holds it. */
        suspend fun classify(owner: SelectionClassifier, text: CharSequence, range: Long, classifier: TextClassifier) {
            val known = owner.mutex.withLock { owner.classification.value.let { it != null && it.text == text && it.selection == range } }
            if (known) return
            val request = TextClassification.Request.Builder(text, SelectionRange.min(range), SelectionRange.max(range)).setDefaultLocales(owner.defaultLocales()).build()
            // The lock is not held during this call, so a slow classification does not block
            // readers of the stored result.
            val result = classifier.classifyText(request)
            owner.mutex.withLock { owner.classification.value = SelectionClassification(text, range, result) }
        }
    }
}
