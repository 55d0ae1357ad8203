package unnamed;

import android.app.PendingIntent;
import android.os.Bundle;

import com.socks.proxycometconnector.R;

public final class v41 {
    public Bundle a;
    public IconCompat b;
    public boolean c;
    public boolean d;
    public int e;
    public CharSequence f;
    public PendingIntent g;

    public v41(PendingIntent intent) {
        this.b = IconCompat.a(R.drawable.app_logo);
        this.e = this.b.b();
        this.f = "Disconnect";
        this.g = intent;
        this.a = new Bundle();
        this.c = true;
        this.d = true;
    }
}
