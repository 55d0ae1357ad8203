package unnamed

class TextRangeLoader(private val controller: k12) : suspend () -> Unit {

    override suspend fun invoke() {
        // The flag below is set on every path, including a null load result or a missing layout
        // result.
        controller.s()
        val loadResult = k12.a(controller)
        if (loadResult != null) {
            val text = loadResult.e as String
            val range = (loadResult.f as m22).a
            val textLayoutResult = controller.j
            if (textLayoutResult != null) {
                // nothing to do for empty text or a collapsed range
                if (!(text.length == 0 || m22.c(range))) {
                    val action = l(range, null, textLayoutResult, text)
                    zm0.e0(textLayoutResult.a, i9(textLayoutResult, action, null, 7))
                }
            }
        }
        controller.B = true
    }
}
