// Start command of the README, not a test (its name keeps it out of a plain `mvn test`):
//   mvn -q test -Dtest=AppRunner [-Dtaps="text or view id,allow,>,back,wechat,..."] [-Dfiles=/tmp/a.txt,...]
// Runs the manifest's launcher activity under Robolectric on the test host (DeviceApplication:
// shared storage mounted, bound services created as the system creates them) against the
// stand-in server, doing the host's part only: the files of -Dfiles are on the device (in
// Download/), WeChat is installed, each activity the app asks for is started on a back stack (a
// finished one returns to the one below, with its result), each service it starts runs, each
// visible SurfaceView gets its surface, permission prompts go to the user and, as the web engine,
// each page a WebView asks for is reported as loaded (it fetches none). The user's part is the
// taps given in -Dtaps, in order: a visible text or view id name is tapped, "allow"/"deny"
// answers a permission prompt, ">" swipes a pager to its next page and "<" to its previous,
// "back" presses the back key, "=text" types text into the edit field shown, "enter" presses the
// keyboard's action key, "wifi" connects the device to Wi-Fi, "wechat" has WeChat answer the app's
// last request (sign-in confirmed, payment unpaid), "drag:a:b" long-presses view a and drags it
// onto view b (a text or view id name each). It then
// prints the activity shown, its visible texts and the last toast.
package com.dradabex.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bravizo.lib.application.DeviceApplication;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The qualifiers give the device a 411 by 891 dp screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AppRunner {
    /**
     * The main loop recognises a permission prompt among the started activities by this action.
     */
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";

    /** The back stack, top first, and the request that started each activity. */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * Keyed by activity so that closeFinished can find the request code and intent to answer once
     * that activity finishes.
     */
    private final Map<Activity, IntentForResult> requests = new HashMap<>();
    /**
     * Keyed by class name, so a repeated start reuses the same controller and a stop destroys it.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The last URL reported for each WebView, so each URL is reported once and not again on every
     * settle round.
     */
    private final Map<WebView, String> loadedPages = new HashMap<>();
    /**
     * SurfaceViews whose callbacks have been told of a created surface and not yet of its
     * destruction.
     */
    private final Set<SurfaceView> surfaces = new HashSet<>();
    /**
     * The last intent sent to WeChat's package, cleared once answered.
     */
    private Intent weChatRequest;

    @Test
    public void run() throws Exception {
        DeviceApplication.startServer();
        DeviceApplication.installWeChat();
        Application app = RuntimeEnvironment.getApplication();
        // Each file is copied into Download/ under its own name, replacing an earlier copy; blank
        // entries are skipped.
        for (String path : System.getProperty("files", "").split(",")) {
            if (path.trim().length() == 0) continue;
            File to = new File(Environment.getExternalStorageDirectory(), "Download/" + new File(path.trim()).getName());
            to.getParentFile().mkdirs();
            Files.copy(new File(path.trim()).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Deque<String> taps = new ArrayDeque<>();
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (tap.trim().length() > 0) taps.add(tap.trim());
        }
        // The launch request uses request code -1, so no result is delivered when it finishes.
        open(new IntentForResult(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1, null));
        // Each round settles the app, then handles one event in this priority: a started activity,
        // a started service, a stopped service, a finished activity, and only then the next tap.
        // So taps are spent only when the app has nothing else pending. The loop ends when the
        // taps run out, a tap finds nothing, or a prompt gets no answer.
        while (true) {
            settle();
            IntentForResult next = shadowOf(current()).getNextStartedActivityForResult();
            // The service queues are polled only when no activity was started, so an item is never
            // taken off its queue and then left unhandled.
            Intent service = next != null ? null : shadowOf(app).getNextStartedService();
            Intent stopped = next != null || service != null ? null : shadowOf(app).getNextStoppedService();
            if (next != null && REQUEST_PERMISSIONS.equals(next.intent.getAction())) {
                String[] names = next.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
                System.out.println("Permission prompt: " + Arrays.toString(names));
                String answer = taps.peek();
                // If the next tap is neither allow nor deny, the run stops with the prompt still
                // shown.
                if (!"allow".equals(answer) && !"deny".equals(answer)) break;
                taps.poll();
                answerPermissions(next.intent, names, "allow".equals(answer));
            } else if (next != null) {
                open(next);
            } else if (service != null) {
                startService(service);
            } else if (stopped != null && services.containsKey(stopped.getComponent().getClassName())) {
                services.remove(stopped.getComponent().getClassName()).destroy();
            } else if (closeFinished()) {
                // Skips the tap so the restored activity can settle and its next start or finish
                // is handled first.
                continue;
            } else if (taps.isEmpty() || !tap(taps.poll())) {
                break;
            }
        }
        print();
    }

    private Activity current() {
        // The stack's head is the top activity.
        return stack.peek().get();
    }

    /**
     * Lets the main thread and the app's background work run until things are quiet; each new
     * visible SurfaceView gets its surface and, as the web engine, each page asked of a WebView
     * is reported as loaded.
     */
    private void settle() throws InterruptedException {
        // 30 rounds of 50 ms idle time on the main looper plus 20 ms of real sleep, giving
        // background threads time to post work back.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
            for (View root : windows()) {
                WebView web = find(root, WebView.class, null);
                String url = web == null ? null : shadowOf(web).getLastLoadedUrl();
                // javascript: URLs are script calls, not page loads, and a URL equal to the last
                // one reported for that WebView is not reported twice.
                if (url != null && !url.startsWith("javascript:") && !url.equals(loadedPages.get(web))) {
                    loadedPages.put(web, url);
                    // onPageStarted comes first and onPageFinished follows, as a real load would
                    // report them.
                    web.getWebViewClient().onPageStarted(web, url, null);
                    web.getWebViewClient().onPageFinished(web, url);
                }
                surfaces(root, true);
            }
        }
    }

    /** Each SurfaceView shown gets its surface; one hidden, or of an activity that stops, loses it. */
    private void surfaces(View view, boolean visible) {
        // visible carries the state down from the caller, so passing false takes the surfaces of a
        // whole tree away whatever each view reports.
        boolean shown = visible && view.isShown();
        // Callbacks fire only when the state changes, so later settle rounds leave a created
        // surface alone.
        if (view instanceof SurfaceView && shown != surfaces.contains(view)) {
            SurfaceView surface = (SurfaceView) view;
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
            // Iterates over a copy so that a callback that adds or removes callbacks does not
            // disturb the loop.
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                if (shown) {
                    callback.surfaceCreated(holder);
                    // surfaceChanged follows at once with the view's current size, so drawing code
                    // gets dimensions right after creation.
                    callback.surfaceChanged(holder, PixelFormat.RGBX_8888, surface.getWidth(), surface.getHeight());
                } else {
                    callback.surfaceDestroyed(holder);
                }
            }
            if (shown) surfaces.add(surface); else surfaces.remove(surface);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            surfaces(((ViewGroup) view).getChildAt(i), visible);
        }
    }

    @SuppressWarnings("unchecked")
    private void open(IntentForResult request) throws Exception {
        Intent intent = request.intent;
        Context app = RuntimeEnvironment.getApplication();
        // Implicit intents and those for other packages are only logged. One for WeChat is kept
        // for a later wechat tap.
        if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
            System.out.println("Asked the host to open: " + intent);
            if (intent.getComponent() != null && "com.tencent.mm".equals(intent.getComponent().getPackageName())) {
                weChatRequest = intent;
            }
            return;
        }
        String name = intent.getComponent().getClassName();
        // With CLEAR_TOP and an instance of that class on the stack, everything above it is
        // destroyed and the intent goes to it. Without a match, a new instance is started as
        // usual.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (ActivityController<? extends Activity> below : stack) {
                if (!below.get().getClass().getName().equals(name)) continue;
                while (stack.peek() != below) {
                    stack.pop().pause().stop().destroy();
                }
                below.newIntent(intent);
                return;
            }
        }
        if (!stack.isEmpty()) {
            // The covered activity loses its surfaces before it is paused and stopped.
            surfaces(current().getWindow().getDecorView(), false);
            stack.peek().pause().stop();
        }
        // setup drives the new activity through creation to resumed and visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent).setup();
        requests.put(controller.get(), request);
        stack.push(controller);
    }

    /** Destroys finished activities; the one then on top comes back with the result asked of the one above it. */
    private boolean closeFinished() {
        // Closes at most one activity per call, the first one finishing from the top. The last
        // activity is never removed, so current() always has one.
        for (ActivityController<? extends Activity> controller : stack) {
            Activity finished = controller.get();
            if (!finished.isFinishing() || stack.size() == 1) continue;
            // Only a finishing top activity hands a result to the one below and brings it back;
            // one finishing lower down is just removed.
            boolean top = stack.peek() == controller;
            stack.remove(controller);
            if (top) {
                // The activity below is restarted, gets the result, and then resumes, so the
                // result arrives before onResume.
                stack.peek().restart();
                IntentForResult request = requests.get(finished);
                // Request code -1 (the launch or a plain start) delivers no result.
                if (request.requestCode >= 0) {
                    shadowOf(current()).receiveResult(request.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
                }
                stack.peek().resume();
            }
            // Returning after one closure lets the loop settle before looking for the next.
            controller.pause().stop().destroy();
            return true;
        }
        return false;
    }

    private void startService(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = services.get(name);
        if (service == null) {
            // Created once per class; each later start only delivers another start command.
            service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            services.put(name, service);
        }
        // Every start is delivered with flags 0 and start id 1.
        service.withIntent(intent).startCommand(0, 1);
    }

    private void answerPermissions(Intent request, String[] names, boolean allow) {
        // the prompt pauses the activity, which resumes once it is answered
        stack.peek().pause();
        // Every permission in the prompt gets the same answer.
        int[] results = new int[names.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Permissions are granted only on allow, so the app's later permission checks match the
        // answer.
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(current()).receiveResult(request, Activity.RESULT_OK, data);
        stack.peek().resume();
    }

    /** WeChat answers its last request: the user confirms a sign-in; a payment ends unpaid. */
    private boolean answerWeChat() {
        if (weChatRequest == null) return false;
        Bundle request = weChatRequest.getExtras();
        BaseResp resp;
        String entry;
        // A sign-in request is told apart by its scope key; any other request is answered as a
        // payment.
        if (request.containsKey("_wxapi_sendauth_req_scope")) {
            SendAuth.Resp auth = new SendAuth.Resp();
            auth.code = "wx-user";
            // The state is echoed from the request, so a state comparison in the app matches.
            auth.state = request.getString("_wxapi_sendauth_req_state");
            resp = auth;
            entry = ".wxapi.WXEntryActivity";
        } else {
            PayResp pay = new PayResp();
            // ERR_COMM reports the payment as failed, so it ends unpaid.
            pay.errCode = BaseResp.ErrCode.ERR_COMM;
            pay.extData = request.getString("_wxapi_payreq_extdata");
            resp = pay;
            entry = ".wxapi.WXPayEntryActivity";
        }
        // The transaction is echoed for both answer types.
        resp.transaction = request.getString("_wxapi_basereq_transaction");
        // Cleared, so a second wechat tap returns false and ends the run.
        weChatRequest = null;
        // The answer is delivered to the app's entry activity, named by the package name plus the
        // suffix.
        DeviceApplication.answerFromWeChat(resp, RuntimeEnvironment.getApplication().getPackageName() + entry);
        return true;
    }

    private boolean tap(String tap) {
        if ("wechat".equals(tap)) return answerWeChat();
        // The search starts at index 5 to skip the colon of "drag:". For example,
        // "drag:cover:shelf" gives onto=10, a="cover" and b="shelf".
        int onto = tap.indexOf(':', 5);
        if (tap.startsWith("drag:") && onto > 0) return drag(tap.substring(5, onto), tap.substring(onto + 1));
        if ("wifi".equals(tap)) {
            ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
            NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
            shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
            shadowOf(connectivity).setActiveNetworkInfo(wifi);
            return true;
        }
        List<View> roots = windows();
        if ("back".equals(tap)) {
            // The back key goes to the topmost window, for example a dialog over the activity.
            View top = roots.get(roots.size() - 1);
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            return true;
        }
        if (tap.startsWith("=") || "enter".equals(tap)) {
            EditText edit = null;
            // Text goes to the first EditText found, searching from the top window down.
            for (int i = roots.size() - 1; i >= 0 && edit == null; i--) {
                edit = find(roots.get(i), EditText.class, null);
            }
            if (edit == null) {
                System.out.println("Nothing to type in");
                return false;
            } else if ("enter".equals(tap)) {
                // The action passed is the one in the field's imeOptions, masked to the action
                // bits.
                edit.onEditorAction(edit.getImeOptions() & EditorInfo.IME_MASK_ACTION);
            } else {
                edit.setText(tap.substring(1));
            }
            return true;
        }
        // Windows are searched from the top, so a dialog's view is found before one on the screen
        // behind it.
        for (int i = roots.size() - 1; i >= 0; i--) {
            if (">".equals(tap) || "<".equals(tap)) {
                ViewPager pager = find(roots.get(i), ViewPager.class, null);
                if (pager != null) {
                    // false switches pages without a smooth scroll.
                    pager.setCurrentItem(pager.getCurrentItem() + (">".equals(tap) ? 1 : -1), false);
                    return true;
                }
                continue;
            }
            View view = find(roots.get(i), View.class, tap);
            if (view == null) continue;
            View clickable = view;
            // Climbs to the nearest clickable ancestor, the way a tap on a plain child lands on
            // its clickable parent.
            while (!clickable.isClickable() && clickable.getParent() instanceof View) {
                clickable = (View) clickable.getParent();
            }
            if (clickable.isClickable()) {
                clickable.performClick();
            } else {
                // a view that takes touches only is touched at its centre
                int[] at = new int[2];
                view.getLocationInWindow(at);
                // The centre is the view's location in its window plus half its width and height.
                float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
                long now = SystemClock.uptimeMillis();
                roots.get(i).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                // The up event comes 100 ms after the down, and both go to the window root so the
                // normal touch routing reaches the view.
                roots.get(i).dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
            }
            return true;
        }
        System.out.println("Nothing to tap for \"" + tap + "\"");
        return false;
    }

    /** A long press on view a, held while it is moved onto view b (a little past its centre), let go there. */
    private boolean drag(String a, String b) {
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            // Both views must be in the same window.
            View from = find(roots.get(i), View.class, a), to = find(roots.get(i), View.class, b);
            if (from == null || to == null) continue;
            int[] at = new int[2], onto = new int[2];
            from.getLocationInWindow(at);
            to.getLocationInWindow(onto);
            float x = at[0] + from.getWidth() / 2f, y = at[1] + from.getHeight() / 2f;
            // The end point is 1.25 times the offset between the two views' corners from the
            // start. For example, a at (0,0) and b at (0,200), both 100 by 100: the drag goes from
            // (50,50) to (50,300), 50 past b's centre.
            DeviceApplication.drag(roots.get(i), x, y, x + (onto[0] - at[0]) * 1.25f, y + (onto[1] - at[1]) * 1.25f);
            return true;
        }
        System.out.println("Nothing to drag for \"" + a + "\" onto \"" + b + "\"");
        return false;
    }

    /** The first view on screen of the given type, whose text or id name matches when one is given. */
    private <T extends View> T find(View view, Class<T> type, String match) {
        // Hidden or off-screen views and their subtrees are skipped. WebViews are exempt from the
        // visible-rect check.
        if (!view.isShown() || !(view instanceof WebView || view.getGlobalVisibleRect(new android.graphics.Rect()))) return null;
        // A match is the view's id entry name or a TextView's full text. The search is
        // depth-first, and the first match in child order wins.
        if (type.isInstance(view) && (match == null || match.equals(idName(view))
                || view instanceof TextView && match.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, match);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String idName(View view) {
        try {
            // Views without an id, or whose id has no resource entry, have no name.
            return view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return null;
        }
    }

    /** The windows of the activity shown, bottom first: its own, then its dialogs and popups. */
    @SuppressWarnings("unchecked")
    private List<View> windows() {
        List<View> roots = new ArrayList<>();
        try {
            // Reads the private mViews list of WindowManagerGlobal by reflection, which holds the
            // root view of every window in the process.
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            // Iterates over a copy of the list.
            for (View root : new ArrayList<>((List<View>) views.get(instance))) {
                Context context = root.getContext();
                // Unwraps ContextWrappers to reach the activity that a dialog's or popup's context
                // wraps.
                while (!(context instanceof Activity) && context instanceof ContextWrapper) {
                    context = ((ContextWrapper) context).getBaseContext();
                }
                // The activity's decor view goes first. Other shown windows of the current
                // activity follow in list order, and windows of other activities are left out.
                if (root == current().getWindow().getDecorView()) {
                    roots.add(0, root);
                } else if (context == current() && root.isShown()) {
                    roots.add(root);
                }
            }
        } catch (ReflectiveOperationException e) {
            // A reflective failure becomes unchecked and ends the run.
            throw new IllegalStateException(e);
        }
        return roots;
    }

    private void print() {
        System.out.println("Activity shown: " + current().getClass().getName());
        for (View root : windows()) {
            List<String> texts = new ArrayList<>();
            collectTexts(root, texts);
            System.out.println((root == current().getWindow().getDecorView() ? "  screen: " : "  over it: ") + texts);
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("  last toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void collectTexts(View view, List<String> texts) {
        // The same visibility rule as find, but without the WebView exemption.
        if (!view.isShown() || !view.getGlobalVisibleRect(new android.graphics.Rect())) return;
        // Empty texts are left out of the printed list.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
