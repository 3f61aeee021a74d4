/*
 * Drives the app the way a user and the Android system would. start() prepares the environment and
 * launches the first activity, step() turns one textual command into a UI or system action, and
 * both end in idle(). idle() pumps the main looper, waits for the watched pools and calls
 * follow(). follow() turns each activity start the app records into a push or a reuse, finishes
 * activities that called finish(), and runs started services on the test thread, keeping mStack
 * and mStarts parallel. Starts that leave the app go to mOutside, and to mPending until a result
 * step answers them. start() must come first, because it sets mApp, which everything else reads.
 */
package com.elvifen.dev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.androidquery.callback.AbstractAjaxCallback;
import com.elvifen.BackupActivity;
import com.elvifen.DictionaryProviderContract;
import com.elvifen.stubs.DictionaryProvider;
import com.elvifen.stubs.SnoothServer;
import com.elvifen.stubs.UploadServer;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

import org.androidannotations.api.BackgroundExecutor;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the host's part for the app under Robolectric (Android's and the user's hands) and no more:
 * starts the app, performs steps, waits for its background work, follows the activities it starts
 * and finishes and runs the services it starts. For AppSession and tests, on the test thread; with
 * @LazyApplication(ON) on the test class, startStandIns() runs before the application is created.
 */
public class AppDriver {

    /**
     * Four core threads shared by AndroidAnnotations' background tasks and AsyncTasks, so that
     * busy(mPool) sees all of that work. The threads are daemons, so they never keep the JVM
     * running.
     */
    private final ScheduledThreadPoolExecutor mPool = new ScheduledThreadPoolExecutor(4, r -> {
        Thread t = new Thread(r, "app-background");
        t.setDaemon(true);
        return t;
    });
    /** The back stack, top last, and beside it the intent and request code each was started with. */
    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    /**
     * Index i here always belongs to mStack's entry i: push adds to both lists and finish removes
     * from both.
     */
    private final List<IntentForResult> mStarts = new ArrayList<>();
    private ThreadPoolExecutor mLoaderPool; // the support library's loaders run there
    private Application mApp;
    private ShadowActivity mRecords; // any activity's shadow reads the host's list of started activities
    /**
     * The activity that started the pending outside intent; result() answers it, and a rotate step
     * moves this to the recreated instance.
     */
    private Activity mPendingFrom;
    private IntentForResult mPending; // the outside intent the app waits on
    private int mToasts; // toasts shown so far
    private Intent mOutside; // the latest intent no activity of the app handles

    /** The label image server's stand-in, one for each Robolectric sandbox of the run. */
    public static UploadServer sUploadServer;
    /**
     * Static like sUploadServer, so later tests in the same sandbox reuse the running servers.
     */
    private static String sSnoothBase;
    private static int sUploadPort;

    /**
     * Starts the local stand-ins the app needs (once a sandbox) and points the app's settings at them.
     * Runs before the application object is created (under @LazyApplication).
     */
    protected void startStandIns() throws Exception {
        // Each test has a new application: the app's singletons must not keep the last one's.
        for (String c : new String[] {"DbHelper", "DatabaseManager", "ImageDb"}) {
            // Each named class must exist in com.elvifen with a static sInstance field; this runs
            // before the application is created.
            ReflectionHelpers.setStaticField(Class.forName("com.elvifen." + c), "sInstance", null);
        }
        // Null only on the sandbox's first start(). Port 0 lets the system pick a free port, which
        // is then kept for the sandbox's later tests.
        if (sUploadServer == null) {
            sSnoothBase = SnoothServer.start(0);
            sUploadServer = new UploadServer();
            sUploadPort = sUploadServer.start(0);
        }
        // Each Robolectric sandbox has its own stand-ins: point the JVM-wide settings at this one's.
        System.setProperty("snooth.base", sSnoothBase);
        System.setProperty("upload.port", Integer.toString(sUploadPort));
        // Loopback, because both servers run inside this JVM.
        System.setProperty("upload.host", "127.0.0.1");
    }

