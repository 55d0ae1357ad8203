/*
 * Runs a foreground VPN service that takes proxy settings from intent extras, shows an ongoing
 * notification with a disconnect action, and hands the connection work to a TunnelTask on a cached
 * thread pool. The disconnect action sends ACTION_DISCONNECT back into onStartCommand, which calls
 * stopVpn. stopVpn clears running, closes serverSocket and tunInterface, records the disconnected
 * state and removes the notification; onDestroy calls it again before shutting the pool down. The
 * static helpers act as a SOCKS5 client: authenticate does the method greeting and the optional
 * username/password step, connect then sends a CONNECT by domain name, pipe copies one direction
 * of a relay, and readLine reads a header block ending in a blank line.
 */
package com.socks.proxycometconnector.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Icon;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import unnamed.IconCompat;

import com.socks.proxycometconnector.MainActivity;
import com.socks.proxycometconnector.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.text.StringsKt;
import unnamed.Api28Impl;
import unnamed.Api29Impl;
import unnamed.Api30Impl;
import unnamed.Api31Impl;
import unnamed.Api36Impl;
import unnamed.Api37Impl;
import unnamed.ConnectionStateStore;
import unnamed.NotificationAction;
import unnamed.TunnelTask;

public final class ProxyVpnService extends VpnService {
    private static final String TAG = "ProxyVpnService";
    private static final String CHANNEL_ID = "proxy_comet_vpn_channel";
    private static final int NOTIFICATION_ID = 1001;
    private static final String ACTION_DISCONNECT = "com.socks.proxycometconnector.ACTION_DISCONNECT";

    /**
     * Each successful start submits one new TunnelTask here. shutdownNow in onDestroy interrupts
     * any task still running.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool();
    public ParcelFileDescriptor tunInterface;
    public ServerSocket serverSocket;
    /**
     * In the shown code only stopVpn sets this, to false. Because it is volatile, that write is
     * seen by any other thread that reads it, without locking.
     */
    public volatile boolean running = false;

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, such as the one a START_STICKY restart delivers, gives a null action that
        // does not match, so it falls through to the start path.
        if (Objects.equals(intent != null ? intent.getAction() : null, ACTION_DISCONNECT)) {
            stopVpn();
            return START_NOT_STICKY;
        }

        String proxyId = "";
        // Each string extra falls back to "" when the intent or the extra is missing. The
        // assignment inside the condition both fetches the extra and tests it for null.
        String proxyIdValue = (intent == null || (proxyId = intent.getStringExtra("extra_proxy_id")) == null) ? "" : proxyId;

        String vpsIp = "";
        String vpsIpVal = (intent == null || (vpsIp = intent.getStringExtra("extra_vps_ip")) == null) ? "" : vpsIp;

        // The IP, username and password are trimmed; the proxy id is passed on untrimmed.
        String ip = StringsKt.trim(vpsIpVal).toString();
        // A missing port extra, or a null intent, gives 1080.
        int port = intent != null ? intent.getIntExtra("extra_port", 1080) : 1080;

        String username = "";
        String usernameValue = (intent == null || (username = intent.getStringExtra("extra_username")) == null) ? "" : username;
        String user = StringsKt.trim(usernameValue).toString();

        String password = "";
        String passwordValue = (intent == null || (password = intent.getStringExtra("extra_password")) == null) ? "" : password;
        String pass = StringsKt.trim(passwordValue).toString();

        // A null intent also ends here, because its IP defaults to "". The service stops before
        // startForeground is ever called.
        if (StringsKt.isBlank(ip)) {
            Log.e(TAG, "Cannot start VPN: VPS IP is empty");
            stopSelf();
            return START_NOT_STICKY;
        }

        // Create notification channel
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "ProxyComet VPN Service",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Shows active VPN proxy connection status");
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Creating a channel whose ID already exists does not make a duplicate, so this can run on
        // every start.
        notificationManager.createNotificationChannel(channel);

