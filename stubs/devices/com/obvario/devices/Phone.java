/*
 * Stand-in for the phone the app runs on: the Android host under Robolectric. It starts the
 * launcher activity as Android does, creates the activities the app starts and hands their
 * results back to the caller (as Android's activity manager does), plugs the reader stand-ins
 * in and out with the broadcasts Android sends, lets background work finish with the main
 * looper's clock following the wall clock, and describes the screen. The start (Start) and the
 * tests share it.
 */
package com.obvario.devices;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvario.paymobile.activities.Paymobile_Main;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Phone {

    /** One running activity, with the activity that started it for a result, if any. */
    private static class Task {
        final ActivityController<? extends Activity> controller;
        final Task caller;
        final int requestCode;

        Task(ActivityController<? extends Activity> controller, Task caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }
    }

    private final Application _app = RuntimeEnvironment.getApplication();
    private final List<Task> _stack = new ArrayList<>();
    private long _lastWallClock = System.currentTimeMillis();
    private int _toastsSeen;
    private final Set<Object> _answered = Collections.newSetFromMap(new IdentityHashMap<>());
    private UsbCcidDevice _usb;
    private AudioJackDevice _jack;

    /** Starts the app from the launcher, the user allowing the audio permission it asks for. */
    public static Phone launch() {
        // A new process: the app's static state starts empty.
        Paymobile_Main._reader = null;
        Paymobile_Main._usbPermissionRequested = false;
        UsbPermissions.takeRequests();
        AudioJackDevice.unplug();
        Phone phone = new Phone();
        phone.start(new Intent(phone._app, Paymobile_Main.class), null, -1);
        phone.settle();
        return phone;
    }

    // ---------------------------------------------------------------- activities

    private void start(Intent intent, Task caller, int requestCode) {
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (caller != null)
            caller.controller.pause();
        Task task = new Task(Robolectric.buildActivity(cls, intent), caller, requestCode);
        _stack.add(task);
        task.controller.setup();
        if (caller != null && !caller.activity().isFinishing())
            caller.controller.stop();
        answerPermissionRequests(task.activity());
    }

    /** The user allows every runtime permission the activity asks for. */
    private void answerPermissionRequests(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || !_answered.add(request))
            return;
        shadowOf(_app).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Starts what the activities asked for and ends the ones that finished. */
    private boolean runActivityManager() {
        boolean changed = false;
        // Robolectric keeps one list of started activities for the whole app: the activity in
        // front is the one that started them.
        ShadowActivity.IntentForResult next;
        while (!_stack.isEmpty() && (next = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            // Android's own screens (the permission dialog) are answered in answerPermissionRequests.
            if (next.intent.getComponent() != null) {
                start(next.intent, _stack.get(_stack.size() - 1), next.requestCode);
                changed = true;
            }
        }
        for (int i = _stack.size() - 1; i >= 0; i--) {
            Task task = _stack.get(i);
            if (!task.activity().isFinishing())
                continue;
            boolean wasTop = i == _stack.size() - 1;
            _stack.remove(i);
            task.controller.pause();
            Task below = _stack.isEmpty() ? null : _stack.get(_stack.size() - 1);
            if (wasTop && below != null && !below.activity().isFinishing()) {
                below.controller.restart();
                if (task.caller == below && task.requestCode >= 0) {
                    ShadowActivity shadow = shadowOf(task.activity());
                    shadowOf(below.activity()).callOnActivityResult(task.requestCode,
                            shadow.getResultCode(), shadow.getResultIntent());
                }
                below.controller.resume();
            }
            task.controller.stop().destroy();
            changed = true;
        }
        return changed;
    }

    public Activity top() {
        return _stack.isEmpty() ? null : _stack.get(_stack.size() - 1).activity();
    }

    // ---------------------------------------------------------------- time

    /**
     * Lets the app's background work finish: runs the main looper, its clock following the wall
     * clock, until neither it nor any of the app's worker threads has anything left to do.
     */
    public void settle() {
        long deadline = System.currentTimeMillis() + 60000;
        int quiet = 0;
        while (quiet < 4 && System.currentTimeMillis() < deadline) {
            long now = System.currentTimeMillis();
            // Work the app's threads handed to the main thread since the last round counts too.
            boolean posted = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - _lastWallClock));
            _lastWallClock = now;
            boolean changed = runActivityManager();
            if (top() != null)
                answerPermissionRequests(top());
            if (!posted && !changed && !workersBusy() && shadowOf(Looper.getMainLooper()).isIdle())
                quiet++;
            else
                quiet = 0;
            sleep(40);
        }
    }

    /** Waits the given wall-clock time, the app running meanwhile. */
    public void waitFor(double seconds) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - _lastWallClock));
            _lastWallClock = now;
            runActivityManager();
            sleep(20);
        }
        settle();
    }

    /**
     * True while a thread is running the app's code, an AsyncTask or the readers' requests; the audio record and
     * track loops (made in AudioJackReader.start) run for as long as the reader is open and do not
     * count.
     */
    private static boolean workersBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            if (entry.getKey() == Thread.currentThread())
                continue;
            boolean app = false, loop = false;
            for (StackTraceElement frame : entry.getValue()) {
                String name = frame.getClassName();
                if (name.startsWith("com.obvario.paymobile") || name.startsWith("com.obvario.smartcard")
                        || name.startsWith("android.os.AsyncTask"))
                    app = true;
                else if (name.startsWith("com.obvario.audiojack.")) {
                    if (madeInStart(name))
                        loop = true;
                    else
                        app = true;
                }
            }
            if (app && !loop)
                return true;
        }
        return false;
    }

    private static boolean madeInStart(String className) {
        try {
            java.lang.reflect.Method m = Class.forName(className, false, Phone.class.getClassLoader()).getEnclosingMethod();
            return m != null && m.getName().equals("start");
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---------------------------------------------------------------- the user

    public View view(String idName) {
        Activity activity = top();
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View view = id == 0 ? null : activity.findViewById(id);
        if (view == null)
            throw new IllegalArgumentException("no view " + idName + " on " + activity.getClass().getSimpleName());
        return view;
    }

    /**
     * The view the user can touch: a dialog takes the touches, and a view that is disabled or
     * not shown takes none.
     */
    private View touchable(String idName) {
        if (openDialog() != null)
            throw new IllegalStateException("a dialog is open");
        View view = view(idName);
        if (!view.isShown() || !view.isEnabled())
            throw new IllegalStateException(idName + " is " + (view.isShown() ? "disabled" : "not shown"));
        return view;
    }

    public void click(String idName) {
        touchable(idName).performClick();
        settle();
    }

    public void type(String idName, String text) {
        EditText field = (EditText) touchable(idName);
        field.setText("");
        field.append(text);
        settle();
    }

    /** Presses a button of the open dialog: ok (positive), cancel (negative) or neutral. */
    public void dialog(String button) {
        AlertDialog dialog = openDialog();
        if (dialog == null)
            throw new IllegalStateException("no dialog is open");
        int which = button.equals("ok") ? AlertDialog.BUTTON_POSITIVE
                : button.equals("cancel") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
        Button b = dialog.getButton(which);
        if (b == null || b.getVisibility() != View.VISIBLE)
            throw new IllegalStateException("the dialog has no " + button + " button");
        if (!b.isEnabled())
            throw new IllegalStateException("the dialog's " + button + " button is disabled");
        b.performClick();
        settle();
    }

    public void back() {
        Dialog dialog = openDialog();
        if (dialog != null)
            dialog.onBackPressed(); // cancels a cancelable dialog only
        else if (top() != null)
            top().onBackPressed();
        settle();
    }

    // ---------------------------------------------------------------- devices

    public static SimCard card(String kind) {
        switch (kind) {
            case "mifare":
                return new MifareCard();
            case "acos3":
                return new Acos3Card();
            case "none":
                return null;
            default:
                throw new IllegalArgumentException("card is mifare, acos3 or none");
        }
    }

    /**
     * Plugs a USB reader in. When the app asks for permission to use it, the user answers OK in
     * Android's dialog, which Android reports with the app's own permission broadcast.
     */
    public void usb(String reader, SimCard card) {
        boolean contactless = reader.contains("122U") || reader.contains("1252") || reader.contains("PICC");
        String product = reader.equals("ACR122U") ? "ACR122U PICC Interface"
                : reader.equals("ACR1252") ? "ACR1252 Dual Reader PICC"
                : reader.equals("ACR39U") ? "ACR39U ICC Reader" : reader;
        _usb = new UsbCcidDevice(product, contactless, card);
        _usb.attach(_app);
        // Android's dialog for the new device comes up over the screen in front and goes again.
        Task top = _stack.isEmpty() ? null : _stack.get(_stack.size() - 1);
        if (top != null) {
            top.controller.pause();
            top.controller.resume();
        }
        answerUsbPermission();
        settle();
    }

    private void answerUsbPermission() {
        for (Map.Entry<UsbDevice, PendingIntent> request : UsbPermissions.takeRequests().entrySet()) {
            shadowOf((UsbManager) _app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(request.getKey(), true);
            Intent answer = new Intent();
            answer.putExtra(UsbManager.EXTRA_DEVICE, request.getKey());
            answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
            try {
                request.getValue().send(_app, 0, answer);
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void unusb() {
        if (_usb == null)
            return;
        UsbDevice device = _usb.getDevice();
        _usb.detach(_app);
        _usb = null;
        _app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        settle();
    }

    /** Plugs an audio-jack reader (ACR35 or ACR32; any other model answers nothing) into the jack. */
    public void jack(String model, SimCard card) {
        _jack = AudioJackDevice.plug(model, card);
        // The broadcast carries only "state". Android's headset intent also has "name" and
        // "microphone" extras, so a receiver reading those gets its default here.
        _app.sendStickyBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        settle();
    }

    public void unjack() {
        AudioJackDevice.unplug();
        _jack = null;
        _app.sendStickyBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
        settle();
    }

    /** Puts a fresh card on the attached reader, or takes the card away (null). */
    public void putCard(SimCard card) {
        if (_usb != null)
            _usb.setCard(card);
        if (_jack != null)
            _jack.setCard(card);
    }

    // ---------------------------------------------------------------- the screen

    /** The dialog open over the screen in front; a closed screen's dialogs went with it. */
    public AlertDialog openDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing())
            return null;
        Context context = dialog.getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper)
            context = ((ContextWrapper) context).getBaseContext();
        return context == top() ? dialog : null;
    }

    /** The visible text of every text view, button and field on the screen in front, in order. */
    public String texts() {
        StringBuilder out = new StringBuilder();
        if (top() != null)
            describe(top().getWindow().getDecorView(), out, false);
        return out.toString();
    }

    public String screen() {
        StringBuilder out = new StringBuilder();
        Activity top = top();
        if (top == null)
            return "(the app has exited)\n";
        out.append("== ").append(top.getClass().getSimpleName()).append(" ==\n");
        describe(top.getWindow().getDecorView(), out, true);
        AlertDialog dialog = openDialog();
        if (dialog != null) {
            out.append("-- dialog: ").append(shadowOf(dialog).getTitle()).append('\n');
            if (shadowOf(dialog).getMessage() != null)
                out.append("   ").append(shadowOf(dialog).getMessage()).append('\n');
            String[] names = {"ok", "cancel", "neutral"};
            int[] which = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
            out.append("  ");
            for (int i = 0; i < 3; i++) {
                Button b = dialog.getButton(which[i]);
                if (b != null && b.getVisibility() == View.VISIBLE)
                    out.append(" [").append(b.getText()).append("] (dialog ").append(names[i]).append(')');
            }
            out.append('\n');
        }
        if (ShadowToast.shownToastCount() > _toastsSeen) {
            _toastsSeen = ShadowToast.shownToastCount();
            out.append("-- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    private static void describe(View view, StringBuilder out, boolean withIds) {
        if (!view.isShown())
            return;
        String id = view.getId() > 0 && withIds ? " " + view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof Button) {
            out.append("[button").append(id).append("] ").append(((Button) view).getText())
                    .append(view.isEnabled() ? "" : " (disabled)").append('\n');
        } else if (view instanceof EditText) {
            EditText field = (EditText) view;
            out.append("[field").append(id).append("] ").append(field.length() > 0
                    ? (field.getTransformationMethod() instanceof PasswordTransformationMethod ? "*".repeat(field.length()) : field.getText())
                    : "(" + field.getHint() + ")").append('\n');
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0)
                out.append("[text").append(id).append("] ").append(text).append('\n');
        } else if (view instanceof ImageView) {
            int res = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            out.append("[image").append(id).append("] ")
                    .append(res > 0 ? view.getResources().getResourceEntryName(res) : "(none)").append('\n');
        } else if (view instanceof ProgressBar) {
            out.append("[progress").append(id).append("] working\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                describe(group.getChildAt(i), out, withIds);
        }
    }

    /** Saves a picture of the screen in front (native graphics). */
    public void shot(String file) throws IOException {
        View root = top().getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xFFFFFFFF);
        root.draw(canvas);
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
