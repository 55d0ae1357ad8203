/*
 * Sets an action builder's emphasis and style hints through one reflective helper, from API 37 on.
 * Below API 37 both calls return without doing anything.
 */
package unnamed;

import android.app.Notification;
import android.os.Build;

public final class Api37Impl {
    // setEmphasisHint and setStyleHint are API 37; they are called by reflection so this compiles
    // against older SDKs. 0 is the AUTO value of each.
    public static void setEmphasisHint(Notification.Action.Builder builder) {
        call(builder, "setEmphasisHint");
    }

    public static void setStyleHint(Notification.Action.Builder builder) {
        call(builder, "setStyleHint");
    }

    private static void call(Notification.Action.Builder builder, String name) {
        if (Build.VERSION.SDK_INT < 37) {
            return;
        }
        try {
            // getMethod picks the overload that takes one int, and invoke boxes the 0 to Integer.
            // A missing method or a failed call is rethrown as IllegalStateException, so callers
            // see no checked exception.
            Notification.Action.Builder.class.getMethod(name, int.class).invoke(builder, 0);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
