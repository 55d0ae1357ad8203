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
 * Text classification for a text widget of [widgetType]: classifier calls run in [a], [e] guards the
 * session and the result, and [g] holds the latest classification.
 */
class ed1(private val context: Context, val a: CoroutineContext, private val widgetType: String) {
    val e = Mutex()
    val g = mutableStateOf<jz1?>(null)
    internal var session: TextClassifier? = null

    fun b(): LocaleList = context.resources.configuration.locales

    internal fun createSession(): TextClassifier =
        context.getSystemService(TextClassificationManager::class.java)!!
            .createTextClassificationSession(TextClassificationContext.Builder(context.packageName, widgetType).build())

    companion object {
        /** Classifies [text] within the packed [range] into [owner]'s result, unless that already holds it. */
        suspend fun a(owner: ed1, text: CharSequence, range: Long, classifier: TextClassifier) {
            val known = owner.e.withLock { owner.g.value.let { it != null && it.text == text && it.selection == range } }
            if (known) return
            val request = TextClassification.Request.Builder(text, m22.f(range), m22.e(range)).setDefaultLocales(owner.b()).build()
            val result = classifier.classifyText(request)
            owner.e.withLock { owner.g.value = jz1(text, range, result) }
        }
    }
}
