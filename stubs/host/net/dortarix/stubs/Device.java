// Stand-in for the phone around the app (for the start and the tests): starts what the app starts, binds
// OpenVPNService and the store, fires due alarms, keeps notifications; taps and reads the screen.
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowVpnService;

public class Device {
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Intent> outside = new ArrayList<>();
    private final List<ActivityController<?>> stack = new ArrayList<>();
    private final Map<Activity, Object[]> asked = new HashMap<>(); // started for result -> {caller's controller, intent}
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private final List<Intent.FilterComparison> bound = new ArrayList<>();
    private int startId, printed;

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
        bound.add(new Intent.FilterComparison(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
    }

    public Activity launch(Intent intent) {
        start(intent, null);
        settle();
        return top();
    }

    public Activity launchMain() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class));
    }

    private void start(Intent intent, Object[] ask) {
        if (top() != null && top().isResumed())
            stack.get(stack.size() - 1).pause();
        ActivityController<?> c = Robolectric.buildActivity(cls(intent), intent).setup();
        stack.add(c);
        if (ask != null)
            asked.put(c.get(), ask);
    }

    private Class cls(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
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
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long now = Math.max(Instant.now().toEpochMilli(), SystemClock.uptimeMillis());
        Duration next = main.getNextScheduledTaskTime();
        boolean did = !next.isZero() && next.toMillis() <= now;
        main.idleFor(Duration.ofMillis(now - SystemClock.uptimeMillis()));
        if (top() != null)
            scroll(top().getWindow().getDecorView());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Alarms fire only while settle() runs and only once their time has passed, unlike a
        // phone, which fires them when they fall due.
        for (ShadowAlarmManager.ScheduledAlarm a : new ArrayList<>(alarms.getScheduledAlarms()))
            if (a.triggerAtTime <= ShadowSystem.currentTimeMillis()) {
                alarms.fireAlarm(a);
                did = true;
            }
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        for (ShadowActivity.IntentForResult r; (r = sa.getNextStartedActivityForResult()) != null; sa.getNextStartedActivity())
            started.add(0, r); // they come newest first
        for (ShadowActivity.IntentForResult r : started) {
            did = true;
            if (r.intent.getComponent() == null || !r.intent.getComponent().getPackageName().equals(app.getPackageName()))
                outside.add(r.intent);
            else // the caller is on top
                start(r.intent, r.requestCode >= 0 && top() != null ? new Object[] {stack.get(stack.size() - 1), r.intent} : null);
        }
        for (Intent i; (i = sa.getNextStartedService()) != null; did = true) {
            if (i.getComponent() == null || bound.contains(new Intent.FilterComparison(i)))
                continue; // Robolectric records a bind as a start too
            String name = i.getComponent().getClassName();
            if (!services.containsKey(name))
                services.put(name, Robolectric.buildService(cls(i), i).create());
            // A single start id counter serves all services, so one service's ids can skip
            // numbers, unlike Android, where each service counts its own. The result of
            // onStartCommand is ignored, so a sticky service is never restarted.
            services.get(name).get().onStartCommand(i, 0, ++startId);
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<?> c = stack.get(i);
            Activity a = c.get();
            if (!a.isFinishing())
                continue;
            did = true;
            stack.remove(i);
            if (a.isResumed())
                c.pause();
            Object[] ask = asked.remove(a);
            if (ask != null && stack.contains(ask[0]))
                shadowOf(((ActivityController<?>) ask[0]).get()).receiveResult((Intent) ask[1],
                        shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
            if (top() != null && !top().isResumed())
                stack.get(stack.size() - 1).resume();
            c.stop().destroy();
        }
        return did;
    }

    // what drawing a frame would do for scrolling views (a ViewPager's page change): nothing draws here
    private static void scroll(View v) {
        v.computeScroll();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            scroll(((ViewGroup) v).getChildAt(i));
    }

    /** Ends the app as its process ends: activities and services destroyed; waits until the daemon is gone. */
    public void close() {
        OpenVPNService vpn = (OpenVPNService) services.get(OpenVPNService.class.getName()).get();
        // Every activity is paused, stopped and destroyed and every service's onDestroy runs,
        // unlike a real process death, which calls no lifecycle methods.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isResumed())
                stack.get(i).pause();
            stack.remove(i).stop().destroy();
        }
        services.values().forEach(ServiceController::destroy);
        for (int i = 0; i < 100 && vpn.getManagement() != null; i++)
            LockSupport.parkNanos(100_000_000L);
    }

    /** Settles and polls until cond holds or ms have passed; returns cond. */
    public boolean waitFor(BooleanSupplier cond, long ms) {
        for (long end = Instant.now().toEpochMilli() + ms; ; poll(50)) {
            settle();
            if (cond.getAsBoolean() || Instant.now().toEpochMilli() >= end)
                return cond.getAsBoolean();
        }
    }

    public void sleep(long ms) {
        waitFor(() -> false, ms);
    }

    public static void poll(long ms) {
        ((ShadowPausedLooper) shadowOf(Looper.getMainLooper())).poll(ms);
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    public List<Activity> activities() {
        List<Activity> l = new ArrayList<>();
        stack.forEach(c -> l.add(c.get()));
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

    /** Turns the phone: the top activity is recreated from its saved state. */
    public void rotate() {
        // Only the top activity is recreated and the ones below keep their instances, unlike a
        // phone, which recreates them when they return to the front.
        stack.get(stack.size() - 1).recreate();
        settle();
    }

    public void back() {
        List<Dialog> d = dialogs();
        // onBackPressed is called directly instead of sending a BACK key event, so key listeners
        // never see it.
        if (d.isEmpty())
            top().onBackPressed();
        else
            d.get(d.size() - 1).onBackPressed();
        settle();
    }

    /** Taps the first shown view with this id name or text (dialogs first) in a clickable view or a list row. */
    public void tap(String idOrText) {
        for (View v : find(idOrText))
            for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
                // performItemClick and performClick call the listeners directly, with no touch
                // events, so touch listeners and pressed states are skipped, unlike a finger's
                // tap.
                if (p.getParent() instanceof AdapterView && !p.isClickable()) {
                    AdapterView<?> list = (AdapterView<?>) p.getParent();
                    int pos = list.getPositionForView(p);
                    list.performItemClick(p, pos, list.getItemIdAtPosition(pos));
                } else if (!p.isClickable())
                    continue;
                else
                    p.performClick();
                settle();
                return;
            }
        throw new IllegalArgumentException("nothing to tap: " + idOrText);
    }

    public void type(String id, String text) {
        List<View> l = find(id);
        if (l.isEmpty())
            throw new IllegalArgumentException("no field " + id);
        ((TextView) l.get(0)).setText(text);
        settle();
    }

    private List<View> find(String what) {
        List<View> found = new ArrayList<>();
        for (View v : shown())
            if (what.equals(id(v)) || v instanceof TextView && what.equals(((TextView) v).getText().toString()))
                found.add(v);
        return found;
    }

    // the shown views: the newest dialog's first, the top activity's last
    private List<View> shown() {
        List<View> l = new ArrayList<>();
        List<Dialog> d = dialogs();
        for (int i = d.size() - 1; i >= 0; i--)
            walk(d.get(i).getWindow().getDecorView(), l);
        return walk(top().getWindow().getDecorView(), l);
    }

    // shown and within the window left and right (not a ViewPager's other pages); below the fold is kept
    private static List<View> walk(View v, List<View> l) {
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        if (v.isShown() && xy[0] < v.getRootView().getWidth() && xy[0] + v.getWidth() > 0) {
            l.add(v);
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
                walk(((ViewGroup) v).getChildAt(i), l);
        }
        return l;
    }

    private static String id(View v) {
        try { // no package byte: no resource (NO_ID, generated ids)
            return (v.getId() >>> 24) == 0 || v.getId() == View.NO_ID ? "-" : v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "-";
        }
    }

    /** A connected WIFI network or none, then CONNECTIVITY_ACTION. */
    public void setNetwork(boolean on) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(on
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED) : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on));
        settle();
    }

    public void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
    }

    public List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static Notification.Action[] actions(Notification n) {
        return n.actions == null ? new Notification.Action[0] : n.actions;
    }

    public void tapNotificationAction(String title) throws PendingIntent.CanceledException {
        for (Notification n : notifications())
            for (Notification.Action a : actions(n))
                if (title.equals(String.valueOf(a.title))) {
                    a.actionIntent.send();
                    settle();
                    return;
                }
        throw new IllegalArgumentException("no notification action " + title);
    }

    /** "id: text" lines of the top activity and its dialogs, notifications, intents sent outside since the last. */
    public String screen() {
        Activity top = top();
        StringBuilder s = new StringBuilder("== " + (top == null ? "no activity" : top.getClass().getSimpleName()) + "\n");
        List<Dialog> dialogs = top == null ? new ArrayList<Dialog>() : dialogs();
        for (int i = -1; top != null && i < dialogs.size(); i++) {
            s.append(i < 0 ? "" : "== dialog\n");
            for (View v : walk((i < 0 ? top.getWindow() : dialogs.get(i).getWindow()).getDecorView(), new ArrayList<View>()))
                s.append(line(v));
        }
        for (Notification n : notifications()) {
            s.append("== notification: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" / ")
                    .append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
            for (Notification.Action a : actions(n))
                s.append(" [").append(a.title).append(']');
            s.append('\n');
        }
        for (; printed < outside.size(); printed++)
            s.append("== outside: ").append(describe(outside.get(printed)).replace("\n", "\n    ")).append('\n');
        return s.toString();
    }

    private static String line(View v) {
        String text = v instanceof TextView ? ((TextView) v).getText().toString().trim() : "";
        if (v instanceof CompoundButton)
            text += (text.isEmpty() ? "" : " ") + (((CompoundButton) v).isChecked() ? "[on]" : "[off]");
        else if (v instanceof CircleToggleButton)
            text = ((CircleToggleButton) v).isChecked() ? "[connected]" : "[disconnected]";
        else if (v instanceof EditText && text.isEmpty())
            text = "<" + ((EditText) v).getHint() + ">";
        if (v instanceof TextView && ((TextView) v).getError() != null)
            text += " (error: " + ((TextView) v).getError() + ")";
        return text.isEmpty() ? "" : id(v) + ": " + text.replace("\n", " ") + "\n";
    }

    private static String describe(Intent i) {
        StringBuilder s = new StringBuilder(String.valueOf(i.getAction()));
        for (Object o : new Object[] {i.getData(), i.getType()})
            s.append(o == null ? "" : " " + o);
        Bundle extras = i.getExtras();
        for (String k : extras == null ? new HashSet<String>() : extras.keySet()) {
            Object v = extras.get(k);
            s.append(' ').append(k.substring(k.lastIndexOf('.') + 1)).append('=').append(v instanceof Intent
                    ? "{" + describe((Intent) v) + "}" : v instanceof Object[] ? Arrays.toString((Object[]) v)
                    : String.valueOf(v).replace("\r", ""));
        }
        return s.toString();
    }
}
