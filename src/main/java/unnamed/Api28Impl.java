/*
 * Static wrappers for API 28 calls. One reads the resource package of an Icon passed untyped, so a
 * non-Icon argument throws ClassCastException. The other sets an action's semantic action to none.
 */
package unnamed;

import android.app.Notification;
import android.graphics.drawable.Icon;

public final class Api28Impl {
    public static String getResPackage(Object icon) {
        return ((Icon) icon).getResPackage();
    }

    public static void setSemanticAction(Notification.Action.Builder builder) {
        builder.setSemanticAction(Notification.Action.SEMANTIC_ACTION_NONE);
    }
}
