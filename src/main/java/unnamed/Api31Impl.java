/*
 * Marks a notification action as not needing authentication, an API 31 call.
 */
package unnamed;

import android.app.Notification;

public final class Api31Impl {
    public static void setAuthenticationRequired(Notification.Action.Builder builder) {
        builder.setAuthenticationRequired(false);
    }
}
