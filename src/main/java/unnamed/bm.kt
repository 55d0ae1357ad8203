package unnamed

object bm {
    @JvmField
    val m: eq = eq { ProxyApp() }

    @JvmStatic
    fun j(a: Any?, b: Any?): Boolean = a == b
}
