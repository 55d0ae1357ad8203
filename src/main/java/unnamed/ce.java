package unnamed;

import android.app.Notification;

public final class ce {
    public static void e(Notification.Action.Builder builder) {
        builder.setAuthenticationRequired(false);
    }
}
