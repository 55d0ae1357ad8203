package unnamed;

import android.graphics.drawable.Icon;
import android.net.Uri;

public final class k1 {
    public static Icon a(Uri uri) {
        return Icon.createWithAdaptiveBitmapContentUri(uri);
    }
}