        // Intent to open the application when tapping notification
        Intent openIntent = new Intent(this, MainActivity.class);
        // SINGLE_TOP with CLEAR_TOP brings a running MainActivity to the front instead of stacking
        // a new one.
        openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request codes 0 here and 1 for the disconnect intent keep the two PendingIntents
        // separate. FLAG_UPDATE_CURRENT refreshes any existing one with the same code.
        PendingIntent pendingOpenIntent = PendingIntent.getActivity(
                this, 0, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Disconnect action button in notification
        Intent disconnectIntent = new Intent(this, ProxyVpnService.class);
        disconnectIntent.setAction(ACTION_DISCONNECT);
        // This routes ACTION_DISCONNECT into onStartCommand, where the first check calls stopVpn.
        PendingIntent pendingDisconnectIntent = PendingIntent.getService(
                this, 1, disconnectIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Only actions receives an entry. persons and invisibleActions stay empty, so the person
        // and car-extension branches below do no work.
        ArrayList<NotificationAction> actions = new ArrayList<>();
        ArrayList<Object> persons = new ArrayList<>();
        ArrayList<NotificationAction> invisibleActions = new ArrayList<>();
        // The builder copies its defaults from this otherwise untouched Notification. Only when,
        // audioStreamType, icon and flags are set on it, so fields such as sound, vibrate and
        // contentView pass through as null or 0.
        Notification template = new Notification();
        template.when = System.currentTimeMillis();
        template.audioStreamType = Notification.STREAM_DEFAULT;
        ArrayList<String> people = new ArrayList<>();
        // Both texts are capped at 5120 characters. The fixed title is far shorter and is kept
        // whole.
        CharSequence title = "ProxyComet is Connected".length() > 5120
                ? "ProxyComet is Connected".subSequence(0, 5120) : "ProxyComet is Connected";
        String routeText = "Routed through " + ip + ":" + port;
        CharSequence contentText = routeText.length() > 5120 ? routeText.subSequence(0, 5120) : routeText;
        template.icon = R.drawable.app_logo;
        // The builder turns FLAG_ONGOING_EVENT into setOngoing(true), so the user cannot swipe the
        // notification away.
        template.flags |= Notification.FLAG_ONGOING_EVENT;
        // Only the disconnect PendingIntent is passed; the action's other fields hold whatever
        // NotificationAction's constructor gives them.
        actions.add(new NotificationAction(pendingDisconnectIntent));
        Bundle extras = new Bundle();
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID);
        builder.setWhen(template.when).setSmallIcon(template.icon, template.iconLevel)
                .setContent(template.contentView).setTicker(template.tickerText, null)
                .setVibrate(template.vibrate)
                .setLights(template.ledARGB, template.ledOnMS, template.ledOffMS)
                .setOngoing((template.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setOnlyAlertOnce((template.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                .setAutoCancel((template.flags & Notification.FLAG_AUTO_CANCEL) != 0).setDefaults(template.defaults)
                .setContentTitle(title).setContentText(contentText).setContentInfo(null).setContentIntent(pendingOpenIntent)
                .setDeleteIntent(template.deleteIntent)
                .setFullScreenIntent(null, (template.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
                .setNumber(0).setProgress(0, 0, false);
        builder.setLargeIcon((Icon) null);
        // PRIORITY_LOW is in line with the channel's low importance.
        builder.setSubText(null).setUsesChronometer(false).setPriority(Notification.PRIORITY_LOW);

        // Convert each action to a platform action
        int actionCount = actions.size();
        int actionIndex = 0;
        // Converts each queued action; here that is the single disconnect action.
        while (actionIndex < actionCount) {
            NotificationAction action = actions.get(actionIndex);
            actionIndex++;
            // action.icon is filled from action.iconRes only when that is nonzero and stored back, so
            // later reads reuse it.
            if (action.icon == null) {
                int iconRes = action.iconRes;
                if (iconRes != 0) {
                    action.icon = IconCompat.createWithResource(iconRes);
                }
            }
            IconCompat iconCompat = action.icon;
            boolean allowGeneratedReplies = action.allowGeneratedReplies;
            Bundle actionExtras = action.extras;
            Icon actionIcon;
            // The label lets case -1 leave the whole block and skip the tinting below. The other
            // cases only break out of the switch, so their new Icon gets the tint list and tint
            // mode applied.
            toIcon: {
                if (iconCompat != null) {
                    int type = iconCompat.type;
                    switch (type) {
                        case -1:
                            actionIcon = (Icon) iconCompat.data;
                            break toIcon;
                        case 1:
                            actionIcon = Icon.createWithBitmap((Bitmap) iconCompat.data);
                            break;
                        case 2:
                            {
                                String resPackage;
                                if (type == -1) {
                                    Object platformIcon = iconCompat.data;
                                    if (Build.VERSION.SDK_INT >= 28) {
                                        resPackage = Api28Impl.getResPackage(platformIcon);
                                    } else {
                                        try {
                                            resPackage = (String) platformIcon.getClass().getMethod("getResPackage", null)
                                                    .invoke(platformIcon, null);
                                        } catch (IllegalAccessException e) {
                                            Log.e("IconCompat", "Unable to get icon package", e);
                                            resPackage = null;
                                        } catch (InvocationTargetException e) {
                                            Log.e("IconCompat", "Unable to get icon package", e);
                                            resPackage = null;
                                        } catch (NoSuchMethodException e) {
                                            Log.e("IconCompat", "Unable to get icon package", e);
                                            resPackage = null;
                                        }
                                    }
                                } else {
                                    if (type != 2) {
                                        throw new IllegalStateException("called getResPackage() on " + iconCompat);
                                    }
                                    String packageName = iconCompat.packageName;
                                    // The packageName field is preferred; otherwise the text
                                    // before the first ':' in data is used, so data
                                    // "pkg:drawable/icon" yields "pkg".
                                    resPackage = packageName != null && !TextUtils.isEmpty(packageName)
                                            ? iconCompat.packageName : ((String) iconCompat.data).split(":", -1)[0];
                                }
                                actionIcon = Icon.createWithResource(resPackage, iconCompat.int1);
                                break;
                            }
                        case 3:
                            actionIcon = Icon.createWithData((byte[]) iconCompat.data, iconCompat.int1, iconCompat.int2);
                            break;
                        case 4:
                            actionIcon = Icon.createWithContentUri((String) iconCompat.data);
                            break;
                        case 5:
                            actionIcon = Icon.createWithAdaptiveBitmap((Bitmap) iconCompat.data);
                            break;
                        case 6:
                            // Adaptive content-URI icons need SDK 30; below that this type throws
                            // instead of falling back.
                            if (Build.VERSION.SDK_INT >= 30) {
                                actionIcon = Api30Impl.createWithAdaptiveBitmapContentUri(iconCompat.getUri());
                                break;
                            }
                            throw new IllegalArgumentException("Context is required to resolve the file uri of the icon: " + iconCompat.getUri());
                        default:
                            throw new IllegalArgumentException("Unknown type");
                    }
                    ColorStateList tintList = iconCompat.tintList;
                    if (tintList != null) {
                        actionIcon.setTintList(tintList);
                    }
                    PorterDuff.Mode tintMode = iconCompat.tintMode;
                    // The tint mode is set only when it differs from IconCompat's default, so an
                    // untouched icon keeps the platform's own mode.
                    if (tintMode != IconCompat.DEFAULT_TINT_MODE) {
                        actionIcon.setTintMode(tintMode);
                    }
                } else {
                    // An action with no icon and an iconRes of 0 is built with a null icon.
                    actionIcon = null;
                }
            }
            CharSequence actionTitle = action.title;
            PendingIntent actionIntent = action.actionIntent;
            Notification.Action.Builder actionBuilder = new Notification.Action.Builder(actionIcon, actionTitle, actionIntent);
            Bundle actionBundle;
            if (actionExtras != null) {
                // The extras are copied so the support keys written next do not change action.extras.
                actionBundle = new Bundle(actionExtras);
            } else {
                actionBundle = new Bundle();
            }
            // The generated-replies flag is written both into the extras bundle and onto the
            // builder.
            actionBundle.putBoolean("android.support.allowGeneratedReplies", allowGeneratedReplies);
            actionBuilder.setAllowGeneratedReplies(allowGeneratedReplies);
            actionBundle.putInt("android.support.action.semanticAction", Notification.Action.SEMANTIC_ACTION_NONE);
            int actionSdk = Build.VERSION.SDK_INT;
            // Each helper below is called only at or above the SDK level that its builder method
            // needs.
            if (actionSdk >= 28) {
                Api28Impl.setSemanticAction(actionBuilder);
            }
            if (actionSdk >= 29) {
                Api29Impl.setContextual(actionBuilder);
            }
            if (actionSdk >= 31) {
                Api31Impl.setAuthenticationRequired(actionBuilder);
            }
            if (actionSdk >= 37) {
                Api37Impl.setEmphasisHint(actionBuilder);
                Api37Impl.setStyleHint(actionBuilder);
            }
            actionBundle.putBoolean("android.support.action.showsUserInterface", action.showsUserInterface);
            // The bundle, which is a copy of the action's extras plus the support keys, is
            // attached before the action is built and added.
            actionBuilder.addExtras(actionBundle);
            builder.addAction(actionBuilder.build());
        }
        builder.setShowWhen(true);
        builder.setLocalOnly(false);
        builder.setGroup(null);
        builder.setSortKey(null);
        builder.setGroupSummary(false);
        builder.setCategory(null);
        builder.setColor(Notification.COLOR_DEFAULT);
        // VISIBILITY_PRIVATE shows the notification on a secure lock screen but hides its title
        // and text there.
        builder.setVisibility(Notification.VISIBILITY_PRIVATE);
        builder.setPublicVersion(null);
        // template.sound and template.audioAttributes were never set, so both are null here.
        builder.setSound(template.sound, template.audioAttributes);
        if (Build.VERSION.SDK_INT < 28) {
            int personCount = persons.size();
            ArrayList<String> personUris = new ArrayList<>(personCount);
            Iterator<Object> personIterator = persons.iterator();
            if (personIterator.hasNext()) {
                personIterator.next();
                throw new IllegalStateException();
            }
            int personUriCount = personUris.size();
            int mergedSize = people.size() + personUriCount;
            // The LinkedHashSet keeps the URIs from persons first and drops duplicates; with both
            // lists empty, people ends up empty.
            LinkedHashSet<String> merged = new LinkedHashSet<>(mergedSize);
            merged.addAll(personUris);
            merged.addAll(people);
            people = new ArrayList<>(merged);
        }
        // Each remaining entry is added as a person; the list is empty in this service.
        if (!people.isEmpty()) {
            int peopleCount = people.size();
            int personIndex = 0;
            while (personIndex < peopleCount) {
                String person = people.get(personIndex);
                personIndex++;
                builder.addPerson(person);
            }
        }
        Bundle builderExtras;
        // Invisible actions are stored only inside the car extensions bundle, keyed by index
        // strings "0", "1" and so on. With the list empty, the builder gets null extras.
        if (invisibleActions.size() > 0) {
            builderExtras = new Bundle();
            Bundle carExtensions = builderExtras.getBundle("android.car.EXTENSIONS");
            if (carExtensions == null) {
                carExtensions = new Bundle();
            }
            Bundle carExtensionsCopy = new Bundle(carExtensions);
            Bundle invisibleBundle = new Bundle();
            for (int invisibleIndex = 0; invisibleIndex < invisibleActions.size(); invisibleIndex++) {
                String key = Integer.toString(invisibleIndex);
                NotificationAction action = invisibleActions.get(invisibleIndex);
                Bundle actionBundle = new Bundle();
                if (action.icon == null) {
                    int iconRes = action.iconRes;
                    if (iconRes != 0) {
                        action.icon = IconCompat.createWithResource(iconRes);
                    }
                }
                IconCompat iconCompat = action.icon;
                Bundle actionExtras = action.extras;
                actionBundle.putInt("icon", iconCompat != null ? iconCompat.getResId() : 0);
                actionBundle.putCharSequence("title", action.title);
                actionBundle.putParcelable("actionIntent", action.actionIntent);
                Bundle actionExtrasCopy;
                if (actionExtras != null) {
                    actionExtrasCopy = new Bundle(actionExtras);
                } else {
                    actionExtrasCopy = new Bundle();
                }
                actionExtrasCopy.putBoolean("android.support.allowGeneratedReplies", action.allowGeneratedReplies);
                actionBundle.putBundle("extras", actionExtrasCopy);
                actionBundle.putParcelableArray("remoteInputs", null);
                actionBundle.putBoolean("showsUserInterface", action.showsUserInterface);
                actionBundle.putInt("semanticAction", Notification.Action.SEMANTIC_ACTION_NONE);
                invisibleBundle.putBundle(key, actionBundle);
            }
            carExtensions.putBundle("invisible_actions", invisibleBundle);
            carExtensionsCopy.putBundle("invisible_actions", invisibleBundle);
            // The bundle filled with invisible actions goes into builderExtras, which setExtras
            // passes to the builder below.
            builderExtras.putBundle("android.car.EXTENSIONS", carExtensions);
            extras.putBundle("android.car.EXTENSIONS", carExtensionsCopy);
        } else {
            builderExtras = null;
        }
        builder.setExtras(builderExtras);
        builder.setRemoteInputHistory((CharSequence[]) null);
        builder.setBadgeIconType(Notification.BADGE_ICON_NONE);
        builder.setSettingsText(null);
        builder.setShortcutId(null);
        builder.setTimeoutAfter(0L);
        builder.setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);
        // CHANNEL_ID is a non-empty constant, so this always runs. It clears per-notification
        // sound, lights and vibration, because the channel governs those.
        if (!TextUtils.isEmpty(CHANNEL_ID)) {
            builder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
        }
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= 28) {
            Iterator<Object> personIterator = persons.iterator();
            if (personIterator.hasNext()) {
                personIterator.next();
                throw new IllegalStateException();
            }
        }
        // Only SDK 29 and above get the contextual-action and bubble calls, and only SDK 36 and
        // above the short critical text.
        if (sdkInt >= 29) {
            Api29Impl.setAllowSystemGeneratedContextualActions(builder);
            Api29Impl.setBubbleMetadata(builder);
        }
        if (sdkInt >= 36) {
            Api36Impl.setShortCriticalText(builder);
        }
        Notification notification = builder.build();

        // startForeground comes before the tunnel task starts, so the service is already
        // foreground while the tunnel connects.
        startForeground(NOTIFICATION_ID, notification);

        // The task gets this service plus the trimmed IP, username and password and the untrimmed
        // proxy id.
        TunnelTask vpnTask = new TunnelTask(this, proxyIdValue, ip, port, user, pass);
        this.executor.execute(vpnTask);

        // START_STICKY lets the system restart the service with a null intent, which then takes
        // the blank-IP path and stops.
        return START_STICKY;
    }

    /**
     * running is cleared before anything is closed. Each resource is closed in its own try, so a
     * failure on the server socket does not stop the VPN interface from closing. A field is set to
     * null only after its close succeeds.
     */
    public final void stopVpn() {
        running = false;
        try {
            ServerSocket server = this.serverSocket;
            if (server != null) {
                server.close();
            }
            this.serverSocket = null;
        } catch (Exception e) {
            Log.e(TAG, "Error closing server socket", e);
        }

        try {
            ParcelFileDescriptor parcelFileDescriptor = this.tunInterface;
            if (parcelFileDescriptor != null) {
                parcelFileDescriptor.close();
            }
            this.tunInterface = null;
        } catch (IOException e) {
            Log.e(TAG, "Error closing VPN interface", e);
        }

        // The disconnected state is recorded even if either close above failed.
        new ConnectionStateStore(Objects.requireNonNull(getApplicationContext())).markDisconnected();

        // STOP_FOREGROUND_REMOVE removes the ongoing notification, then stopSelf ends the service,
        // which later leads to onDestroy.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        Log.i(TAG, "ProxyComet VPN disconnected");
    }

    @Override
    public final void onDestroy() {
        // stopVpn runs again here. Fields already nulled by an earlier call are skipped, and the
        // state store is marked disconnected again.
        stopVpn();
        // Pool threads are interrupted only after the sockets and interface are closed, so a task
        // blocked on I/O is also woken by the close.
        this.executor.shutdownNow();
        super.onDestroy();
    }

    // Sends a SOCKS5 CONNECT request using a domain-name address and skips the bound address in the reply
    public static void connect(Socket socket, String host, int port) throws IOException {
        // Unbuffered, so bytes the target sends right after the reply stay in the socket for the relay.
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // Only the output is buffered, so the whole request leaves as one flush.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        byte[] domainBytes = host.getBytes(StandardCharsets.UTF_8);

        // Request header: version 5, command 1 (CONNECT), reserved 0, address type 3 (domain
        // name), then a one-byte domain length.
        out.writeByte(5);
        out.writeByte(1);
        out.writeByte(0);
        out.writeByte(3);
        out.writeByte(domainBytes.length);
        out.write(domainBytes);
        // writeShort writes the port big-endian, so 443 goes out as 0x01 0xBB.
        out.writeShort(port);
        out.flush();

        // The reply begins with version, status, reserved and address type; the bound address and
        // port follow.
        byte[] resp = new byte[4];
        in.readFully(resp);
        int ver = resp[0] & 255;
        int reply = resp[1] & 255;
        int atyp = resp[3] & 255;

        // Any nonzero status fails, and the message includes that code.
        if (ver != 5 || reply != 0) {
            throw new IOException("SOCKS5 CONNECT command to " + host + ":" + port + " failed with status code " + reply);
        }

        // Skipping the bound address and port consumes the exact reply length: IPv4 is 4+2=6
        // bytes, a domain is its length byte plus name plus 2, and IPv6 is 16+2=18. What is left
        // on the socket is data from the target.
        if (atyp == 1) {
            in.readFully(new byte[6]);
        } else if (atyp == 3) {
            int domainLen = in.readByte() & 255;
            in.readFully(new byte[domainLen + 2]);
        } else if (atyp == 4) {
            in.readFully(new byte[18]);
        } else {
            throw new IllegalStateException("Unknown ATYP in SOCKS5 reply: " + atyp);
        }
    }

    /**
     * This must finish before connect is called on the same socket, because connect starts
     * straight with the CONNECT request.
     */
    public static void authenticate(Socket socket, String username, String password) throws Exception {
        String userStr = StringsKt.trim(username).toString();
        String passStr = StringsKt.trim(password).toString();

        // Both values must be non-empty after trimming, otherwise nothing is sent to the server.
        if (userStr.length() == 0 || passStr.length() == 0) {
            throw new Exception("Credentials empty before SOCKS5 handshake! User='" + userStr + "', PassLen=" + passStr.length());
        }

        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

        // Write Greetings: Client supports Method 0 (No Auth) and Method 2 (Username/Password)
        out.write(new byte[]{5, 2, 0, 2});
        out.flush();

        // The server answers with its version and the one method it picked.
        byte[] methodResp = new byte[2];
        in.readFully(methodResp);
        int ver = methodResp[0] & 255;
        int selectedMethod = methodResp[1] & 255;

        if (ver != 5) {
            throw new Exception("Invalid SOCKS version: " + ver);
        }

        // 255 means the server accepted neither offered method.
        if (selectedMethod == 255) {
            throw new Exception("SOCKS5 server rejected auth methods (255)");
        }

        if (selectedMethod == 2) {
            // Perform username/password sub-negotiation
            Charset charset = StandardCharsets.UTF_8;
            byte[] userBytes = userStr.getBytes(charset);
            byte[] passBytes = passStr.getBytes(charset);

            out.writeByte(1); // Sub-negotiation version
            // Each credential is sent as a one-byte length followed by its UTF-8 bytes.
            out.writeByte(userBytes.length);
            out.write(userBytes);
            out.writeByte(passBytes.length);
            out.write(passBytes);
            out.flush();

            byte[] authResp = new byte[2];
            in.readFully(authResp);
            // The first reply byte, the sub-negotiation version, is read but not checked; only the
            // status byte decides success.
            int authVer = authResp[1] & 255; // status: 0 = success
            if (authVer != 0) {
                throw new Exception("SOCKS5 Auth Failed (status: " + authVer + ") | Sent User='" + userStr + "' (len=" + userBytes.length + "), PassLen=" + passBytes.length);
            }
        } else if (selectedMethod != 0) {
            throw new Exception("Unsupported SOCKS5 method selected by server: " + selectedMethod);
        }
    }

    // Copies until end of stream or an error, then closes both streams
    public static void pipe(InputStream in, OutputStream out) {
        // Data moves in chunks of up to 16384 bytes.
        byte[] buffer = new byte[16384];
        try {
            while (true) {
                int len = in.read(buffer);
                if (len == -1) break;
                out.write(buffer, 0, len);
                // Each chunk is flushed right away, so data reaches the other side even if out is
                // buffered.
                out.flush();
            }
        } catch (Exception e) {
            // ignore
        } finally {
            // Both streams are closed however the loop ended, and close errors are swallowed. For
            // socket streams, closing either one closes its socket, which ends any pipe running
            // the other way.
            try {
                in.close();
            } catch (Throwable t1) {}
            try {
                out.close();
            } catch (Throwable t2) {}
        }
    }

    // Reads bytes until a blank line (CRLF CRLF) or the end of the stream
    public static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // previous holds the previous byte, so the end check runs only on an LF right after a CR.
        int previous = 0;
        int c;
        while ((c = in.read()) != -1) {
            bo.write(c);
            if (previous == '\r' && c == '\n') {
                byte[] bytes = bo.toByteArray();
                int size = bytes.length;
                // The end check runs on every CRLF, but it stops only once the last four bytes are
                // CR LF CR LF. For example, "GET / HTTP/1.1\r\nHost: a\r\n\r\n" stops at the final
                // LF.
                if (size >= 4 && bytes[size - 4] == '\r' && bytes[size - 3] == '\n' && bytes[size - 2] == '\r' && bytes[size - 1] == '\n') {
                    break;
                }
            }
            previous = c;
        }
        // The result keeps the trailing blank line. If the stream ends first, it holds whatever
        // was read, which may be an empty string.
        return bo.toString(StandardCharsets.UTF_8.name());
    }
}
