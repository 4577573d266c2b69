// Start command of the README, not a test (its name keeps it out of a plain `mvn test`):
//   mvn -q test -Dtest=AppRunner [-Dtaps="text or view id,allow,>,..."]
// Runs the manifest's launcher activity under Robolectric against the stand-in server, doing the
// host's part only: it starts each activity the app asks for, puts permission prompts to the
// user and, as the web engine, reports each page a WebView asks for as loaded (it fetches none).
// Bound services are not created (Robolectric hands over no binder). The user's part is the taps given in -Dtaps, in order: a visible text or view id name is
// tapped, "allow"/"deny" answers a permission prompt, ">" swipes a pager to its next page. It
// then prints the activity shown and its visible texts.
package com.dradabex.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dradabex.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AppRunner {
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";

    private ActivityController<? extends Activity> current;
    private final Map<WebView, String> loadedPages = new HashMap<>();

    @Test
    public void run() throws Exception {
        StandInServer server = StandInServer.start(0);
        System.setProperty("daoke.server", server.getBaseUrl());
        try {
            Application app = RuntimeEnvironment.getApplication();
            Deque<String> taps = new ArrayDeque<>();
            for (String tap : System.getProperty("taps", "").split(",")) {
                if (tap.trim().length() > 0) taps.add(tap.trim());
            }
            open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            while (true) {
                settle();
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null && REQUEST_PERMISSIONS.equals(next.getAction())) {
                    String[] names = next.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
                    System.out.println("Permission prompt: " + Arrays.toString(names));
                    String answer = taps.peek();
                    if (!"allow".equals(answer) && !"deny".equals(answer)) break;
                    taps.poll();
                    answerPermissions(next, names, "allow".equals(answer));
                } else if (next != null) {
                    open(next);
                } else if (taps.isEmpty()) {
                    break;
                } else if (!tap(taps.poll())) {
                    break;
                }
            }
            print();
        } finally {
            System.clearProperty("daoke.server");
            server.stop();
        }
    }

    /**
     * Lets the main thread and the app's background work run until things are quiet; as the web
     * engine, it reports each page asked of a WebView as loaded.
     */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
            for (View root : windows()) {
                WebView web = find(root, WebView.class, null);
                String url = web == null ? null : shadowOf(web).getLastLoadedUrl();
                if (url != null && !url.startsWith("javascript:") && !url.equals(loadedPages.get(web))) {
                    loadedPages.put(web, url);
                    web.getWebViewClient().onPageStarted(web, url, null);
                    web.getWebViewClient().onPageFinished(web, url);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
            System.out.println("Asked the host to open: " + intent);
            return;
        }
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (current != null) {
            boolean finishing = current.get().isFinishing();
            current.pause().stop();
            if (finishing) current.destroy();
        }
        current = Robolectric.buildActivity(cls, intent).setup();
    }

    private void answerPermissions(Intent request, String[] names, boolean allow) {
        int[] results = new int[names.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(current.get()).receiveResult(request, Activity.RESULT_OK, data);
    }

    private boolean tap(String tap) {
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            if (">".equals(tap)) {
                ViewPager pager = find(roots.get(i), ViewPager.class, null);
                if (pager != null) {
                    pager.setCurrentItem(pager.getCurrentItem() + 1, false);
                    return true;
                }
                continue;
            }
            View view = find(roots.get(i), View.class, tap);
            if (view != null) {
                while (!view.isClickable() && view.getParent() instanceof View) {
                    view = (View) view.getParent();
                }
                view.performClick();
                return true;
            }
        }
        System.out.println("Nothing to tap for \"" + tap + "\"");
        return false;
    }

    /** The first view on screen of the given type, whose text or id name matches when one is given. */
    private <T extends View> T find(View view, Class<T> type, String match) {
        if (!view.isShown() || !(view instanceof WebView || view.getGlobalVisibleRect(new android.graphics.Rect()))) return null;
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
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            for (View root : new ArrayList<>((List<View>) views.get(instance))) {
                Context context = root.getContext();
                while (!(context instanceof Activity) && context instanceof ContextWrapper) {
                    context = ((ContextWrapper) context).getBaseContext();
                }
                if (root == current.get().getWindow().getDecorView()) {
                    roots.add(0, root);
                } else if (context == current.get() && root.isShown()) {
                    roots.add(root);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return roots;
    }

    private void print() {
        System.out.println("Activity shown: " + current.get().getClass().getName());
        for (View root : windows()) {
            List<String> texts = new ArrayList<>();
            collectTexts(root, texts);
            System.out.println((root == current.get().getWindow().getDecorView() ? "  screen: " : "  over it: ") + texts);
        }
    }

    private void collectTexts(View view, List<String> texts) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new android.graphics.Rect())) return;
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