    /**
     * The order matters. The servers and singletons are reset before getApplication() creates the
     * lazy application, and the executors are swapped in before launch, so the first activity's
     * work is already counted by idle(). Returns the top activity once the app is still, or null
     * if it has already closed.
     */
    public Activity start() throws Exception {
        startStandIns();
        mApp = RuntimeEnvironment.getApplication();
        // Installed: the permissions the manifest asks for are granted.
        shadowOf(mApp).grantPermissions(mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        if (System.getProperty("app.nodictionary") == null) { // the other app, installed
            Robolectric.setupContentProvider(DictionaryProvider.class, DictionaryProviderContract.AUTHORITY);
        }
        // A device's external storage is mounted (Robolectric's starts removed); -Dapp.nosdcard: not mounted.
        ShadowEnvironment.setExternalStorageState(System.getProperty("app.nosdcard") == null ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
        // A spinner's selection is reported once, by Android itself (Robolectric's shadow adds a second, direct call).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // AndroidAnnotations' background tasks run on mPool, which idle() watches.
        BackgroundExecutor.setExecutor(mPool);
        // AQuery's downloads and decoding run where AQuery starts them, on the main thread: Robolectric's
        // native graphics may only be called there (on AQuery's own pool they abort the JVM).
        ReflectionHelpers.setStaticField(AbstractAjaxCallback.class, "fetchExe", MoreExecutors.newDirectExecutorService());
        // AsyncTasks go to mPool as well.
        ShadowPausedAsyncTask.overrideExecutor(mPool);
        // Registered under the media store's authority before any activity exists, so the app's
        // first media call reaches it.
        Robolectric.buildContentProvider(MediaStandIn.class).create(MediaStore.AUTHORITY);
        // The support library's pool is read through reflection with the test's class loader; it
        // is watched by idle(), not replaced.
        mLoaderPool = ReflectionHelpers.getStaticField(ReflectionHelpers.loadClass(getClass().getClassLoader(),
                "android.support.v4.content.ModernAsyncTask"), "THREAD_POOL_EXECUTOR");
        String view = System.getProperty("app.view");
        // -Dapp.view opens the app on a file, the way a file manager would; otherwise the launcher
        // intent is used. false: no activity is below to stop.
        launch(view != null ? viewIntent(view) : mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()), false);
        idle();
        return current();
    }

    public Activity current() {
        // Null once the stack is empty, which is when the app counts as closed.
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
    }

    /** The latest intent the app started that none of its activities handles (a share, a picker), or null. */
    public Intent outside() {
        return mOutside;
    }

    /** Performs one step (see AppSession), then waits for the app's background work. */
    public void step(String step) throws Exception {
        // A step is "kind:arg", where arg may be "name=value". For example, "result:OK=/tmp/a.png"
        // gives kind result, name OK and value /tmp/a.png, while "back" gives arg "" and value
        // null. Both splits use limit 2, so any further ':' or '=' stays in the value.
        String[] kv = step.split(":", 2);
        String arg = kv.length > 1 ? kv[1] : "", name = arg.split("=", 2)[0];
        String value = arg.contains("=") ? arg.substring(arg.indexOf('=') + 1) : null;
        Activity a = current();
        // Read before the action runs, so a dialog opened by this step is not the one a dialog or
        // back step acts on.
        Dialog d = dialog();
        // Only view and restart may run with no activity, because they launch one.
        check(a != null || kv[0].equals("view") || kv[0].equals("restart"), step + ": the app is closed");
        switch (kv[0]) {
        case "click": view(name).performClick(); break;
        case "type": // clears the field, then types: the cursor ends after the text, as after typing
            view(name).requestFocus();
            ((TextView) view(name)).setText("");
            ((TextView) view(name)).append(value);
            break;
        case "ime":
            TextView field = (TextView) view(name);
            // IME_MASK_ACTION keeps the action from imeOptions and drops the flag bits, so the
            // field gets the action its keyboard key would send, such as IME_ACTION_DONE.
            field.onEditorAction(field.getImeOptions() & EditorInfo.IME_MASK_ACTION);
            break;
        // clickMenuItem returns false when no menu item handled the click, and that fails the
        // step.
        case "menu": check(shadowOf(a).clickMenuItem(id(name)), step + ": not handled"); break;
        case "item": // a list, or the drop-down of suggestions under a text field
            // An AutoCompleteTextView's rows are in its drop-down, the latest popup, so the
            // drop-down is shown first and its content view is used as the list.
            if (view(name) instanceof AutoCompleteTextView) ((AutoCompleteTextView) view(name)).showDropDown();
            item(view(name) instanceof AdapterView ? (AdapterView<?>) view(name) : (AdapterView<?>) popup().getContentView(), value);
            break;
        case "dialog":
            // button1, button2 and button3 are the positive, negative and neutral buttons of an
            // AlertDialog; any other arg selects the neutral one.
            View b = d == null ? null : d.findViewById(arg.equals("positive") ? android.R.id.button1
                    : arg.equals("negative") ? android.R.id.button2 : android.R.id.button3);
            // The step fails unless the button exists, is shown, and performClick reports that a
            // listener ran.
            check(b != null && b.isShown() && b.performClick(), step + ": no such dialog button");
            break;
        // A showing dialog takes the back key before the activity does.
        case "back": if (d != null) d.onBackPressed(); else a.onBackPressed(); break;
        case "result": result(name, value); break;
        case "rate": rate((RatingBar) view(name), Float.parseFloat(value)); break;
        case "link": // the page's own link handler, else the WebView loads the link itself
            WebView w = (WebView) view(name);
            WebViewClient client = shadowOf(w).getWebViewClient();
            if (client == null || !client.shouldOverrideUrlLoading(w, value)) w.loadUrl(value);
            break;
        case "page": ((ViewPager) view(name)).setCurrentItem(Integer.parseInt(value), false); break; // where a swipe settles
        case "alarm": alarms(); break;
        case "broadcast": // from the system, to the receivers the manifest registers for it
            // Lists for the log the receivers the manifest declares; sendBroadcast also reaches
            // receivers registered in code.
            for (ResolveInfo r : mApp.getPackageManager().queryBroadcastReceivers(new Intent(arg), 0)) System.out.println("> broadcast to " + r.activityInfo.name);
            mApp.sendBroadcast(new Intent(arg));
            break;
        case "view": // from a file manager: the app went to the background first
            // The top activity is paused and stopped here, so launch is told that the one below is
            // already stopped.
            if (a != null) mStack.get(mStack.size() - 1).pause().stop();
            launch(viewIntent(arg), a != null);
            break;
        case "rotate": // the screen turns: the top activity is built anew from its saved state
            ActivityController<? extends Activity> top = mStack.get(mStack.size() - 1);
            top.recreate();
            // recreate replaces the controller's activity object, so a pending result must go to
            // the new instance.
            if (mPendingFrom == a) mPendingFrom = top.get();
            break;
        case "restart":
            while (!mStack.isEmpty()) finish(mStack.size() - 1, false);
            mPending = null;
            launch(mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()), false);
            break;
        default: throw new IllegalArgumentException("unknown step " + step);
        }
        // Every step waits for the app to settle, so the next step sees the result of this one.
        idle();
    }

