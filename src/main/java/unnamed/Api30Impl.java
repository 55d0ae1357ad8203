/*
 * Wraps the API 30 factory for an adaptive-bitmap Icon loaded from a content Uri.
 */
package unnamed;

import android.graphics.drawable.Icon;
import android.net.Uri;

public final class Api30Impl {
    public static Icon createWithAdaptiveBitmapContentUri(Uri uri) {
        return Icon.createWithAdaptiveBitmapContentUri(uri);
    }
}
