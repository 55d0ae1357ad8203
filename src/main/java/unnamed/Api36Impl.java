/*
 * Sets a notification builder's short critical text to null from API 36 on; on earlier versions
 * the call is skipped.
 */
package unnamed;

import android.app.Notification;
import android.os.Build;

public final class Api36Impl {
    // setShortCriticalText is API 36; it is called by reflection so this compiles against older SDKs.
    public static void setShortCriticalText(Notification.Builder builder) {
        if (Build.VERSION.SDK_INT < 36) {
            return;
        }
        try {
            // The (Object) cast passes one null argument rather than a null varargs array. Any
            // lookup or call failure is rethrown as IllegalStateException.
            Notification.Builder.class.getMethod("setShortCriticalText", String.class).invoke(builder, (Object) null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
