// Stand-in for the phone around the app (for the start and the tests): it starts the activities and services
// that the app starts, binds OpenVPNService and the store, fires due alarms, keeps notifications, taps and reads the screen.
package net.dortarix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import net.dortarix.client.activities.MainActivity;
import net.dortarix.client.components.CircleToggleButton;
import net.dortarix.client.core.OpenVPNService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowVpnService;

public class Device {
    public final Application app = RuntimeEnvironment.getApplication();
    /** Intents the app sent outside itself (chooser, store page, ...), in order. */
    public final List<Intent> outside = new ArrayList<>();
    private final List<ActivityController<?>> stack = new ArrayList<>();
    private final Set<Activity> paused = new HashSet<>();
    private final Map<Activity, Object[]> asked = new HashMap<>(); // started for result -> {caller's controller, intent}
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private final List<Intent> bound = new ArrayList<>();
    private int startId;

    public Device() throws IOException {
        // the device's clock shows the real time; settle() keeps it going
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        ApplicationInfo info = app.getApplicationInfo();
        if (info.nativeLibraryDir == null)
            info.nativeLibraryDir = Files.createTempDirectory("lib").toString();
        File daemon = new File(info.nativeLibraryDir, OpenVPNService.DAEMON);
        daemon.getParentFile().mkdirs();
        daemon.delete();
        Files.createSymbolicLink(daemon.toPath(), Paths.get("/usr/sbin/openvpn"));
        ShadowVpnService.setPrepareResult(null); // the user has allowed the app's VPN
        Intent vpn = new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE);
        ServiceController<OpenVPNService> c = Robolectric.buildService(OpenVPNService.class, vpn).create();
        services.put(OpenVPNService.class.getName(), c);
        bind(vpn, vpn.getComponent(), c.get().onBind(vpn));
        bind(new Intent(BillingService.BIND).setPackage(BillingService.PACKAGE),
                new ComponentName(BillingService.PACKAGE, BillingService.class.getName()), new BillingService());
    }

    private void bind(Intent intent, ComponentName name, IBinder binder) {
        bound.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
    }

    /** Starts an activity of the app on top, as the system would, and settles. */
    public Activity launch(Intent intent) {
        start(intent, null);
        settle();
        return top();
    }

    /** The launcher's intent: MAIN, LAUNCHER, MainActivity. */
    public Activity launchMain() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class));
    }

    private void start(Intent intent, Object[] ask) {
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
        if (!stack.isEmpty())
            pause(stack.get(stack.size() - 1));
        ActivityController<?> c = Robolectric.buildActivity(cls, intent).setup();
        stack.add(c);
        if (ask != null)
            asked.put(c.get(), ask);
    }

    private void pause(ActivityController<?> c) {
        if (paused.add(c.get()))
            c.pause();
    }

    /** Does the device's part until nothing is left to do; true if anything was done. */
    public boolean settle() {
        boolean did = false;
        for (int i = 0; i < 100 && step(); i++)
            did = true;
        return did;
    }

    private boolean step() {
        ShadowApplication sa = shadowOf(app);
        org.robolectric.shadows.ShadowLooper main = shadowOf(Looper.getMainLooper());
        long lag = Instant.now().toEpochMilli() - SystemClock.uptimeMillis();
        Duration next = main.getNextScheduledTaskTime();
        boolean did = !next.isZero() && next.toMillis() <= SystemClock.uptimeMillis() + Math.max(lag, 0);
        if (lag > 0)
            main.idleFor(Duration.ofMillis(lag));
        else
            main.idle();
        if (top() != null)
            scroll(top().getWindow().getDecorView());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm a : new ArrayList<>(alarms.getScheduledAlarms()))
            if (a.triggerAtTime <= ShadowSystem.currentTimeMillis()) {
                alarms.fireAlarm(a);
                did = true;
            }
        // the recorded starts come newest first
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        for (ShadowActivity.IntentForResult r; (r = sa.getNextStartedActivityForResult()) != null; sa.getNextStartedActivity())
            started.add(0, r);
        for (ShadowActivity.IntentForResult r : started) {
            did = true;
            ComponentName c = r.intent.getComponent();
            if (c != null && c.getPackageName().equals(app.getPackageName()))
                start(r.intent, r.requestCode >= 0 && !stack.isEmpty() ? new Object[] {stack.get(stack.size() - 1), r.intent} : null);
            else
                outside.add(r.intent);
        }
        for (Intent i; (i = sa.getNextStartedService()) != null; ) {
            did = true;
            if (i.getComponent() == null || isBound(i))
                continue; // Robolectric records a bind as a start too
            ServiceController<?> c = services.get(i.getComponent().getClassName());
            if (c == null) {
                try {
                    c = Robolectric.buildService(Class.forName(i.getComponent().getClassName())
                            .asSubclass(android.app.Service.class), i).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException(e);
                }
                services.put(i.getComponent().getClassName(), c);
            }
            c.get().onStartCommand(i, 0, ++startId);
        }
        for (Intent i; (i = sa.getNextStoppedService()) != null; ) {
            did = true;
            String name = i.getComponent() == null ? "" : i.getComponent().getClassName();
            if (!name.equals(OpenVPNService.class.getName()) && services.containsKey(name))
                services.remove(name).destroy();
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<?> c = stack.get(i);
            Activity a = c.get();
            if (!a.isFinishing())
                continue;
            did = true;
            stack.remove(i);
            pause(c);
            paused.remove(a);
            Object[] ask = asked.remove(a);
            if (ask != null && stack.contains(ask[0]))
                shadowOf(((ActivityController<?>) ask[0]).get()).receiveResult((Intent) ask[1],
                        shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
            if (i == stack.size() && i > 0 && paused.remove(stack.get(i - 1).get()))
                stack.get(i - 1).resume();
            c.stop().destroy();
        }
        return did;
    }

    // what drawing a frame would do for scrolling views (a ViewPager's page change): nothing draws here
    private static void scroll(View v) {
        v.computeScroll();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                scroll(((ViewGroup) v).getChildAt(i));
    }

    private boolean isBound(Intent intent) {
        for (Intent b : bound)
            if (b.filterEquals(intent))
                return true;
        return false;
    }

    /** Settles and sleeps a little until cond holds or ms have passed; returns cond's value. */
    public boolean waitFor(BooleanSupplier cond, long ms) {
        long end = Instant.now().toEpochMilli() + ms;
        while (true) {
            settle();
            if (cond.getAsBoolean())
                return true;
            if (Instant.now().toEpochMilli() >= end)
                return false;
            LockSupport.parkNanos(50_000_000L);
        }
    }

    /** Lets ms pass on the device, doing its part meanwhile. */
    public void sleep(long ms) {
        waitFor(() -> false, ms);
    }

    /** The activity on top, or null. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The running activities, bottom first. */
    public List<Activity> activities() {
        List<Activity> l = new ArrayList<>();
        for (ActivityController<?> c : stack)
            l.add(c.get());
        return l;
    }

    /** The showing dialogs of the top activity, the newest last. */
    public List<Dialog> dialogs() {
        List<Dialog> l = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            while (!(c instanceof Activity) && c instanceof ContextWrapper)
                c = ((ContextWrapper) c).getBaseContext();
            if (d.isShowing() && c == top())
                l.add(d);
        }
        return l;
    }

    /** The Back key: cancels the newest dialog, else goes back from the top activity. */
    public void back() {
        List<Dialog> d = dialogs();
        if (d.isEmpty())
            top().onBackPressed();
        else
            d.get(d.size() - 1).onBackPressed();
        settle();
    }

    /** Taps the view whose id name or text is idOrText (in the newest dialog first): its first clickable
     *  view upwards, a row of a list, a tab. */
    public void tap(String idOrText) {
        for (View v = find(idOrText); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable()) {
                v.performClick();
                break;
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int pos = list.getPositionForView(v);
                list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
                break;
            }
        }
        settle();
    }

    /** Types text into the text field with this id (replacing its text). */
    public void type(String id, String text) {
        ((TextView) find(id)).setText(text);
        settle();
    }

    private View find(String what) {
        List<View> roots = new ArrayList<>();
        for (Dialog d : dialogs())
            roots.add(0, d.getWindow().getDecorView());
        roots.add(top().getWindow().getDecorView());
        for (View root : roots)
            for (View v : views(root))
                if (what.equals(id(v)) || v instanceof TextView && what.equals(((TextView) v).getText().toString()))
                    return v;
        throw new IllegalArgumentException("nothing shows " + what);
    }

    private static List<View> views(View root) {
        List<View> l = new ArrayList<>();
        walk(root, l);
        return l;
    }

    // only what is on the screen: shown and not outside its parents (a ViewPager's other pages)
    private static void walk(View v, List<View> l) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect()))
            return;
        l.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                walk(((ViewGroup) v).getChildAt(i), l);
    }

    private static String id(View v) {
        try {
            // no package byte: no resource id (View.NO_ID, generated ids)
            return (v.getId() >>> 24) == 0 || v.getId() == View.NO_ID ? "-" : v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "-";
        }
    }

    /** Connects the device to a WIFI network or leaves it offline, and tells the apps. */
    public void setNetwork(boolean on) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(on
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED) : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on));
        settle();
    }

    /** The system's BOOT_COMPLETED broadcast. */
    public void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
    }

    public List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Taps the notification action with this title. */
    public void tapNotificationAction(String title) throws PendingIntent.CanceledException {
        for (Notification n : notifications())
            for (Notification.Action a : n.actions == null ? new Notification.Action[0] : n.actions)
                if (title.equals(String.valueOf(a.title))) {
                    a.actionIntent.send();
                    settle();
                    return;
                }
        throw new IllegalArgumentException("no notification action " + title);
    }

    /** What the screen shows: "id: text" lines of the top activity and its dialogs, the notifications,
     *  the intents sent outside. */
    public String screen() {
        StringBuilder s = new StringBuilder("== " + (top() == null ? "no activity" : top().getClass().getSimpleName()) + "\n");
        if (top() != null)
            lines(s, top().getWindow().getDecorView());
        for (Dialog d : dialogs()) {
            s.append("== dialog\n");
            lines(s, d.getWindow().getDecorView());
        }
        for (Notification n : notifications()) {
            s.append("== notification: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" / ")
                    .append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
            for (Notification.Action a : n.actions == null ? new Notification.Action[0] : n.actions)
                s.append(" [").append(a.title).append(']');
            s.append('\n');
        }
        for (Intent i : outside)
            s.append("== outside: ").append(describe(i)).append('\n');
        return s.toString();
    }

    private static void lines(StringBuilder s, View root) {
        for (View v : views(root)) {
            String text = v instanceof TextView ? ((TextView) v).getText().toString().trim() : "";
            if (v instanceof CompoundButton)
                text += (text.isEmpty() ? "" : " ") + (((CompoundButton) v).isChecked() ? "[on]" : "[off]");
            else if (v instanceof CircleToggleButton)
                text = ((CircleToggleButton) v).isChecked() ? "[connected]" : "[disconnected]";
            else if (v instanceof EditText && text.isEmpty())
                text = "<" + ((EditText) v).getHint() + ">";
            if (!text.isEmpty())
                s.append(id(v)).append(": ").append(text.replace("\n", " ")).append('\n');
        }
    }

    private static String describe(Intent i) {
        StringBuilder s = new StringBuilder(String.valueOf(i.getAction()));
        if (i.getData() != null)
            s.append(' ').append(i.getData());
        if (i.getType() != null)
            s.append(' ').append(i.getType());
        Bundle extras = i.getExtras();
        if (extras != null)
            for (String k : extras.keySet()) {
                Object v = extras.get(k);
                s.append(' ').append(k.substring(k.lastIndexOf('.') + 1)).append('=').append(v instanceof Intent
                        ? "{" + describe((Intent) v) + "}" : v instanceof Object[] ? Arrays.toString((Object[]) v)
                        : String.valueOf(v).replace("\r", "").replace("\n", "\\n"));
            }
        return s.toString();
    }
}
