/*
 * Static wrappers for API 29 builder calls with fixed arguments: they allow system-generated
 * contextual actions, clear the bubble metadata, and mark an action as not contextual.
 */
package unnamed;

import android.app.Notification;

public final class Api29Impl {
    public static void setAllowSystemGeneratedContextualActions(Notification.Builder builder) {
        builder.setAllowSystemGeneratedContextualActions(true);
    }

    public static void setBubbleMetadata(Notification.Builder builder) {
        builder.setBubbleMetadata(null);
    }

    public static void setContextual(Notification.Action.Builder builder) {
        builder.setContextual(false);
    }
}
