// Stand-in for the Android host program: runs the app under Robolectric, driven by a steps file.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the stub server and the manifest's launcher activity, then does what each line of the
 * steps file (-Dsteps=path) says and prints the screen after it. Started activities are built
 * from their intents and kept on a back stack; all screens, requests and replies are the app's.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class AppHost {
    /** One activity on the back stack, with the request code it was started for. */
    static class Rec {
        ActivityController<? extends Activity> c;
        Activity a, caller;
        int requestCode;
        boolean resumed = true, stopped;
    }

    /** The file picker's side of a picked file: content://host.files/path gives its name, size and bytes. */
    public static class PickedFiles extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[] {new File(u.getPath()).getName(), new File(u.getPath()).length()});
            return c;
        }
        /**
         * The mode is ignored and the file always opens read-only. Android's own providers open a
         * file in the asked mode or refuse it.
         */
        public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(u.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Here no file has a MIME type, so code that asks for one gets null. A picker's provider
         * on Android reports the picked file's type.
         */
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private final List<Rec> stack = new ArrayList<>();
    private final Map<Integer, Activity> requests = new HashMap<>();
    private final AtomicInteger busy = new AtomicInteger();
    private final Map<WebView, List<Object>> pages = new WeakHashMap<>();
    private Activity last;
    private String outside;
    private int toasts;
    private Canvas frame;

    @Test
    public void run() throws Exception {
        ExecutorService pool = Executors.newCachedThreadPool();
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            busy.incrementAndGet();
            pool.execute(() -> { try { r.run(); } finally { busy.decrementAndGet(); } });
        });
        var server = stubserver.StubServer.start(0);
        System.setProperty("cytador.server", "http://127.0.0.1:" + server.port());
        try {
            Context app = RuntimeEnvironment.getApplication();
            Robolectric.setupContentProvider(PickedFiles.class, "host.files");
            // Android creates the manifest's content providers when it starts the app's process
            ProviderInfo[] providers = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
            for (ProviderInfo p : providers == null ? new ProviderInfo[0] : providers)
                Robolectric.buildContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class)).create(p);
            launch(launcher(), -1, null);
            settle();
            System.out.print("\n> start\n");
            print();
            for (String line : Files.readAllLines(Paths.get(System.getProperty("steps")))) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.print("\n> " + line + "\n");
                step(line);
                settle();
                print();
            }
        } finally {
            server.stop();
            pool.shutdownNow();
        }
    }

    private void step(String line) throws Exception {
        String[] w = line.split("\\s+", 3);
        String arg = line.substring(w[0].length()).trim();
        switch (w[0]) {
            case "tap": tap(arg.startsWith("\"") ? byText(unquote(arg), screen()) : byId(arg)); break;
            case "type": ((TextView) byId(w[1])).setText(w.length > 2 ? w[2] : ""); break;
            case "back":
                if (dialogs().isEmpty()) top().a.onBackPressed(); else dialog().onBackPressed();
                break;
            case "button": tap(byText(unquote(arg), dialog().getWindow().getDecorView())); break;
            case "date": {
                LocalDate d = LocalDate.parse(arg);
                DatePickerDialog p = (DatePickerDialog) dialog();
                p.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
                p.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                break;
            }
            case "time": {
                LocalTime t = LocalTime.parse(arg);
                TimePickerDialog p = (TimePickerDialog) dialog();
                p.updateTime(t.getHour(), t.getMinute());
                p.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                break;
            }
            case "link": link(arg); break;
            case "file": {
                int code = Integer.parseInt(w[1]);
                Activity a = Objects.requireNonNull(requests.remove(code), "no open request " + code);
                Uri uri = Uri.parse("content://host.files" + new File(w[2]).getAbsolutePath());
                shadowOf(a).callOnActivityResult(code, Activity.RESULT_OK, new Intent().setData(uri));
                break;
            }
            case "launch": // the app's icon: its task comes back to the front, or the launcher activity starts
                if (stack.isEmpty()) launch(launcher(), -1, null);
                else if (top().resumed) { top().c.pause().stop(); top().resumed = false; top().stopped = true; }
                break;
            case "open": launch(view(arg), -1, null); break;
            case "browse": browse(); break;
            case "push": { // a tapped notification starts the launcher activity with its data as extras
                Intent i = launcher();
                for (Matcher m = Pattern.compile("(\\w+)=(\"[^\"]*\"|\\S+)").matcher(arg); m.find(); ) i.putExtra(m.group(1), unquote(m.group(2)));
                launch(i, -1, null);
                break;
            }
            case "swipe": case "scroll": drag(arg); break;
            case "wait": waitForApp(); break;
            case "screenshot": screenshot(arg); break;
            default: throw new IllegalArgumentException("unknown step: " + line);
        }
    }

    // ---- the back stack: what Android does with started and finished activities

    /** Runs what is due on the main thread and draws running animations, then starts what the app started and drops what it finished. */
    private void settle() throws Exception {
        for (boolean changed = true; changed; ) {
            shadowOf(Looper.getMainLooper()).idle();
            frames();
            List<IntentForResult> started = new ArrayList<>();
            // Only start requests from the most recently launched activity are read. An activity
            // started from one lower in the stack does not open here, though Android would start
            // it.
            for (IntentForResult s; last != null && (s = shadowOf(last).getNextStartedActivityForResult()) != null; )
                started.add(0, s);
            // Activities started from the application context are thrown away unopened, where
            // Android would start them.
            while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
            Activity from = stack.isEmpty() ? null : top().a;
            for (IntentForResult s : started) launch(s.intent, s.requestCode, from);
            changed = !started.isEmpty();
            for (Rec r : new ArrayList<>(stack)) changed |= pagesLoaded(r.a.getWindow().getDecorView());
            for (Rec r : new ArrayList<>(stack)) {
                if (!r.a.isFinishing()) continue;
                changed = true;
                destroy(r);
                if (r.requestCode >= 0 && r.caller != null && !r.caller.isDestroyed())
                    shadowOf(r.caller).callOnActivityResult(r.requestCode, shadowOf(r.a).getResultCode(), shadowOf(r.a).getResultIntent());
            }
            if (!stack.isEmpty() && !top().resumed) {
                Rec t = top();
                if (t.stopped) t.c.restart();
                t.c.resume();
                t.resumed = true;
                t.stopped = false;
                changed = true;
            }
        }
    }

    /** Draws the windows every 16 ms while a view is dirty (an animation runs), as the screen would, for at most 1 s. */
    private void frames() {
        DisplayMetrics m = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        if (frame == null) frame = new Canvas(Bitmap.createBitmap(m.widthPixels, m.heightPixels, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            boolean dirty = false;
            for (Window w : windows()) {
                View v = w.getDecorView();
                if (!v.isDirty() && !v.isLayoutRequested()) continue;
                dirty = true;
                layout(w);
                v.draw(frame);
            }
            if (!dirty) return;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private void launch(Intent intent, int requestCode, Activity from) throws Exception {
        ComponentName cn = intent.getComponent() != null ? intent.getComponent() : ours(intent);
        // An intent that no activity of the app takes is only printed, and its request code is
        // kept for a later file step. Android would hand it to another app, or throw
        // ActivityNotFoundException when no app takes it.
        if (cn == null) {
            if (requestCode >= 0) requests.put(requestCode, from);
            if (intent.getData() != null && String.valueOf(intent.getScheme()).startsWith("http")) outside = intent.getDataString();
            System.out.println("  (outside the app: " + intent.toUri(0) + (requestCode >= 0 ? " for request " + requestCode : "") + ")");
            return;
        }
        intent = new Intent(intent).setComponent(cn);
        Class<? extends Activity> cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
        // Only the clear-task, clear-top and single-top flags are honoured. Other flags and the
        // manifest's launch modes are ignored, so any other start adds a new instance on top,
        // unlike Android.
        int f = intent.getFlags();
        if ((f & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (Rec r : new ArrayList<>(stack)) destroy(r);
        } else if ((f & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)) != 0) {
            int i = stack.size() - 1;
            if ((f & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) while (i >= 0 && stack.get(i).a.getClass() != cls) i--;
            if (i >= 0 && stack.get(i).a.getClass() == cls) {
                while (stack.size() > i + 1) destroy(top());
                Rec r = top();
                if ((f & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                    if (r.resumed) r.c.pause();
                    r.resumed = false;
                    r.c.newIntent(intent);
                    return;
                }
                destroy(r);
            }
        }
        Rec prev = stack.isEmpty() ? null : top();
        if (prev != null && prev.resumed) { prev.c.pause(); prev.resumed = false; }
        Rec r = new Rec();
        r.requestCode = requestCode;
        r.caller = from;
        r.c = Robolectric.buildActivity(cls, intent).setup();
        r.a = last = r.c.get();
        stack.add(r);
        if (prev != null && !prev.stopped) { prev.c.stop(); prev.stopped = true; }
    }

    private static Intent launcher() {
        Context app = RuntimeEnvironment.getApplication();
        return Objects.requireNonNull(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), "the manifest declares no launcher activity");
    }

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    /** An intent without a component goes to the app's activity whose manifest filter takes it, if any. */
    private static ComponentName ours(Intent intent) {
        Context app = RuntimeEnvironment.getApplication();
        if (intent.getPackage() != null && !intent.getPackage().equals(app.getPackageName())) return null;
        ResolveInfo r = app.getPackageManager().resolveActivity(new Intent(intent).setPackage(app.getPackageName()), PackageManager.MATCH_DEFAULT_ONLY);
        return r == null ? null : new ComponentName(r.activityInfo.packageName, r.activityInfo.name);
    }

    /** The browser's part: loads the last page opened outside the app and follows its redirects to a link for the app. */
    private void browse() throws Exception {
        // Only Location headers are followed. Scripts and meta refreshes in a page never run here,
        // as they would in a real browser.
        String url = Objects.requireNonNull(outside, "no page was opened outside the app");
        while (url.startsWith("http")) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            System.out.println("  (browser: " + c.getResponseCode() + " " + url + ")");
            String to = c.getHeaderField("Location");
            if (to == null) return;
            url = URI.create(url).resolve(to).toString();
        }
        launch(view(url), -1, null);
    }

    /** Android calls the WebViewClient's onPageFinished once a page has loaded; here each load finishes at once. */
    private boolean pagesLoaded(View v) {
        boolean done = false;
        if (v instanceof WebView) {
            WebView web = (WebView) v;
            ShadowWebView s = shadowOf(web);
            List<Object> load = Arrays.asList(s.getLastLoadedUrl(), s.getLastLoadDataWithBaseURL(), s.getLastLoadData());
            if (!load.equals(pages.put(web, load)) && web.getUrl() != null && s.getWebViewClient() != null) {
                s.getWebViewClient().onPageFinished(web, web.getUrl());
                done = true;
            }
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) done |= pagesLoaded(((ViewGroup) v).getChildAt(i));
        return done;
    }

    private void destroy(Rec r) {
        for (Dialog d : ShadowDialog.getShownDialogs()) if (owner(d) == r.a && d.isShowing()) d.dismiss();
        if (r.resumed) r.c.pause();
        if (!r.stopped) r.c.stop();
        r.c.destroy();
        stack.remove(r);
    }

    private Rec top() {
        if (stack.isEmpty()) throw new IllegalStateException("the app has no screen open");
        return stack.get(stack.size() - 1);
    }

    /** Lets the app's background work answer and its timers (up to 10 s ahead) run, for at most 30 s. */
    private void waitForApp() throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 30_000, until = SystemClock.uptimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            settle();
            if (busy.get() > 0) { Thread.sleep(20); continue; }
            Duration next = main.getNextScheduledTaskTime();
            if (next.isZero() || next.toMillis() > until) return;
            main.runToNextTask();
        }
        System.out.println("  (the app is still busy after 30 s)");
    }

    // ---- the screen

    /** Showing dialogs and sheets of the foreground activity, topmost first. */
    private List<Dialog> dialogs() {
        List<Dialog> out = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && !stack.isEmpty() && owner(d) == top().a && !out.contains(d)) out.add(d);
        Collections.reverse(out);
        return out;
    }

    private Dialog dialog() {
        if (dialogs().isEmpty()) throw new IllegalStateException("no dialog is open");
        return dialogs().get(0);
    }

    private static Activity owner(Dialog d) {
        Context c = d.getContext();
        while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
        return c instanceof Activity ? (Activity) c : null;
    }

    private List<Window> windows() {
        List<Window> out = new ArrayList<>();
        if (stack.isEmpty()) return out;
        out.add(top().a.getWindow());
        for (Dialog d : dialogs()) out.add(1, d.getWindow());
        return out;
    }

    /** What the user can touch: the topmost dialog, else the activity. */
    private View screen() {
        List<Dialog> d = dialogs();
        return (d.isEmpty() ? top().a.getWindow() : d.get(0).getWindow()).getDecorView();
    }

    private static void layout(Window w) {
        View v = w.getDecorView();
        DisplayMetrics m = v.getResources().getDisplayMetrics();
        WindowManager.LayoutParams p = w.getAttributes();
        v.measure(spec(p.width, m.widthPixels), spec(p.height, m.heightPixels));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
    }

    private static int spec(int size, int max) {
        return View.MeasureSpec.makeMeasureSpec(size > 0 ? size : max,
                size == ViewGroup.LayoutParams.WRAP_CONTENT ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY);
    }

    /** name, or name#n for the n-th shown view with that id (in screen order, scrolled out of sight or not). */
    private View byId(String name) {
        Activity a = top().a;
        String[] p = name.split("#");
        int n = p.length > 1 ? Integer.parseInt(p[1]) : 1;
        int id = a.getResources().getIdentifier(p[0], "id", a.getPackageName());
        int i = id != 0 ? id : a.getResources().getIdentifier(p[0], "id", "android");
        List<View> l = all(screen(), x -> x.getId() == i, new ArrayList<>());
        if (l.size() < n) throw new IllegalArgumentException("no view " + name + " on the screen");
        return l.get(n - 1);
    }

    private static View byText(String text, View root) {
        View v = find(root, x -> x instanceof TextView && shown((TextView) x).trim().equalsIgnoreCase(text));
        if (v == null) throw new IllegalArgumentException("no \"" + text + "\" on the screen");
        return v;
    }

    /** The shown views that match, in drawing order (the last is on top). */
    private static List<View> all(View v, Predicate<View> match, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return out;
        if (match.test(v)) out.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), match, out);
        return out;
    }

    /** Visible and not scrolled or clipped out of sight (a web view has no height here: no page is drawn). */
    private static boolean seen(View v) {
        return v.getVisibility() == View.VISIBLE && (v instanceof WebView || v.getGlobalVisibleRect(new Rect()));
    }

    /** The topmost view in sight that matches. */
    private static View find(View v, Predicate<View> match) {
        List<View> l = all(v, match.and(AppHost::seen), new ArrayList<>());
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

    /** A tap at the centre of the view's part in sight lands on the topmost clickable view or list row there, as Android dispatches it. */
    private static void tap(View v) {
        Rect r = new Rect();
        if (!v.getGlobalVisibleRect(r)) throw new IllegalArgumentException("that is out of sight");
        int x = r.centerX(), y = r.centerY();
        // The chosen view gets performClick or performItemClick directly, and no touch events are
        // sent. Touch listeners and pressed states, which a real tap on Android goes through,
        // never run here.
        View t = find(v.getRootView(), u -> (u.isClickable() || u.getParent() instanceof AdapterView) && u.getGlobalVisibleRect(r) && r.contains(x, y));
        if (t == null) throw new IllegalArgumentException("nothing to tap there");
        if (!t.isEnabled()) System.out.println("  (disabled)");
        else if (t.isClickable()) t.performClick();
        else {
            AdapterView<?> list = (AdapterView<?>) t.getParent();
            int p = list.getPositionForView(t);
            list.performItemClick(t, p, list.getItemIdAtPosition(p));
        }
    }

    /** A finger drag across the topmost scroller that goes that way (else up or down on an open sheet, which moves the sheet),
     *  far enough to move it by its shown size, held still before lifting (no fling). */
    private void drag(String dir) {
        boolean across = dir.matches("left|right");
        int d = dir.matches("left|down") ? 1 : -1;
        View root = screen(), s = find(root, v -> across ? v.canScrollHorizontally(d) : v.canScrollVertically(d));
        if (s == null && !across) s = find(root, v -> v.getId() == com.google.android.material.R.id.design_bottom_sheet);
        if (s == null) { System.out.println("  (nothing on the screen scrolls " + dir + ")"); return; }
        Rect r = new Rect();
        s.getGlobalVisibleRect(r);
        float far = (across ? r.width() : r.height()) + ViewConfiguration.get(s.getContext()).getScaledTouchSlop();
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 13; i++) {
            float f = -d * far * Math.min(i, 10) / 10;
            MotionEvent e = MotionEvent.obtain(t, t + i * 20 + (i > 10 ? 200 : 0), i == 0 ? MotionEvent.ACTION_DOWN : i == 12 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE,
                    r.exactCenterX() + (across ? f : 0), r.exactCenterY() + (across ? 0 : f), 0);
            root.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /** A tap on a link in the page: the page's WebViewClient decides, as it would for a real tap. */
    private void link(String url) {
        WebView web = (WebView) Objects.requireNonNull(find(top().a.getWindow().getDecorView(), x -> x instanceof WebView), "no web page on the screen");
        // Whatever the link, the request has no headers and reports a main-frame GET with a user
        // gesture and no redirect. On Android these come from the actual navigation.
        WebResourceRequest req = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, req)) web.loadUrl(url);
    }

    private static String shown(TextView t) {
        CharSequence s = t.getTransformationMethod() == null ? t.getText() : t.getTransformationMethod().getTransformation(t.getText(), t);
        return String.valueOf(s);
    }

    private void print() {
        for (Window w : windows()) layout(w);
        StringBuilder s = new StringBuilder();
        if (stack.isEmpty()) s.append("(the app is closed)\n");
        else {
            s.append("[").append(top().a.getClass().getSimpleName()).append("]\n");
            texts(top().a.getWindow().getDecorView(), "  ", s);
            for (Dialog d : dialogs()) {
                s.append("  -- ").append(d.getClass().getSimpleName()).append(" --\n");
                texts(d.getWindow().getDecorView(), "    ", s);
            }
        }
        if (ShadowToast.shownToastCount() > toasts) s.append("  toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        toasts = ShadowToast.shownToastCount();
        System.out.print(s);
    }

    private static void texts(View v, String in, StringBuilder s) {
        if (!seen(v)) return;
        if (v instanceof WebView) s.append(in).append("[web page").append(shadowOf((WebView) v).getLastLoadedUrl() == null ? "" : " " + shadowOf((WebView) v).getLastLoadedUrl()).append("]\n");
        else if (v instanceof TextView) {
            TextView t = (TextView) v;
            String text = shown(t).trim();
            if (v instanceof EditText) {
                String name = v.getId() == View.NO_ID ? "field" : v.getResources().getResourceEntryName(v.getId());
                text = name + ": " + (text.isEmpty() && t.getHint() != null ? "(" + t.getHint() + ")" : text);
            } else if (v instanceof CompoundButton) text = ((((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + text).trim();
            else if (text.isEmpty()) return;
            else if (v instanceof Button || v.isClickable()) text = "[" + text + "]";
            s.append(in).append(text.replace("\n", "\n" + in)).append('\n');
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), in, s);
    }

    private void screenshot(String name) throws Exception {
        List<Window> ws = windows();
        View decor = ws.get(0).getDecorView();
        Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        decor.draw(c);
        for (Window w : ws.subList(1, ws.size())) {
            View v = w.getDecorView();
            // Each dialog is drawn centred over a dimmed backdrop, whatever its window's gravity
            // or offsets. Android places a dialog window according to its attributes.
            c.drawColor(0x99000000);
            c.save();
            c.translate((b.getWidth() - v.getWidth()) / 2f, (b.getHeight() - v.getHeight()) / 2f);
            v.draw(c);
            c.restore();
        }
        File f = new File("target/screenshots/" + name + ".png");
        f.getParentFile().mkdirs();
        try (OutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        System.out.println("  saved " + f.getAbsolutePath());
    }

    private static String unquote(String s) {
        return s.length() > 1 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }
}
