package com.norbera.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The host's part of running the app under Robolectric, as Android would: it starts activities
 * that the app asks for, lets the app's timers and background work run, hands results back when an
 * activity finishes, prints what each screen shows, writes a PNG of it, and replays a user's
 * touches. No app logic lives here.
 */
public class Host {
    private final Application app;
    private final Deque<Screen> stack = new ArrayDeque<>();
    private final File shots;
    private int shotCount;
    private String lastToast;
    // the last request that left the app (a picture chooser, the camera), for "pick:"
    private Intent asked;
    private int askedCode;
    private Activity asker;

    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final int requestCode;
        final Activity source;

        Screen(ActivityController<? extends Activity> controller, int requestCode, Activity source) {
            this.controller = controller;
            this.requestCode = requestCode;
            this.source = source;
        }
    }

    public Host(File shots) {
        this.app = RuntimeEnvironment.getApplication();
        this.shots = shots;
        if (shots != null) {
            shots.mkdirs();
        }
        // LocalActivityManager (the tabs) needs the system context that a device has.
        ReflectionHelpers.setField(ActivityThread.currentActivityThread(), "mSystemContext",
                ((ContextWrapper) app).getBaseContext());
    }

    /** The intent Android's launcher sends: the manifest's MAIN/LAUNCHER activity. */
    public Intent launcherIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        return resolve(intent);
    }

    /** Starts an activity as Android would for this intent, then lets the app run. */
    public Activity start(Intent intent) {
        startScreen(intent, -1);
        run(500);
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().controller.get();
    }

    /** Lets fake time pass in steps, with real time for background threads, following the app. */
    public void run(long millis) {
        for (long t = 0; t < millis; t += 100) {
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            try {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            } catch (RuntimeException e) {
                report(e);
            }
            follow();
        }
    }

    private void follow() {
        finishTabScreens();
        ShadowActivity.IntentForResult next;
        // the started-activity lists are the app's, whichever activity is asked
        while (!stack.isEmpty() && (next = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            shadowOf(app).getNextStartedActivity();
            startScreen(next.intent, next.requestCode);
        }
        while (!stack.isEmpty() && top().isFinishing()) {
            Screen done = stack.pop();
            Activity activity = done.controller.get();
            ShadowActivity shadow = shadowOf(activity);
            System.out.println("<- " + activity.getClass().getSimpleName() + " finished, result "
                    + shadow.getResultCode());
            try {
                done.controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                report(e);
            }
            if (!stack.isEmpty()) {
                Screen below = stack.peek();
                try {
                    if (done.requestCode >= 0 && done.source != null) {
                        shadowOf(done.source).callOnActivityResult(done.requestCode,
                                shadow.getResultCode(), shadow.getResultIntent());
                    }
                    below.controller.restart().resume();
                } catch (RuntimeException e) {
                    report(e);
                }
            }
        }
    }

    /**
     * Robolectric runs the activities of a LocalActivityManager (the main screen's tabs) without
     * their parent; on a device a tab activity's finish() finishes the tab screen.
     */
    private void finishTabScreens() {
        for (Screen screen : stack) {
            Activity parent = screen.controller.get();
            for (Activity child : children(parent)) {
                if (child.isFinishing() && !parent.isFinishing()) {
                    parent.finishFromChild(child);
                }
            }
        }
    }

    /** The activity that has the screen's input: the current tab's activity, or the screen. */
    private static Activity current(Activity screen) {
        for (Activity child : children(screen)) {
            if (child.getWindow().getDecorView().isShown()) {
                return child;
            }
        }
        return screen;
    }

    /** The activities that a screen's LocalActivityManager (its tabs) holds. */
    private static List<Activity> children(Activity parent) {
        List<Activity> children = new ArrayList<>();
        for (Class<?> c = parent.getClass(); c != Activity.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getType() == LocalActivityManager.class) {
                    LocalActivityManager manager = ReflectionHelpers.getField(parent, field.getName());
                    if (manager != null) {
                        for (Object record : (List<?>) ReflectionHelpers.getField(manager, "mActivityArray")) {
                            Activity child = ReflectionHelpers.getField(record, "activity");
                            if (child != null) {
                                children.add(child);
                            }
                        }
                    }
                }
            }
        }
        return children;
    }

    private Intent resolve(Intent intent) {
        if (intent.getComponent() != null) {
            return intent;
        }
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
            return null;
        }
        return new Intent(intent).setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
    }

    @SuppressWarnings("unchecked")
    private void startScreen(Intent requested, int requestCode) {
        Intent intent = resolve(requested);
        if (intent == null) {
            Intent inner = requested.getParcelableExtra(Intent.EXTRA_INTENT);
            asked = inner != null ? inner : requested;
            askedCode = requestCode;
            asker = top() != null ? current(top()) : null;
            System.out.println("-> outside the app: " + describe(asked));
            return;
        }
        String name = intent.getComponent().getClassName();
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || singleTask(intent)) {
                Screen existing = null;
                for (Screen s : stack) {
                    if (s.controller.get().getClass() == type) {
                        existing = s;
                    }
                }
                if (existing != null) {
                    while (stack.peek() != existing) {
                        Screen above = stack.pop();
                        above.controller.pause().stop().destroy();
                    }
                    System.out.println("-> " + type.getSimpleName() + " (new intent) " + describe(intent));
                    existing.controller.newIntent(intent).resume();
                    return;
                }
            }
            System.out.println("-> " + type.getSimpleName() + " " + describe(intent));
            Activity source = top() != null ? current(top()) : null;
            if (!stack.isEmpty()) {
                stack.peek().controller.pause().stop();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            stack.push(new Screen(controller, requestCode, source));
            controller.setup();
        } catch (ClassNotFoundException e) {
            System.out.println("-> " + name + ": no such class");
        } catch (RuntimeException e) {
            report(e);
        }
    }

    private boolean singleTask(Intent intent) {
        try {
            ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
            return info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder();
        if (intent.getAction() != null) {
            text.append(intent.getAction()).append(' ');
        }
        if (intent.getData() != null) {
            text.append(intent.getData()).append(' ');
        }
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                text.append(key).append('=').append(intent.getExtras().get(key)).append(' ');
            }
        }
        return text.toString().trim();
    }

    private static void report(Throwable e) {
        System.out.println("!! " + e);
        for (StackTraceElement frame : e.getStackTrace()) {
            if (frame.getClassName().startsWith("com.norbera")) {
                System.out.println("!!   at " + frame);
            }
        }
        if (e.getCause() != null && e.getCause() != e) {
            report(e.getCause());
        }
    }

    // ----------------------------------------------------------------------------------------
    // What the screen shows

    /** The texts the top screen and its open dialogs show. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        Activity activity = top();
        if (activity != null) {
            collect(activity.getWindow().getDecorView(), texts);
            for (Dialog dialog : dialogs()) {
                texts.add("[dialog]");
                collect(dialog.getWindow().getDecorView(), texts);
            }
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            texts.add("[toast] " + toast);
            lastToast = toast;
        }
        return texts;
    }

    /** Prints the top screen's name and texts, and writes a PNG of it and of its open dialogs. */
    public void show() {
        Activity activity = top();
        if (activity == null) {
            System.out.println("== no screen");
            return;
        }
        String name = activity.getClass().getSimpleName();
        System.out.println("== " + name + (activity.getTitle() != null ? ": " + activity.getTitle() : ""));
        for (String text : texts()) {
            System.out.println("   " + text);
        }
        png(activity.getWindow().getDecorView(), name);
        for (Dialog dialog : dialogs()) {
            png(dialog.getWindow().getDecorView(), name + "-dialog");
        }
    }

    private static List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                shown.add(dialog);
            }
        }
        return shown;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            ShadowWebView web = shadowOf((WebView) view);
            String html = web.getLastLoadData() != null ? web.getLastLoadData().data
                    : web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL().data : null;
            texts.add("[web] " + (web.getLastLoadedUrl() != null ? web.getLastLoadedUrl() : ""));
            if (html != null) {
                String plain = html.replaceAll("(?s)<(script|style)[^>]*>.*?</\\1>", " ")
                        .replaceAll("<[^>]+>", " ").replaceAll("&nbsp;", " ").replaceAll("\\s+", " ").trim();
                texts.add("[web] " + (plain.length() > 600 ? plain.substring(0, 600) + "..." : plain));
            }
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (view instanceof EditText) {
                CharSequence hint = ((EditText) view).getHint();
                texts.add("[field " + (hint != null ? hint : "") + "] " + text);
            } else if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    private void png(View root, String name) {
        if (shots == null || root.getWidth() <= 0 || root.getHeight() <= 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        root.draw(new Canvas(bitmap));
        File file = new File(shots, String.format("%02d-%s.png", ++shotCount, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            System.out.println("   (" + file.getPath() + ")");
        } catch (Exception e) {
            report(e);
        }
    }

    // ----------------------------------------------------------------------------------------
    // A user's touches

    /**
     * One touch: "tap:&lt;text&gt;", "type:&lt;text&gt;" or "type:&lt;hint&gt;=&lt;text&gt;", "back",
     * "wait:&lt;ms&gt;", "link:&lt;url&gt;" (a link tapped in the web page), "web:&lt;json&gt;" (the
     * action a web page's form sends to the app), "tapat:&lt;x&gt;,&lt;y&gt;" and "pick:[&lt;file&gt;]".
     */
    public void touch(String touch) {
        System.out.println(">> " + touch);
        int colon = touch.indexOf(':');
        String verb = colon < 0 ? touch : touch.substring(0, colon);
        String arg = colon < 0 ? "" : touch.substring(colon + 1);
        try {
            switch (verb) {
                case "tap":
                    tap(arg);
                    break;
                case "type":
                    type(arg);
                    break;
                case "back":
                    back();
                    break;
                case "tapat":
                    tapAt(arg);
                    break;
                case "pick":
                    pick(arg);
                    break;
                case "wait":
                    run(Long.parseLong(arg));
                    return;
                case "link":
                    WebView page = find(WebView.class);
                    shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, arg);
                    break;
                case "web":
                    WebView view = find(WebView.class);
                    Constructor<JsPromptResult> c = JsPromptResult.class.getDeclaredConstructor(
                            Class.forName("android.webkit.JsResult$ResultReceiver"));
                    c.setAccessible(true);
                    shadowOf(view).getWebChromeClient().onJsPrompt(view, shadowOf(view).getLastLoadedUrl(),
                            "epsubmit", arg, c.newInstance(new Object[] {null}));
                    break;
                default:
                    System.out.println("!! unknown touch " + touch);
            }
        } catch (Exception e) {
            report(e);
        }
        run(1500);
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : dialogs()) {
            roots.add(0, dialog.getWindow().getDecorView());
        }
        if (top() != null) {
            roots.add(top().getWindow().getDecorView());
        }
        return roots;
    }

    private <T extends View> T find(Class<T> type) {
        for (View root : roots()) {
            T found = find(root, type);
            if (found != null) {
                return found;
            }
        }
        throw new IllegalStateException("no " + type.getSimpleName() + " on the screen");
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View withText(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (view instanceof EditText && shown.length() == 0) {
            shown = ((EditText) view).getHint();
        }
        if (shown != null && shown.toString().trim().equalsIgnoreCase(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void tap(String text) {
        for (View root : roots()) {
            View view = withText(root, text);
            if (view == null) {
                continue;
            }
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                ViewParent parent = v.getParent();
                if (parent instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) parent;
                    int position = list.getPositionForView(v);
                    list.performItemClick(v, position, list.getItemIdAtPosition(position));
                    return;
                }
                if (v.isClickable() || v.hasOnClickListeners()) {
                    v.performClick();
                    return;
                }
            }
            view.performClick();
            return;
        }
        System.out.println("!! nothing shows \"" + text + "\"");
    }

    /** Taps the innermost clickable view at x,y (pixels of the screen's PNG). */
    private void tapAt(String arg) {
        String[] xy = arg.split(",");
        View hit = at(roots().get(0), Integer.parseInt(xy[0].trim()), Integer.parseInt(xy[1].trim()));
        if (hit != null) {
            hit.performClick();
        } else {
            System.out.println("!! nothing to tap at " + arg);
        }
    }

    private static View at(View view, int x, int y) {
        int[] pos = new int[2];
        view.getLocationInWindow(pos);
        if (!view.isShown() || x < pos[0] || y < pos[1] || x >= pos[0] + view.getWidth() || y >= pos[1] + view.getHeight()) {
            return null;
        }
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = at(((ViewGroup) view).getChildAt(i), x, y);
                if (found != null) {
                    return found;
                }
            }
        }
        return view.hasOnClickListeners() ? view : null;
    }

    /**
     * Answers the last request that left the app, as the picture chooser or the camera would:
     * "pick:&lt;picture file&gt;" hands that picture over, "pick:" cancels.
     */
    private void pick(String path) throws Exception {
        Intent data = null;
        int result = Activity.RESULT_CANCELED;
        if (!path.isEmpty()) {
            result = Activity.RESULT_OK;
            Uri output = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            if (output != null) {
                Files.copy(new File(path).toPath(), new File(output.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                Uri uri = Uri.parse("content://com.norbera.host.pictures/" + new File(path).getName());
                shadowOf(app.getContentResolver()).registerInputStream(uri, new FileInputStream(path));
                shadowOf(app.getContentResolver()).setCursor(uri, new BaseCursor() {
                    @Override
                    public boolean moveToFirst() {
                        return true;
                    }

                    @Override
                    public void close() {
                    }
                });
                data = new Intent().setData(uri);
            }
        }
        shadowOf(asker).callOnActivityResult(askedCode, result, data);
    }

    private void type(String arg) {
        int equals = arg.indexOf('=');
        String hint = equals < 0 ? null : arg.substring(0, equals);
        String text = equals < 0 ? arg : arg.substring(equals + 1);
        for (View root : roots()) {
            List<EditText> fields = new ArrayList<>();
            fields(root, fields);
            for (EditText field : fields) {
                if (hint == null ? field.getText().length() == 0
                        : field.getHint() != null && field.getHint().toString().equalsIgnoreCase(hint)) {
                    field.requestFocus();
                    field.setText(text);
                    return;
                }
            }
        }
        System.out.println("!! no field " + (hint != null ? hint : "that is empty"));
    }

    private static void fields(View view, List<EditText> out) {
        if (view instanceof EditText && view.isShown()) {
            out.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                fields(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private void back() {
        List<Dialog> open = dialogs();
        if (!open.isEmpty()) {
            open.get(open.size() - 1).onBackPressed();
            return;
        }
        Activity activity = top();
        // the tab screen's current activity gets the key first, as the window hands it on
        Activity target = current(activity);
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        target.dispatchKeyEvent(down);
        // a dialog shown on the key's press takes the focus, and so its release
        List<Dialog> shown = dialogs();
        if (shown.isEmpty()) {
            target.dispatchKeyEvent(up);
        } else {
            shown.get(shown.size() - 1).dispatchKeyEvent(up);
        }
    }

    public Context context() {
        return app;
    }
}
