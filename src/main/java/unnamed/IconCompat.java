/*
 * Holds an icon description whose type decides which fields mean something. Each getter checks the
 * type first and throws IllegalStateException on a mismatch instead of reading a field that does
 * not apply.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.net.Uri;

public final class IconCompat {
    public static final PorterDuff.Mode DEFAULT_TINT_MODE = PorterDuff.Mode.SRC_IN;

    public int type = -1;
    public Object data;
    // The resource id (type 2) or the offset into data (type 3).
    public int int1;
    // The length of data (type 3).
    public int int2;
    public ColorStateList tintList;
    public PorterDuff.Mode tintMode = DEFAULT_TINT_MODE;
    public String packageName;

    public static IconCompat createWithResource(int resId) {
        IconCompat icon = new IconCompat();
        icon.type = 2;
        icon.int1 = resId;
        icon.data = "";
        icon.packageName = "";
        return icon;
    }

    /**
     * Only icons made by createWithResource pass this check, because it sets type 2.
     */
    public int getResId() {
        if (type != 2) {
            throw new IllegalStateException("called getResId() on " + this);
        }
        return int1;
    }

    public Uri getUri() {
        if (type != 4 && type != 6) {
            throw new IllegalStateException("called getUri() on " + this);
        }
        // The cast needs data to be a String for types 4 and 6; any other object throws
        // ClassCastException.
        return Uri.parse((String) data);
    }
}
