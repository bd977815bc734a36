package com.app.tca;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The app's host under Robolectric: what Android's activity manager does for a running app. It starts
 * the launcher, then follows each activity and service that the app starts, keeps the back stack,
 * hands results back to the activity that asked for them, and runs the main looper (where network
 * replies and the app's delayed work arrive) as time passes.
 */
public class Host {
    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;
        Entry parent;

        Entry(ActivityController<? extends Activity> controller, Intent intent, int requestCode, Entry parent) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
            this.parent = parent;
        }
    }

    private final List<Entry> stack = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Intents of other apps' activities (pickers, settings) that the app asked for. */
    public final List<Intent> external = new ArrayList<>();

    /** Starts the manifest's launcher activity, as tapping the app's icon does. */
    public static Host launch() {
        newProcess();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Host host = new Host();
        host.start(launch, -1);
        host.settle();
        return host;
    }

    /** Launches the app and logs in on its login screen; returns on the screen that login leads to. */
    public static Host signIn(String user, String password) {
        Host host = launch();
        host.type(com.app.tca.R.id.user_username, user);
        host.type(com.app.tca.R.id.user_password, password);
        host.click(com.app.tca.R.id.btn_login);
        host.waitUntil(() -> !"LoginActivity".equals(host.topName()), 20000, "the screen after login");
        return host;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> type) {
        waitUntil(() -> type.isInstance(top()), 20000, "screen " + type.getSimpleName() + ", at " + topName());
        return (T) top();
    }

    public String topName() {
        return top() == null ? "nothing" : top().getClass().getSimpleName();
    }

    public <S extends Service> S service(Class<S> type) {
        ServiceController<? extends Service> c = services.get(type.getName());
        return c == null ? null : type.cast(c.get());
    }

    /** Runs the main looper until the app is quiet: nothing queued now and nothing new started. */
    public void settle() {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (!follow()) {
                return;
            }
        }
    }

    /** Lets real time pass (network, background threads) and the app's clock with it until cond holds. */
    public void waitUntil(BooleanSupplier cond, long timeoutMs, String what) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            settle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited " + timeoutMs + " ms for " + what
                        + "; screen " + topName() + ", dialog " + dialogText() + ", toast " + ShadowToast.getTextOfLatestToast());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Lets the app run for a while of real time: for work that ends without a visible sign. */
    public void pause(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            settle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public View view(int id) {
        View v = top().findViewById(id);
        if (v == null) {
            throw new AssertionError("no view " + top().getResources().getResourceEntryName(id) + " on " + topName());
        }
        return v;
    }

    public String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    public void type(int id, String text) {
        EditText e = (EditText) view(id);
        e.setText(text);
        settle();
    }

    public void click(int id) {
        View v = view(id);
        if (!v.performClick()) {
            throw new AssertionError("nothing handles a click on " + top().getResources().getResourceEntryName(id));
        }
        settle();
    }

    /** Ends the screen on top with a result, as a screen that can't run here would (the camera's code scanner). */
    public void finishTop(int resultCode, Intent data) {
        top().setResult(resultCode, data);
        top().finish();
        settle();
    }

    public void back() {
        top().onBackPressed();
        settle();
    }

    /** The dialog on screen (the latest shown of those still showing), if any. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** Every text of the dialog on screen, joined, or null with no dialog. */
    public String dialogText() {
        Dialog d = dialog();
        if (d == null || d.getWindow() == null) {
            return null;
        }
        StringBuilder b = new StringBuilder();
        collectText(d.getWindow().getDecorView(), b);
        return b.toString().trim();
    }

    /** Every text shown on the top screen, joined. */
    public String screenText() {
        StringBuilder b = new StringBuilder();
        collectText(top().getWindow().getDecorView(), b);
        return b.toString().trim();
    }

    /** Taps the first view with this id (a list row) that shows the text. */
    public void clickRow(int id, String text) {
        View row = findRow(top().getWindow().getDecorView(), id, text);
        if (row == null) {
            throw new AssertionError("no row showing " + text + " on " + topName() + ": " + screenText());
        }
        row.performClick();
        settle();
    }

    private static View findRow(View v, int id, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v.getId() == id) {
            StringBuilder b = new StringBuilder();
            collectText(v, b);
            if (b.toString().contains(text)) {
                return v;
            }
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findRow(g.getChildAt(i), id, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE…) of the alert dialog on screen. */
    public void dialogButton(int which) {
        Dialog d = dialog();
        android.widget.Button button = d instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) d).getButton(which) : ((android.app.AlertDialog) d).getButton(which);
        button.performClick();
        settle();
    }

    /** Draws a stroke across a signature pad, as a finger does. */
    public void sign(View pad) {
        long t = android.os.SystemClock.uptimeMillis();
        float w = pad.getWidth(), h = pad.getHeight();
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, w * 0.2f, h * 0.5f, 0));
        for (int i = 1; i <= 10; i++) {
            pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 20, android.view.MotionEvent.ACTION_MOVE,
                    w * (0.2f + i * 0.06f), h * (i % 2 == 0 ? 0.3f : 0.7f), 0));
        }
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 240, android.view.MotionEvent.ACTION_UP, w * 0.8f, h * 0.5f, 0));
        settle();
    }

    private static void collectText(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            b.append(((TextView) v).getText()).append(' ');
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collectText(g.getChildAt(i), b);
            }
        }
    }

    /** Draws the screen (and the dialog over it, if any) into a PNG. */
    public void screenshot(File png) throws Exception {
        View root = top().getWindow().getDecorView();
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        Dialog d = dialog();
        if (d != null && d.getWindow() != null) {
            View dv = d.getWindow().getDecorView();
            canvas.save();
            canvas.translate((w - dv.getWidth()) / 2f, (h - dv.getHeight()) / 2f);
            dv.draw(canvas);
            canvas.restore();
        }
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Clicks the item of the screen's action bar menu with this title, as a tap on its icon does. */
    public void clickMenu(CharSequence title) {
        View item = findMenuItem(top().getWindow().getDecorView(), title.toString());
        if (item == null || !item.performClick()) {
            throw new AssertionError("no menu item " + title + " on " + topName());
        }
        settle();
    }

    private static View findMenuItem(View v, String title) {
        if (v instanceof androidx.appcompat.view.menu.MenuView.ItemView) {
            androidx.appcompat.view.menu.MenuItemImpl item = ((androidx.appcompat.view.menu.MenuView.ItemView) v).getItemData();
            if (item != null && title.equals(String.valueOf(item.getTitle()))) {
                return v;
            }
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findMenuItem(g.getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Answers the other app's activity that the app started last (a picker, the camera) as that
     * app does when the user is done with it: its result goes back to the screen that asked.
     */
    public void answerExternal(int resultCode, Intent data) {
        Intent asked = external.remove(external.size() - 1);
        shadowOf(top()).receiveResult(asked, resultCode, data);
        settle();
    }

    /** Taps the digits on the screen's keypad (buttons btn_0 to btn_9), one by one. */
    public void keyIn(String digits) {
        for (char c : digits.toCharArray()) {
            click(top().getResources().getIdentifier("btn_" + c, "id", top().getPackageName()));
        }
    }

    /** The app's process ends (every screen closes; stored preferences stay) and its icon is tapped again. */
    public Host relaunch() {
        while (!stack.isEmpty()) {
            Entry e = stack.remove(stack.size() - 1);
            e.controller.get().finish();
            e.controller.pause().stop().destroy();
        }
        return launch();
    }

    /** The merchant leaves the app (Home): its screen stops and the system tells the app its UI is hidden. */
    public void toBackground() {
        stack.get(stack.size() - 1).controller.pause().stop();
        RuntimeEnvironment.getApplication().onTrimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        settle();
    }

    /** The merchant comes back to the app: its top screen starts and resumes again. */
    public void toForeground() {
        stack.get(stack.size() - 1).controller.restart().resume();
        settle();
    }

    /**
     * Draws the screen once, as the display does each frame. Robolectric draws nothing by itself, and
     * views that move by scrolling as they are drawn (a DrawerLayout opening) stand still without it.
     */
    public void drawFrame() {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        bitmap.recycle();
    }

    /** Starts what the app asked for and retires what finished; true when anything changed. */
    private boolean follow() {
        boolean changed = false;
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        if (top() == null) {
            Intent first = app.getNextStartedActivity();
            if (first != null) {
                start(first, -1);
                changed = true;
            }
        }
        ShadowActivity.IntentForResult next;
        while (top() != null && (next = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            start(next.intent, next.requestCode);
            changed = true;
        }
        Intent service;
        while ((service = app.getNextStartedService()) != null) {
            startService(service);
            changed = true;
        }
        while ((service = app.getNextStoppedService()) != null) {
            ServiceController<? extends Service> c = services.remove(service.getComponent().getClassName());
            if (c != null) {
                c.destroy();
            }
            publishServices();
            changed = true;
        }
        for (java.util.Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> c = it.next();
            if (shadowOf(c.get()).isStoppedBySelf()) {
                it.remove();
                c.destroy();
                publishServices();
                changed = true;
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry e = stack.get(i);
            if (e.controller.get().isFinishing()) {
                finish(e);
                changed = true;
            }
        }
        if (!stack.isEmpty() && turn(stack.get(stack.size() - 1))) {
            changed = true;
        }
        return changed;
    }

    /**
     * Turns the device when the screen on top asks for the other orientation, as the device does:
     * the screen gets the new configuration (recreated, or told when its manifest entry says so).
     */
    private boolean turn(Entry e) {
        Activity a = e.controller.get();
        int wanted = a.getRequestedOrientation();
        boolean land = wanted == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || wanted == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        boolean port = wanted == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || wanted == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        int now = a.getResources().getConfiguration().orientation;
        if (a.isFinishing() || !(land && now != android.content.res.Configuration.ORIENTATION_LANDSCAPE
                || port && now != android.content.res.Configuration.ORIENTATION_PORTRAIT)) {
            return false;
        }
        RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
        e.controller.configurationChange();
        if (e.controller.get() != a) {
            // A screen created again is shown (laid out) as the first one was.
            e.controller.visible();
        }
        return true;
    }

    private Class<?> classOf(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (info == null || info.activityInfo == null) {
                return null;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        try {
            return Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, int requestCode) {
        Class<?> type = classOf(intent);
        if (type == null || !Activity.class.isAssignableFrom(type)) {
            external.add(intent);
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                Entry e = stack.remove(stack.size() - 1);
                e.controller.get().finish();
                e.controller.pause().stop().destroy();
            }
        }
        Entry parent = null;
        if (!stack.isEmpty()) {
            parent = stack.get(stack.size() - 1);
            if (!parent.controller.get().isFinishing()) {
                parent.controller.pause().stop();
            }
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity((Class<? extends Activity>) type, intent);
        stack.add(new Entry(c, intent, requestCode, parent));
        c.setup();
    }

    private void finish(Entry e) {
        boolean wasTop = stack.get(stack.size() - 1) == e;
        stack.remove(e);
        Activity a = e.controller.get();
        ShadowActivity shadow = shadowOf(a);
        if (wasTop) {
            e.controller.pause();
        }
        e.controller.stop().destroy();
        for (Entry other : stack) {
            if (other.parent == e) {
                other.parent = null;
            }
        }
        if (wasTop && !stack.isEmpty()) {
            Entry below = stack.get(stack.size() - 1);
            if (e.parent == below && e.requestCode >= 0) {
                shadowOf(below.controller.get()).receiveResult(e.intent, shadow.getResultCode(), shadow.getResultIntent());
            }
            below.controller.restart().resume();
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        Class<?> type = classOf(intent);
        if (type == null) {
            try {
                type = Class.forName(intent.getComponent().getClassName());
            } catch (Exception e) {
                return;
            }
        }
        ServiceController<? extends Service> c = services.get(type.getName());
        if (c == null) {
            c = Robolectric.buildService((Class<? extends Service>) type, intent).create();
            services.put(type.getName(), c);
            publishServices();
        }
        c.withIntent(intent).startCommand(0, services.size());
    }

    /** Lets ActivityManager.getRunningServices list the services that run, as on a device. */
    private void publishServices() {
        List<android.app.ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (String name : services.keySet()) {
            android.app.ActivityManager.RunningServiceInfo info = new android.app.ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(RuntimeEnvironment.getApplication(), name);
            running.add(info);
        }
        shadowOf((android.app.ActivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ACTIVITY_SERVICE)).setServices(running);
    }

    /** Opens the main screen's side menu with its toolbar button and taps one of its rows. */
    public void menu(int row) {
        android.view.ViewGroup bar = (android.view.ViewGroup) view(com.app.tca.R.id.toolbar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof android.widget.ImageButton) {
                bar.getChildAt(i).performClick();
            }
        }
        settle();
        click(row);
    }

    /** Logs in on the login screen that is showing; returns on the screen that login leads to. */
    public void logIn(String user, String password) {
        top(com.app.tca.activities.LoginActivity.class);
        type(com.app.tca.R.id.user_username, user);
        type(com.app.tca.R.id.user_password, password);
        click(com.app.tca.R.id.btn_login);
        waitUntil(() -> !"LoginActivity".equals(topName()), 20000, "the screen after login");
    }

    /** A finger's tap (down, then up) on a view: for views that act on touch, not on click. */
    public void tap(int id) {
        View v = view(id);
        long t = android.os.SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** Taps an item of the screen's options menu (the action bar). */
    public void option(int itemId) {
        if (!shadowOf(top()).clickMenuItem(itemId)) {
            throw new AssertionError("no menu item " + top().getResources().getResourceEntryName(itemId) + " on " + topName());
        }
        settle();
    }

    /**
     * Picks an item of a spinner, which tells its listener once, when it is next laid out, as on a
     * device (Robolectric's shortcut would tell it at once and then again on layout).
     */
    public void pick(android.widget.Spinner spinner, int position) {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            spinner.setSelection(position);
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
        pause(200);
    }

    /** A view of a dialog on screen (the newest that has it). */
    public View dialogView(int id) {
        View v = null;
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0 && v == null; i--) {
            v = shown.get(i).isShowing() ? shown.get(i).findViewById(id) : null;
        }
        if (v == null) {
            throw new AssertionError("no view " + top().getResources().getResourceEntryName(id) + " in dialog " + dialogText());
        }
        return v;
    }

    /** Taps the button or list item of the dialog on screen that reads text. */
    public void choose(String text) {
        if (dialog() == null || !choose(dialog().getWindow().getDecorView(), text)) {
            throw new AssertionError("no \"" + text + "\" in dialog " + dialogText());
        }
        settle();
    }

    private static boolean choose(View v, String text) {
        if (!v.isShown()) {
            return false;
        }
        if (v instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v;
            for (int i = 0; i < list.getCount(); i++) {
                if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
                    return list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                }
            }
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
                if (c.isClickable()) {
                    return c.performClick();
                }
            }
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (choose(g.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Taps the view that opens a popup menu; the menu it opened. */
    public android.widget.PopupMenu popupMenu(int anchor) {
        click(anchor);
        return org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
    }

    /** Opens the popup menu of the anchor and taps its item, which must be offered. */
    public void popup(int anchor, int item) {
        android.widget.PopupMenu popup = popupMenu(anchor);
        android.view.MenuItem m = popup.getMenu().findItem(item);
        if (m == null || !m.isVisible()) {
            throw new AssertionError("the popup menu offers no " + top().getResources().getResourceEntryName(item));
        }
        popup.getMenu().performIdentifierAction(item, 0);
        settle();
    }

    /** The row of a list (on the dialog on top, else on the screen) that shows this text. */
    public View row(int list, String text) {
        Dialog d = dialog();
        View found = d == null ? null : d.findViewById(list);
        androidx.recyclerview.widget.RecyclerView r = (androidx.recyclerview.widget.RecyclerView) (found != null ? found : view(list));
        for (int i = 0; i < r.getChildCount(); i++) {
            StringBuilder b = new StringBuilder();
            collectText(r.getChildAt(i), b);
            if ((" " + b).contains(" " + text + " ")) {
                return r.getChildAt(i);
            }
        }
        throw new AssertionError("no row showing " + text + " in " + top().getResources().getResourceEntryName(list));
    }

    /**
     * A launch starts a new process of the app, as on a device: the static state that an earlier
     * run in this JVM left behind (the card reader's link, the payment screen's flags) is gone.
     */
    private static void newProcess() {
        com.bbpos.bbdevice.BBDeviceController.getInstance(RuntimeEnvironment.getApplication(), null).releaseBBDeviceController();
        com.app.tca.services.DeviceService.bbDeviceController = null;
        com.app.tca.services.DeviceService.terminal = null;
        com.app.tca.services.DeviceService.readerList.clear();
        com.app.tca.services.DeviceService.connectedDevice = 0;
        com.app.tca.services.DeviceService.currentDevice = "";
        com.app.tca.services.DeviceService.currentActivity = "";
        com.app.tca.services.DeviceService.checkCardFlag = 0;
        com.app.tca.services.DeviceService.dialogFlag = 0;
        com.app.tca.services.DeviceService.btflag = 0;
        com.app.tca.activities.ReaderActivity.worldnetFlag = 0;
        com.app.tca.activities.ReaderActivity.transactionFlag = 0;
        com.app.tca.activities.ReaderActivity.dupTxnFlag = false;
        com.app.tca.activities.ReaderActivity.printController = null;
        shadowOf((android.app.ActivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ACTIVITY_SERVICE)).setServices(new ArrayList<>());
        // A new process has a new Glide: the old one may hold a load whose answer was posted to the
        // last test's main looper, which Robolectric cleared, and would join every like load to it.
        try {
            java.lang.reflect.Method tearDown = com.bumptech.glide.Glide.class.getDeclaredMethod("tearDown");
            tearDown.setAccessible(true);
            tearDown.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