    private static void check(boolean ok, String failure) {
        if (!ok) throw new IllegalStateException(failure);
    }

    private int id(String name) {
        // The app's ids come first, then Android's own (such as list for android.R.id.list);
        // getIdentifier gives 0 when neither has the name.
        int id = mApp.getResources().getIdentifier(name, "id", mApp.getPackageName());
        return id != 0 ? id : mApp.getResources().getIdentifier(name, "id", "android");
    }

    /** The view with that id name in the current activity's window, else in a showing dialog's; "parent/id" inside a parent. */
    public View view(String name) {
        // Only the last '/' splits the name, and only when the part after it is an id name.
        // Otherwise the whole name is searched, which lets a text containing '/' match.
        int slash = name.lastIndexOf('/');
        if (slash > 0 && id(name.substring(slash + 1)) != 0) {
            View v = view(name.substring(0, slash)).findViewById(id(name.substring(slash + 1)));
            if (v == null) throw new IllegalArgumentException("no view " + name);
            return v;
        }
        // A showing popup sits above every window, so it is searched first.
        View p = popup() != null ? popup().getContentView().findViewById(id(name)) : null; // on top
        if (p != null) return p;
        View v = current().getWindow().getDecorView().findViewById(id(name));
        if (v == null && dialog() != null) v = dialog().getWindow().getDecorView().findViewById(id(name));
        // Text matches come after every id lookup, in the dialog before the activity.
        if (v == null && dialog() != null) v = withText(dialog().getWindow().getDecorView(), name);
        if (v == null) v = withText(current().getWindow().getDecorView(), name);
        if (v == null) throw new IllegalArgumentException("no view " + name);
        return v;
    }

