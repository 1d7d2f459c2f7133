/*
 * Drives the app under Robolectric with its own stack of activity controllers, recording the
 * request code each activity was launched with. When activities come and go, the one below is
 * paused and stopped, or restarted and resumed. Time passes only in settle, waitFor and
 * leaveAndReturn, which sleep in 10 ms steps and advance the main looper by the same amount, so
 * delayed posts and background HTTP replies arrive in order. Each step also launches the in-app
 * activities the top one started, destroys finished ones and hands their results to the activity
 * below.
 */
package cn.norlelia.wz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ApiServer;

/**
 * Runs the app under Robolectric against an in-process ApiServer, as a user would: taps views, lets
 * the main looper's clock run with real time, launches what the app starts and hands results back.
 */
class Driver {

    final ApiServer server = new ApiServer();
    /**
     * These lists run in parallel: requestCodes[i] belongs to stack[i], and -1 means the activity
     * was launched without asking for a result.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();

    Driver() throws Exception {
        // Points every HttpRequest at the local ApiServer, using the port that start returns. As a
        // system property it stays set for the rest of the JVM.
        System.setProperty("api.base", "http://127.0.0.1:" + server.start(0));
    }

    Activity launch(Intent intent) throws Exception {
        return launch(intent, -1);
    }

    private Activity launch(Intent intent, int requestCode) throws Exception {
        if (!stack.isEmpty()) {
            // Only the top controller is paused and stopped, as on a device where a single
            // activity is in front.
            stack.get(stack.size() - 1).pause().stop();
        }
        // The intent must name a component, because the activity class is loaded by that name.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        stack.add(Robolectric.buildActivity(cls, intent).setup());
        requestCodes.add(requestCode);
        // Gives onLoad's requests 300 ms to answer before the caller inspects the screen.
        settle(300);
        return top();
    }

    Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    Dialog dialog() {
        // The newest dialog that is still showing is returned, since dialogs shown later lie on
        // top.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /**
     * "name" is the view with that id, "name:N" the view tagged N inside it; the top dialog first.
     */
    View find(String name) {
        // For example, tx_jinbi_list:2 finds tx_jinbi_list and then its child tagged with Integer
        // 2. The app's ids are tried before the platform's, so button1 and button2 reach the
        // AlertDialog buttons.
        String[] parts = name.split(":");
        int id = top().getResources().getIdentifier(parts[0], "id", top().getPackageName());
        if (id == 0) {
            id = top().getResources().getIdentifier(parts[0], "id", "android");
        }
        Dialog dialog = dialog();
        View view = dialog == null ? null : dialog.getWindow().getDecorView().findViewById(id);
        if (view == null) {
            view = top().getWindow().getDecorView().findViewById(id);
        }
        // Tags are compared as Integer, so a view tagged with a string needs findViewWithTag
        // called directly, and a missing base view throws here.
        return parts.length > 1 ? view.findViewWithTag(Integer.valueOf(parts[1])) : view;
    }

    void tap(String name) throws Exception {
        View view = find(name);
        if (view == null) {
            throw new IllegalArgumentException("no view " + name);
        }
        // performClick runs the listener at once; settle then lets the work that follows run.
        view.performClick();
        settle(300);
    }

    /**
     * The user leaves the top activity for another app and comes back after the given time.
     */
    void leaveAndReturn(Duration away) throws Exception {
        // The looper clock jumps by away in one go, so handlers due within that time run while the
        // activity is stopped.
        stack.get(stack.size() - 1).pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(away);
        stack.get(stack.size() - 1).restart().start().resume();
        settle(300);
    }

    void close() {
        // Only the top activity is paused and stopped; the whole stack is then destroyed from top
        // to bottom.
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        while (!stack.isEmpty()) {
            stack.remove(stack.size() - 1).destroy();
        }
    }

    void pressBack() throws Exception {
        top().onBackPressed();
        settle(300);
    }

    /**
     * Lets millis of real time pass, the main looper's clock with it.
     */
    void settle(long millis) throws Exception {
        // Real time bounds the loop. Each step moves the looper 10 ms, so looper time roughly
        // tracks the real time spent.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    void waitFor(BooleanSupplier condition) throws Exception {
        // After 15 s of real time it fails, reporting the screen texts and the latest toast to
        // show where the flow stopped.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; screen: " + texts() + " toast: " + ShadowToast.getTextOfLatestToast());
            }
            step();
        }
    }

    void waitForText(String text) throws Exception {
        waitFor(() -> texts().contains(text));
    }

    private void step() throws Exception {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        // Intents without a component, or for another package such as a settings screen, are only
        // printed and never launched.
        ShadowActivity.IntentForResult started = shadowOf(top()).getNextStartedActivityForResult();
        if (started != null) {
            if (started.intent.getComponent() != null && top().getPackageName().equals(started.intent.getComponent().getPackageName())) {
                launch(started.intent, started.requestCode);
            } else {
                System.out.println("started outside the app: " + started.intent);
            }
        }
        // Finished activities below the top are dropped first, starting just under the top. Their
        // request codes go with them, and no result is delivered.
        for (int i = stack.size() - 2; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                stack.remove(i).destroy();
                requestCodes.remove(i);
            }
        }
        // Each finishing top is then torn down, the activity below is restarted, given the result
        // if it asked for one, and resumed last, which is the order onActivityResult expects. The
        // loop repeats so a chain of finishing screens unwinds in one step, but it never pops the
        // last entry.
        while (stack.size() > 1 && top().isFinishing()) {
            Activity finished = top();
            stack.remove(stack.size() - 1).pause().stop().destroy();
            int requestCode = requestCodes.remove(requestCodes.size() - 1);
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            below.restart().start();
            if (requestCode >= 0) {
                shadowOf(below.get()).callOnActivityResult(requestCode, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
            }
            below.resume();
        }
    }

    /**
     * The visible texts of the top activity and the top dialog.
     */
    String texts() {
        StringBuilder sb = new StringBuilder();
        collect(top().getWindow().getDecorView(), sb);
        Dialog dialog = dialog();
        if (dialog != null) {
            sb.append("\n[dialog] ");
            collect(dialog.getWindow().getDecorView(), sb);
        }
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        // Hidden subtrees are skipped, so GONE blocks add no text. Texts are joined with " | ",
        // which the tests match, for example a label followed by its value.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    static Intent launcher() {
        // Returns the app's own launcher intent, taken from its package manager entry.
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }
}
