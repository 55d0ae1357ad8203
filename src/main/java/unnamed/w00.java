package unnamed;

import android.app.Notification;
import android.graphics.drawable.Icon;

public final class w00 {
    public static String d(Object icon) {
        return ((Icon) icon).getResPackage();
    }

    public static void k(Notification.Action.Builder builder) {
        builder.setSemanticAction(Notification.Action.SEMANTIC_ACTION_NONE);
    }
}
