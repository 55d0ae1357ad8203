/*
 * Builds the notification action that fires the given PendingIntent, with the app logo as its icon
 * and "Disconnect" as its title.
 */
package unnamed;

import android.app.PendingIntent;
import android.os.Bundle;

import com.socks.proxycometconnector.R;

public final class NotificationAction {
    public Bundle extras;
    public IconCompat icon;
    public boolean allowGeneratedReplies;
    public boolean showsUserInterface;
    public int iconRes;
    public CharSequence title;
    public PendingIntent actionIntent;

    public NotificationAction(PendingIntent intent) {
        this.icon = IconCompat.createWithResource(R.drawable.app_logo);
        // The icon was just made from a resource, so its type is 2 and getResId returns the logo
        // id instead of throwing.
        this.iconRes = this.icon.getResId();
        this.title = "Disconnect";
        this.actionIntent = intent;
        this.extras = new Bundle();
        this.allowGeneratedReplies = true;
        this.showsUserInterface = true;
    }
}
