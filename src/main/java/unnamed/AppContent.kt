/*
 * Holds the app's root content: a ComposableContent that shows ProxyApp.
 */
package unnamed

object AppContent {
    @JvmField
    val root: ComposableContent = ComposableContent { ProxyApp() }
}