    /** A shown view with that text, for a view without an id (e.g. a button a dialog adds in code). */
    private static View withText(View v, String text) {
        // Depth-first in child order: the first shown TextView whose whole text equals the name
        // wins.
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) return v;
        // The instanceof test in the condition makes the loop run zero times for a view that is
        // not a group.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The latest dialog still showing, or null. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searched from the newest, so a dialog still showing on top wins over older ones behind
        // it.
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    /** The latest popup window if it is showing, or null. */
    public PopupWindow popup() {
        PopupWindow p = shadowOf(mApp).getLatestPopupWindow();
        // The latest popup counts only while it is showing; a dismissed one gives null.
        return p != null && p.isShowing() ? p : null;
    }

    /** Row n of a list, or g/c (child c of group g, expanded first) of an expandable list. */
    private void item(AdapterView<?> list, String row) {
        // The number before '/' is a row, or a group in an expandable list. For example, "2/1"
        // expands group 2 and targets its child 1.
        int pos = Integer.parseInt(row.split("/")[0]);
        if (list instanceof ExpandableListView) {
            ExpandableListView e = (ExpandableListView) list;
            if (row.contains("/") && !e.isGroupExpanded(pos)) e.expandGroup(pos);
            // getFlatListPosition turns the packed group or child position into the list's row
            // index, which counts the rows of expanded groups.
            pos = e.getFlatListPosition(row.contains("/")
                    ? ExpandableListView.getPackedPositionForChild(pos, Integer.parseInt(row.split("/")[1]))
                    : ExpandableListView.getPackedPositionForGroup(pos));
        }
        // setSelection brings the row into view, and 100 ms of looper time lets the list lay it
        // out.
        list.setSelection(pos);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // getChildAt counts only visible rows, hence pos minus the first visible position.
        list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, list.getItemIdAtPosition(pos));
    }

    /** Touches the bar, as a finger does (down and up), in the middle of the last step that the stars fill. */
    private void rate(RatingBar bar, float stars) {
        // steps is the rating in units of the bar's max. x is the middle of the last filled step
        // across the width inside the padding. For example, 5 stars, max 10, width 200, no padding
        // and a rating of 3 give steps 6 and x = 200 × 5.5 / 10 = 110.
        float steps = stars * bar.getMax() / bar.getNumStars();
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * (steps - 0.5f) / bar.getMax();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down, then up at the same point, halfway up the bar, with downTime 0 and no meta
            // state.
            bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, bar.getHeight() / 2f, 0));
        }
    }

    /** Time passes until the app's alarms are due: each fires through its PendingIntent. */
    private void alarms() {
        ShadowAlarmManager alarms = shadowOf(mApp.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm due : alarms.getScheduledAlarms()) {
            // RTC_WAKEUP and RTC (0 and 1) count in wall-clock time, and the elapsed types in time
            // since boot. wait is the time left until the trigger.
            long wait = due.getTriggerAtMs() - (due.getType() <= AlarmManager.RTC ? System.currentTimeMillis() : SystemClock.elapsedRealtime());
            // The looper's clock moves on by the wait first; an alarm that is already due fires at
            // once.
            if (wait > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(wait));
            System.out.println("> alarm fires: " + shadowOf(due.operation).getSavedIntent());
            alarms.fireAlarm(due);
        }
    }

    /** Answers the pending outside intent, as the camera or a picker would, with the file given. */
    private void result(String code, String file) throws Exception {
        check(mPending != null, "result: no outside intent pending");
        // inner is set when the request was wrapped, as a chooser carries the real intent in
        // EXTRA_INTENT; it is used only for the log.
        Intent asked = mPending.intent, inner = asked.getParcelableExtra(Intent.EXTRA_INTENT);
        Intent data = null;
        // A capture request gets no result data: the camera writes to the EXTRA_OUTPUT Uri, so the
        // file is copied there and replaces any earlier picture.
        if (file != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(asked.getAction())) {
            File out = new File(((Uri) asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
            out.getParentFile().mkdirs();
            Files.copy(new File(file).toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else if (file != null) {
            // Any other request, such as a picker, gets the file's Uri as its result data; with no
            // file, data stays null.
            data = new Intent().setData(Uri.fromFile(new File(file).getAbsoluteFile()));
        }
        System.out.println("  answering " + (inner != null ? inner : asked) + " with " + code + (data != null ? " " + data.getData() : ""));
        // Any code other than OK answers RESULT_CANCELED.
        shadowOf(mPendingFrom).receiveResult(asked, code.equals("OK") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        // Cleared, so the same outside intent cannot be answered twice.
        mPending = null;
    }

    /** A file manager's VIEW intent on the file: its Uri and a type guessed from its extension. */
    private Intent viewIntent(String file) {
        // The text after the last dot, in lower case; a name without a dot uses the whole name,
        // because lastIndexOf gives -1. csv gives text/csv, wsctry gives the backup type, and
        // anything else gives no type, so the Uri alone decides the match.
        String ext = file.substring(file.lastIndexOf('.') + 1).toLowerCase();
        String type = ext.equals("csv") ? "text/csv" : ext.equals("wsctry") ? BackupActivity.WS_BACKUP_MIME_TYPE : null;
        return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(file).getAbsoluteFile()), type);
    }

    /** Starts the app's activity for the intent on top of the stack, as the launcher or a file manager would. */
    private void launch(Intent intent, boolean belowStopped) throws Exception {
        // Request code -1: no activity waits for a result.
        push(intent, -1, resolve(intent), belowStopped);
    }

    private ActivityInfo resolve(Intent intent) {
        ResolveInfo r = mApp.getPackageManager().resolveActivity(intent, 0);
        // Only this package's activities count. Null, for an intent matched elsewhere or nowhere,
        // is what follow() treats as an outside intent.
        return r != null && r.activityInfo.packageName.equals(mApp.getPackageName()) ? r.activityInfo : null;
    }

    /** Starts the activity on top; the one below is paused, then stopped (unless it is stopped already). */
    private void push(Intent intent, int requestCode, ActivityInfo info, boolean belowStopped) throws Exception {
        if (info == null) throw new IllegalStateException("no activity of the app handles " + intent);
        System.out.println("> starting " + info.name + " for " + intent);
        // With belowStopped the caller has already stopped the top activity, so it is left alone.
        // Otherwise it is paused before the new activity is set up and stopped afterwards, the
        // order Android follows.
        Activity below = belowStopped ? null : current();
        if (below != null) mStack.get(mStack.size() - 1).pause();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent);
        if (requestCode >= 0) { // started for a result: Android tells it who asked
            // Set before setup, so getCallingActivity already answers in onCreate; current() is
            // still the activity that asked.
            shadowOf(c.get()).setCallingActivity(current().getComponentName());
            shadowOf(c.get()).setCallingPackage(current().getPackageName());
        }
        // setup() takes the new activity through create, start, postCreate and resume.
        mStack.add(c.setup());
        mStarts.add(new IntentForResult(intent, requestCode, null));
        if (below != null) mStack.get(mStack.size() - 2).stop();
        // Kept from the first activity pushed and reused after that one finishes.
        if (mRecords == null) mRecords = shadowOf(current());
    }

    /** Ends the activity at stack index i; the one below the top gets its result if it asked for one. */
    private void finish(int i, boolean deliver) {
        ActivityController<? extends Activity> c = mStack.remove(i);
        IntentForResult started = mStarts.remove(i);
        // After the removal, i equals the size exactly when the entry was on top.
        boolean top = i == mStack.size();
        Intent result = shadowOf(c.get()).getResultIntent();
        System.out.println("> finished " + c.get().getClass().getName() + (started.requestCode < 0 ? ""
                : " with result " + shadowOf(c.get()).getResultCode() + (result != null ? " " + describe(result) : "")));
        // Only the top activity is resumed, so only it needs pausing; the ones below are already
        // stopped.
        if (top) c.pause();
        if (top && deliver && !mStack.isEmpty()) {
            ActivityController<? extends Activity> below = mStack.get(i - 1);
            // The activity below comes back in the order Android uses: restart, then the result if
            // it asked for one, then resume.
            below.restart();
            if (started.requestCode >= 0) {
                shadowOf(below.get()).receiveResult(started.intent, shadowOf(c.get()).getResultCode(), result);
            }
            below.resume();
        }
        (top ? c.stop() : c).destroy();
    }

    /** Follows the app: the activities it started and finished, and the services it started. */
    private boolean follow() throws Exception {
        boolean changed = false;
        // Each pass takes one recorded start, and the application's record of the same start is
        // taken along with it. Nothing is read before the first push sets mRecords.
        for (IntentForResult s; mRecords != null && (s = mRecords.getNextStartedActivityForResult()) != null; changed = true) {
            shadowOf(mApp).getNextStartedActivity();
            ActivityInfo info = resolve(s.intent);
            if (info == null) {
                System.out.println("> outside intent: " + describe(s.intent));
                mOutside = s.intent;
                // The current activity becomes the one to answer only when a result is awaited;
                // otherwise the intent is only logged and kept in mOutside.
                if (s.requestCode >= 0) {
                    mPending = s;
                    mPendingFrom = current();
                }
                continue;
            }
            int at = mStack.size() - 1;
            while (at >= 0 && !mStack.get(at).get().getClass().getName().equals(info.name)) at--;
            boolean singleTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP || (s.intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
            // An existing activity is reused under FLAG_ACTIVITY_CLEAR_TOP, or when it is already
            // on top and single-top. For example, with stack A, B, C, a CLEAR_TOP start of B
            // finishes C; a single-top B then gets onNewIntent, while any other B is finished too
            // and a new B is pushed.
            if (at >= 0 && ((s.intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || at == mStack.size() - 1 && singleTop)) {
                boolean cleared = mStack.size() > at + 1;
                while (mStack.size() > at + 1) finish(mStack.size() - 1, false);
                if (singleTop) {
                    System.out.println("> new intent for " + info.name);
                    mStack.get(at).newIntent(s.intent);
                    // After the clearing the reused activity is still stopped beneath the finished
                    // ones, so it must come back to the front.
                    if (cleared) mStack.get(at).restart().resume(); // back in front
                    continue;
                }
                finish(at, false);
            }
            push(s.intent, s.requestCode, info, false);
        }
        // Walks from the top down, so removing index i leaves the lower indices valid; each finish
        // delivers results to the activity below.
        for (int i = mStack.size() - 1; i >= 0; i--) {
            if (mStack.get(i).get().isFinishing()) {
                finish(i, true);
                changed = true;
            }
        }
        for (Intent s; (s = shadowOf(mApp).getNextStartedService()) != null; changed = true) {
            Class<? extends Service> cls = Class.forName(s.getComponent().getClassName()).asSubclass(Service.class);
            System.out.println("> started service " + cls.getName() + (IntentService.class.isAssignableFrom(cls) ? ": onHandleIntent run by the host" : ""));
            // An IntentService runs handleIntent on the test thread and is destroyed at once. Any
            // other service gets create and one onStartCommand with flags 0 and start id 1, and
            // stays alive.
            if (IntentService.class.isAssignableFrom(cls)) {
                Robolectric.buildIntentService(cls.asSubclass(IntentService.class), s).create().handleIntent().destroy();
            } else {
                Robolectric.buildService(cls, s).create().startCommand(0, 1);
            }
        }
        // true makes idle() reset its count of quiet passes.
        return changed;
    }

    private static String describe(Intent i) {
        // One line for the log: action, data, type, then each extra as key=value.
        StringBuilder b = new StringBuilder("action=" + i.getAction() + " data=" + i.getData() + " type=" + i.getType());
        if (i.getExtras() != null) {
            for (String k : i.getExtras().keySet()) b.append(' ').append(k).append('=').append(i.getExtras().get(k));
        }
        return b.toString();
    }

    /** Waits until the app is still: main looper idle, its background threads done, nothing to follow (at most 10 s). */
    public void idle() throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        // Still means three quiet passes in a row. After 10 s of wall time it returns anyway,
        // without failing.
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the app's clock moves on too
            boolean focus = dialog() == null; // the front window has the focus unless a dialog shows over it
            // A dialog over the activity takes its window focus, and the focus is given back when
            // the dialog closes.
            if (current() != null && current().hasWindowFocus() != focus) mStack.get(mStack.size() - 1).windowFocusChanged(focus);
            // follow() always runs first; the pools and the looper are checked only when it
            // changed nothing.
            boolean busy = follow() || busy(mPool) || busy(mLoaderPool) || !shadowOf(Looper.getMainLooper()).isIdle();
            quiet = busy ? 0 : quiet + 1;
            // A busy pass sleeps 50 ms and a quiet one 10 ms, giving the pool threads time to run.
            Thread.sleep(busy ? 50 : 10);
        }
    }

    private static boolean busy(ThreadPoolExecutor e) {
        // True while any submitted task, queued or running, has not completed.
        return e.getCompletedTaskCount() < e.getTaskCount();
    }

    /** Prints the screen (activity title, visible views, a showing dialog, the latest toast) and writes PNGs. */
    public void report(String name) throws Exception {
        // -Dapp.out picks the folder, target/app by default.
        File out = new File(System.getProperty("app.out", "target/app"));
        Activity a = current();
        if (a == null) {
            System.out.println("--- " + name + ": no activity (the app is closed)");
            return;
        }
        System.out.println("--- " + name + ": " + a.getClass().getName() + " title='" + a.getTitle() + "'");
        dump(a.getWindow().getDecorView(), "  ");
        save(a.getWindow().getDecorView(), new File(out, name + "-activity.png"));
        if (dialog() != null) {
            System.out.println("  dialog showing:");
            dump(dialog().getWindow().getDecorView(), "    ");
            save(dialog().getWindow().getDecorView(), new File(out, name + "-dialog.png"));
        }
        if (popup() != null) {
            System.out.println("  popup showing:");
            dump(popup().getContentView(), "    ");
        }
        // A toast is printed only if one appeared since the last report; the count is then
        // remembered for the next report.
        if (ShadowToast.shownToastCount() > mToasts) System.out.println("  toast: \"" + ShadowToast.getTextOfLatestToast() + "\"");
        mToasts = ShadowToast.shownToastCount();
        if (mPending != null) System.out.println("  pending outside intent: " + describe(mPending.intent));
    }

    private static void dump(View v, String indent) {
        // Invisible and gone views are skipped together with all their children.
        if (v.getVisibility() != View.VISIBLE) return;
        StringBuilder b = new StringBuilder(indent + v.getClass().getSimpleName());
        try {
            if (v.getId() > 0) b.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
        } catch (RuntimeException e) {
            // an id without a resource name
        }
        if (v instanceof TextView) b.append(" \"").append(((TextView) v).getText()).append('"');
        if (v instanceof CompoundButton) b.append(((CompoundButton) v).isChecked() ? " [checked]" : " [unchecked]");
        if (v instanceof ImageView) b.append(((ImageView) v).getDrawable() != null ? " (has drawable)" : " (no drawable)");
        if (v instanceof AdapterView) b.append(" rows=").append(((AdapterView<?>) v).getCount());
        if (v instanceof RatingBar) b.append(" stars=").append(((RatingBar) v).getRating());
        if (v instanceof ViewPager) b.append(" showing page ").append(((ViewPager) v).getCurrentItem());
        // Only a WebView whose last load was HTML with a base URL shows a page here.
        ShadowWebView.LoadDataWithBaseURL page = v instanceof WebView ? shadowOf((WebView) v).getLastLoadDataWithBaseURL() : null;
        if (page != null) {
            // The HTML becomes text: script and style blocks are removed, links turn into "text
            // [href]", other tags become spaces, two entities are decoded and whitespace is
            // collapsed. For example, "<a href=x>Go</a>" becomes "Go [x]".
            b.append(" page: ").append(page.data
                    .replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", "")
                    .replaceAll("(?is)<a [^>]*href=[\"']?([^\"'\\s>]*)[^>]*>(.*?)</a>", "$2 [$1]")
                    .replaceAll("<[^>]*>", " ").replace("&nbsp;", " ").replace("&amp;", "&")
                    .replaceAll("\\s+", " ").trim());
        }
        System.out.println(b);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }

    private static void save(View view, File file) throws Exception {
        // A view that has not been laid out has no size and cannot be drawn into a bitmap, so
        // nothing is saved.
        if (view.getWidth() == 0 || view.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Creates the output folder on first use.
        file.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("  screenshot: " + file.getPath());
    }

    /** Android's media store, the part the app reaches: a scanned file keeps its file Uri (so a camera writes there). */
    public static class MediaStandIn extends ContentProvider {
        /**
         * For any method, answers with a file Uri of the path given in arg, under EXTRA_STREAM.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle b = new Bundle();
            b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return b;
        }
        @Override public boolean onCreate() { return true; }
        /**
         * Queries return no cursor and writes change nothing; only call() gives an answer.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
