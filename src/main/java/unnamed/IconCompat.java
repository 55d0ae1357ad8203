package unnamed;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.net.Uri;

public final class IconCompat {
    public static final PorterDuff.Mode k = PorterDuff.Mode.SRC_IN;

    public int a = -1;
    public Object b;
    public int e;
    public int f;
    public ColorStateList g;
    public PorterDuff.Mode h = k;
    public String j;

    public static IconCompat a(int resId) {
        IconCompat icon = new IconCompat();
        icon.a = 2;
        icon.e = resId;
        icon.b = "";
        icon.j = "";
        return icon;
    }

    public int b() {
        if (a != 2) {
            throw new IllegalStateException("called getResId() on " + this);
        }
        return e;
    }

    public Uri c() {
        if (a != 4 && a != 6) {
            throw new IllegalStateException("called getUri() on " + this);
        }
        return Uri.parse((String) b);
    }
}
