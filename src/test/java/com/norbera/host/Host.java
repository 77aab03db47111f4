package com.norbera.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.client.android.camera.CameraManager;
import com.norbera.common.App;
import com.norbera.common.Utils.FilesUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
    private EditText typed;
    /** The load each web view last finished, so each new load finishes once. */
    private final Map<WebView, Object> pagesLoaded = new WeakHashMap<>();
    /** The intents that the app sent to other apps (a browser, the share sheet...), in order. */
    public final List<Intent> outside = new ArrayList<>();
    // the request code and asker of the last intent sent outside (a picture chooser, the camera), for "pick:"
    private int askedCode;
    private Activity asker;

    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final int requestCode;
        final Activity source;
        /** Paused and stopped under another screen (a device pauses a screen once). */
        boolean stopped;

        Screen(ActivityController<? extends Activity> controller, int requestCode, Activity source) {
            this.controller = controller;
            this.requestCode = requestCode;
            this.source = source;
        }

        void close() {
            (stopped ? controller : controller.pause().stop()).destroy();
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
        // a phone has a camera (the camera stand-in of stubs/ shows what it sees)
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // the device's browser, which custom tabs open in
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = "com.android.chrome";
        shadowOf(app.getPackageManager()).installPackage(chrome);
    }

    /**
     * Gives the event a second defines file (e.g. src/test/resources/defines/login_required.xml):
     * its Define entries replace or join those of the bundled event's defines_0.xml, as a
     * downloaded event package's defines would. Call before start.
     */
    public void defines(File file) throws Exception {
        App.getManifest(); // the first start's copy of the bundled event
        File target = new File(FilesUtil.getDir(), "defines_0.xml");
        String text = new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8);
        Matcher define = Pattern.compile("<Define name=\"([^\"]+)\"[^>]*/>")
                .matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        while (define.find()) {
            String old = "<Define name=\"" + define.group(1) + "\"[^>]*/>";
            String line = Matcher.quoteReplacement(define.group());
            Matcher m = Pattern.compile(old).matcher(text);
            text = m.find() ? m.replaceFirst(line) : text.replace("</Defines>", define.group() + "\n</Defines>");
        }
        Files.write(target.toPath(), text.getBytes(StandardCharsets.UTF_8));
        App.resetData();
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
            if (!stack.isEmpty()) {
                frame(top().getWindow().getDecorView());
            }
            if (!stack.isEmpty()) {
                finishPageLoads(top().getWindow().getDecorView());
            }
            follow();
        }
    }

    /** What a device's next frame does for views that move on their own (a closing drawer, a fling). */
    private static void frame(View view) {
        view.computeScroll();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                frame(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** A device's web view tells its client when the page it was handed has loaded. */
    private void finishPageLoads(View view) {
        if (view instanceof WebView) {
            WebView web = (WebView) view;
            ShadowWebView shadow = shadowOf(web);
            Object load = shadow.getLastLoadDataWithBaseURL() != null ? shadow.getLastLoadDataWithBaseURL()
                    : shadow.getLastLoadData() != null ? shadow.getLastLoadData() : shadow.getLastLoadedUrl();
            if (load != null && pagesLoaded.get(web) != load && shadow.getWebViewClient() != null) {
                pagesLoaded.put(web, load);
                shadow.getWebViewClient().onPageFinished(web, shadow.getLastLoadedUrl());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                finishPageLoads(((ViewGroup) view).getChildAt(i));
            }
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
                done.close();
            } catch (RuntimeException e) {
                report(e);
            }
            if (!stack.isEmpty()) {
                Screen below = stack.peek();
                // a screen that had finished below the top one is closed without showing again
                boolean finished = below.controller.get().isFinishing();
                try {
                    if (done.requestCode >= 0 && done.source != null) {
                        shadowOf(done.source).callOnActivityResult(done.requestCode,
                                shadow.getResultCode(), shadow.getResultIntent());
                    }
                    if (!finished) {
                        below.controller.restart().resume();
                        below.stopped = false;
                    }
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
                // and its getParent() is the tab screen
                shadowOf(child).setParent(parent);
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
            outside.add(inner != null ? inner : requested);
            askedCode = requestCode;
            asker = top() != null ? current(top()) : null;
            System.out.println("-> outside the app: " + describe(inner != null ? inner : requested));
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
                        above.close();
                    }
                    if (singleTask(intent) || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                        System.out.println("-> " + type.getSimpleName() + " (new intent) " + describe(intent));
                        existing.controller.newIntent(intent).resume();
                        existing.stopped = false;
                        return;
                    }
                    // a standard activity cleared to the top is finished and started again
                    stack.pop().close();
                }
            }
            System.out.println("-> " + type.getSimpleName() + " " + describe(intent));
            Activity source = top() != null ? current(top()) : null;
            if (!stack.isEmpty()) {
                stack.peek().controller.pause().stop();
                stack.peek().stopped = true;
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            stack.push(new Screen(controller, requestCode, source));
            controller.setup();
            createSurfaces(controller.get().getWindow().getDecorView());
        } catch (ClassNotFoundException e) {
            System.out.println("-> " + name + ": no such class");
        } catch (RuntimeException e) {
            report(e);
        }
    }

    /** The surfaces of a new screen's surface views are created, as a device's window does. */
    private static void createSurfaces(View view) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                createSurfaces(((ViewGroup) view).getChildAt(i));
            }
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

    /** The HTML that the web view on the screen shows last (with its scripts), or "". */
    public String page() {
        ShadowWebView web = shadowOf(find(WebView.class));
        return web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL().data : "";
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
        for (Notification n : notifications()) {
            System.out.println("   [notification] " + n.extras.get(Notification.EXTRA_TITLE) + ": " + n.extras.get(Notification.EXTRA_TEXT));
        }
        png(activity.getWindow().getDecorView(), name);
        for (Dialog dialog : dialogs()) {
            png(dialog.getWindow().getDecorView(), name + "-dialog");
        }
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && !shown.contains(dialog)) {
                shown.add(dialog);
            }
        }
        return shown;
    }

    /** A script that sets a page element: $('#id')... */
    private static final Pattern PAGE_ELEMENT = Pattern.compile("^\\$\\('#([\\w-]+)'\\)(?s)(.*)");

    /** The text of an HTML fragment, without its tags, scripts and styles. */
    private static String plain(String html) {
        return html.replaceAll("(?s)<(script|style)[^>]*>.*?</\\1>", " ")
                .replaceAll("<[^>]+>", " ").replaceAll("&nbsp;", " ").replaceAll("\\s+", " ").trim();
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
            if (ShadowScriptWebView.posted((WebView) view) != null) {
                texts.add("[web] post " + ShadowScriptWebView.posted((WebView) view));
            }
            // the latest script per page element ($('#ID')...: its text) or per other function called
            Map<String, String> latest = new LinkedHashMap<>();
            for (String script : ShadowScriptWebView.scripts((WebView) view)) {
                Matcher element = PAGE_ELEMENT.matcher(script);
                boolean isElement = element.matches();
                String key = isElement ? "#" + element.group(1) : script.replaceAll("(?s)\\(.*", "");
                latest.remove(key);
                latest.put(key, isElement ? key + ": " + plain(element.group(2).replace("\\'", "'"))
                        .replaceAll("^\\.html\\('\\s*|\\s*'\\);?$", "") : script);
            }
            for (String script : latest.values()) {
                texts.add("[js] " + (script.length() > 300 ? script.substring(0, 300) + "..." : script));
            }
            if (html != null) {
                String plain = plain(html);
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
     * "picker:&lt;yyyy-mm-dd|hh:mm&gt;" (the open date or time picker),
     * "wait:&lt;ms&gt;", "link:&lt;url&gt;" (a link tapped in the web page), "web:&lt;json&gt;" (the
     * action a web page's form sends to the app), "open:&lt;url&gt;" (a link that Android hands
     * the app from outside, e.g. a sign-in page's return to norbera&lt;confid&gt;://...),
     * "camera:&lt;image file&gt;" (what the camera sees from then on), "location:&lt;lat&gt;,&lt;lng&gt;[,&lt;accuracy m&gt;]"
     * (the device's position), "broadcast:&lt;action&gt;"
     * (a broadcast another app or service sends), "enter" (the keyboard's action key on the field
     * typed into last), "scroll" (the screen's list, down by two thirds), "tapat:&lt;x&gt;,&lt;y&gt;",
     * "pick:[&lt;file&gt;]" and "notification[:swipe]". A tap's text may also be an image button's
     * name (its tag).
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
                case "enter":
                    // the keyboard's action key (search, done...) on the field typed into last
                    typed.onEditorAction(typed.getImeOptions() & EditorInfo.IME_MASK_ACTION);
                    break;
                case "scroll":
                    AbsListView list = find(AbsListView.class);
                    list.scrollListBy(list.getHeight() * 2 / 3);
                    break;
                case "picker":
                    picker(arg);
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
                case "open":
                    startScreen(new Intent(Intent.ACTION_VIEW, Uri.parse(arg)), -1);
                    break;
                case "notification": // the last one posted: tapped, or swiped away ("notification:swipe")
                    Notification n = notifications().get(notifications().size() - 1);
                    (arg.equals("swipe") ? n.deleteIntent : n.contentIntent).send();
                    break;
                case "camera":
                    System.setProperty(CameraManager.IMAGE_PROPERTY, arg);
                    break;
                case "location": // the device's GPS fix, with the location permission granted in the settings
                    String[] at = arg.split(",");
                    Location fix = new Location(LocationManager.GPS_PROVIDER);
                    fix.setLatitude(Double.parseDouble(at[0]));
                    fix.setLongitude(Double.parseDouble(at[1]));
                    fix.setAccuracy(at.length > 2 ? Float.parseFloat(at[2]) : 20);
                    fix.setTime(System.currentTimeMillis());
                    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                            .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
                    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION);
                    break;
                case "broadcast":
                    app.sendBroadcast(new Intent(arg));
                    break;
                case "web":
                    WebView view = find(WebView.class);
                    Class<?> receiver = Class.forName("android.webkit.JsResult$ResultReceiver");
                    Constructor<JsPromptResult> c = JsPromptResult.class.getDeclaredConstructor(receiver);
                    c.setAccessible(true);
                    // the page's prompt returns when the app confirms it
                    Object done = Proxy.newProxyInstance(receiver.getClassLoader(), new Class<?>[] {receiver},
                            (proxy, method, args) -> null);
                    // with the page's address: a page handed over as data has its base URL's
                    ShadowWebView shown = shadowOf(view);
                    String url = shown.getLastLoadDataWithBaseURL() != null ? shown.getLastLoadDataWithBaseURL().baseUrl
                            : shown.getLastLoadedUrl();
                    shown.getWebChromeClient().onJsPrompt(view, url, "epsubmit", arg, c.newInstance(done));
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

    /** The first shown view of the type, in the open dialogs first, then on the screen. */
    public <T extends View> T find(Class<T> type) {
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
        if (shown == null && view.getTag() instanceof String) {
            // an image button without a description: its name
            shown = (String) view.getTag();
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
            // nothing clickable holds the text: a finger on its middle reaches what lies below it
            touchAt(view);
            return;
        }
        System.out.println("!! nothing shows \"" + text + "\"");
    }

    private static void touchAt(View view) {
        // scrolled into sight first, as a user would
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** Turns the open date or time picker to "yyyy-mm-dd" or "hh:mm" (its OK button is then tapped). */
    private void picker(String value) {
        String[] parts = value.split("[-:]");
        for (Dialog dialog : dialogs()) {
            if (dialog instanceof DatePickerDialog) {
                ((DatePickerDialog) dialog).updateDate(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1,
                        Integer.parseInt(parts[2]));
                return;
            } else if (dialog instanceof TimePickerDialog) {
                ((TimePickerDialog) dialog).updateTime(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
                return;
            }
        }
        System.out.println("!! no picker open");
    }

    /** A finger at x,y (pixels of the screen's PNG). */
    private void tapAt(String arg) {
        String[] xy = arg.split(",");
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0);
            roots().get(0).dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /**
     * Answers the last request that left the app, as the picture chooser or the camera would:
     * "pick:&lt;picture file&gt;" hands that picture over (one that is not there, gone from the chooser),
     * "pick:" cancels.
     */
    private void pick(String path) throws Exception {
        Intent data = null;
        int result = Activity.RESULT_CANCELED;
        if (!path.isEmpty()) {
            result = Activity.RESULT_OK;
            Uri output = outside.get(outside.size() - 1).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            if (output != null) {
                Files.copy(new File(path).toPath(), new File(output.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                Uri uri = Uri.parse("content://com.norbera.host.pictures/" + new File(path).getName());
                // a file that is not there is a picture the chooser no longer has: its cursor is empty
                final boolean exists = new File(path).exists();
                if (exists) {
                    shadowOf(app.getContentResolver()).registerInputStream(uri, new FileInputStream(path));
                }
                shadowOf(app.getContentResolver()).setCursor(uri, new BaseCursor() {
                    @Override
                    public boolean moveToFirst() {
                        return exists;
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
                    typed = field;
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
