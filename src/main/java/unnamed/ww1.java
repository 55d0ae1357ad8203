package unnamed;

import kotlin.text.StringsKt;

public final class ww1 {
    public static CharSequence V(CharSequence text) {
        return StringsKt.trim(text);
    }

    public static boolean L(CharSequence text) {
        return StringsKt.isBlank(text);
    }
}
