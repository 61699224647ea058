// The TV stand-in: Robolectric as the app's host, a 1080p landscape television. It runs the launcher activity,
// plays remote-control steps, plays the parts Android would play (the activity stack, the services the app starts,
// jobs handed to the JobScheduler, real time for network calls) and, after each step, prints the resumed activity,
// the focused view and the visible texts and writes a PNG. Started by the README's start command; tests drive the
// app through it too.
package com.brivofen.android.ottplayer.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.JobIntentService;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TvStandIn {
    public static final String QUALIFIERS = "w960dp-h540dp-land-television-xhdpi";
    private static final String LAUNCHER = "com.brivofen.android.ottplayer.LoginActivity";

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<Activity, String> states = new HashMap<>();
    private final Map<JobInfo, Long> jobsSeen = new HashMap<>();
    private final Set<ConnectivityManager.NetworkCallback> networkTold = new HashSet<>();
    private final File pictures = new File(System.getProperty("pictures", "target/pictures"));
    private int step;
    private boolean reporting;
    private int toastsSeen;

    /** The start command: runs the launcher and plays -Dsteps (comma separated). */
    @Test
    public void start() {
        for (File old : pictures.listFiles() == null ? new File[0] : pictures.listFiles()) old.delete();
        TvStandIn tv = launch();
        tv.reporting = true;
        tv.play(System.getProperty("steps", ""));
    }

    /** For tests: a later open (no welcome screen) that logs in with the form and waits for the next screen. */
    public static TvStandIn loggedIn(String user, String password) {
        TvStandIn tv = loggingIn(user, password);
        tv.waitFor("MainActivity", 20000);
        return tv;
    }

    /** For tests: a later open (no welcome screen) that sends the login form (the last user name may be remembered). */
    public static TvStandIn loggingIn(String user, String password) {
        RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", 0).edit().putBoolean("is_first_open", false).commit();
        TvStandIn tv = launch();
        for (int i = 0; i < 100 && !(tv.topWindow().findFocus() instanceof EditText); i++) tv.settle(100);
        boolean remembered = ((EditText) tv.topWindow().findFocus()).length() > 0;
        tv.play((remembered ? "" : "text:" + user + ",") + "DPAD_DOWN,text:" + password + ",DPAD_DOWN,DPAD_CENTER");
        return tv;
    }

    /** Lets time pass until the named activity is resumed, at most maxMillis; true when it is. */
    public boolean waitFor(String activity, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        while (System.currentTimeMillis() < end) {
            if (resumed() != null && resumed().getClass().getSimpleName().equals(activity)) return true;
            settle(100);
        }
        return false;
    }

    /** Starts the app from its launcher on the television and lets it settle. */
    public static TvStandIn launch() {
        return launch(new Intent().setComponent(new ComponentName(RuntimeEnvironment.getApplication(), LAUNCHER)));
    }

    public static TvStandIn launch(Intent intent) {
        StandInServer.start();
        retrofitAsOnAndroid();
        // JobIntentService keeps the first application's JobScheduler in a static: a new test has a new one.
        ReflectionHelpers.<Map<?, ?>>getStaticField(JobIntentService.class, "sClassWorkEnqueuer").clear();
        RuntimeEnvironment.setQualifiers(QUALIFIERS);
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false); // a remote control, no touch
        TvStandIn tv = new TvStandIn();
        tv.startActivity(intent);
        tv.settle(1000);
        return tv;
    }

    /** On a device Retrofit calls back on the main thread: it tells Android by the VM's name when it first loads. */
    private static void retrofitAsOnAndroid() {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, TvStandIn.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    /**
     * Plays steps, comma separated: a key name as in KeyEvent.KEYCODE_* without the prefix; "long:KEY" for a long
     * press; "text:..." types into the focused field; "wait:MS" lets MS milliseconds pass. Reports after each.
     */
    public void play(String steps) {
        report("start");
        for (String s : steps.split(",")) {
            s = s.trim();
            if (s.isEmpty()) continue;
            if (s.startsWith("wait:")) settle(Long.parseLong(s.substring(5)));
            else if (s.startsWith("text:")) type(s.substring(5));
            else if (s.startsWith("long:")) longPress(s.substring(5));
            else press(s);
            report(s);
        }
    }

    public void press(String key) {
        int code = keyCode(key);
        long now = SystemClock.uptimeMillis();
        dispatch(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        settle(100); // a finger on a remote holds a key about this long
        dispatch(new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
        settle(400);
    }

    public void longPress(String key) {
        int code = keyCode(key);
        long now = SystemClock.uptimeMillis();
        KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0);
        dispatch(down);
        dispatch(KeyEvent.changeTimeRepeat(down, now + 500, 1, KeyEvent.FLAG_LONG_PRESS));
        dispatch(new KeyEvent(now, now + 1000, KeyEvent.ACTION_UP, code, 0));
        settle(500);
    }

    public void type(String text) {
        View focus = topWindow().findFocus();
        if (focus instanceof EditText) {
            EditText field = (EditText) focus;
            // The text goes straight into the field's Editable at the cursor, with no key events
            // and no input method, unlike typing on a device, and a selected range is not
            // replaced.
            field.getText().insert(Math.max(field.getSelectionStart(), 0), text);
        }
        settle(300);
    }

    /** Lets real time pass while the main looper's clock follows it, running what the app posts and starts. */
    public void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        } while (System.currentTimeMillis() < end);
        idle();
    }

    public Activity resumed() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The visible texts of every window, top window last. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View root : windows()) collectTexts(root, texts);
        return texts;
    }

    public View topWindow() {
        List<View> roots = windows();
        return roots.isEmpty() ? resumed().getWindow().getDecorView() : roots.get(roots.size() - 1);
    }

    /** Writes what the screen shows as a PNG and returns the file. */
    public File screenshot(String name) {
        View decor = resumed().getWindow().getDecorView();
        int width = Math.max(decor.getWidth(), 1), height = Math.max(decor.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        for (View root : windows()) {
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            root.draw(canvas);
            canvas.restore();
        }
        pictures.mkdirs();
        File file = new File(pictures, String.format("%02d-%s.png", step, name.replaceAll("[^A-Za-z0-9_-]", "_")));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return file;
    }

    private void report(String name) {
        if (!reporting) return;
        View focus = topWindow().findFocus();
        System.out.println("== step " + step + ": " + name);
        System.out.println("   activity: " + (resumed() == null ? "none" : resumed().getClass().getSimpleName()));
        System.out.println("   focused:  " + describe(focus));
        System.out.println("   texts:    " + texts());
        if (ShadowToast.shownToastCount() > toastsSeen) System.out.println("   toast:    " + ShadowToast.getTextOfLatestToast());
        toastsSeen = ShadowToast.shownToastCount();
        if (resumed() != null) System.out.println("   picture:  " + screenshot(name));
        step++;
    }

    private void idle() {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = announceNetwork() | runStartedServices() | runDueJobs() | startActivities() | finishActivities();
            if (!changed) return;
        }
    }

    /** The network is up: each network callback the app registers hears so once. */
    private boolean announceNetwork() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        boolean any = false;
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            if (networkTold.add(callback)) {
                // Every registered callback hears onAvailable once, whatever network request it
                // was registered for, and never hears onLost; on Android the callbacks follow the
                // real state of the network.
                callback.onAvailable(cm.getActiveNetwork());
                any = true;
            }
        }
        return any;
    }

    private boolean startActivities() {
        Application app = RuntimeEnvironment.getApplication();
        boolean any = false;
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            startActivity(next);
            any = true;
        }
        return any;
    }

    private void startActivity(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = intent.getComponent() != null ? intent.getComponent() : intent.resolveActivity(app.getPackageManager());
        Class<? extends Activity> type = classOf(component.getClassName()).asSubclass(Activity.class);
        int launchMode = ActivityInfo.LAUNCH_MULTIPLE;
        try {
            launchMode = app.getPackageManager().getActivityInfo(component, 0).launchMode;
        } catch (Exception ignored) {
            // not in the manifest: a standard activity
        }
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) c.get().finish();
            finishActivities();
        }
        int existing = -1;
        for (int i = stack.size() - 1; i >= 0 && existing < 0; i--) if (stack.get(i).get().getClass() == type) existing = i;
        boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || launchMode != ActivityInfo.LAUNCH_MULTIPLE;
        boolean clearTop = (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                || launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE;
        if (existing >= 0 && (clearTop || (singleTop && existing == stack.size() - 1))) {
            for (int i = stack.size() - 1; i > existing; i--) stack.get(i).get().finish();
            finishActivities();
            ActivityController<? extends Activity> target = stack.get(existing);
            if (singleTop) {
                if ("resumed".equals(states.get(target.get()))) states.put(target.pause().get(), "paused");
                target.newIntent(intent);
                bringBack(target);
                return;
            }
            target.get().finish();
            finishActivities();
        }
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && "resumed".equals(states.get(below.get()))) {
            below.pause();
            states.put(below.get(), "paused");
        }
        ActivityController<? extends Activity> created = Robolectric.buildActivity(type, intent).setup();
        followFocus(created.get());
        stack.add(created);
        states.put(created.get(), "resumed");
        if (below != null && !translucent(created.get())) {
            below.stop();
            states.put(below.get(), "stopped");
        }
    }

    /** As on Android, the activity's current focus is its window's focused view (Robolectric's shadow keeps its own). */
    private static void followFocus(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        shadowOf(activity).setCurrentFocus(decor.findFocus());
        decor.getViewTreeObserver().addOnGlobalFocusChangeListener((was, now) -> shadowOf(activity).setCurrentFocus(decor.findFocus()));
    }

    private boolean finishActivities() {
        boolean any = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (!c.get().isFinishing()) continue;
            any = true;
            boolean top = i == stack.size() - 1;
            stack.remove(i);
            String state = states.remove(c.get());
            if ("resumed".equals(state)) c.pause();
            if (top && !stack.isEmpty()) bringBack(stack.get(stack.size() - 1));
            if (!"stopped".equals(state)) c.stop();
            c.destroy();
        }
        return any;
    }

    private void bringBack(ActivityController<? extends Activity> c) {
        String state = states.get(c.get());
        if ("stopped".equals(state)) c.restart();
        if (!"resumed".equals(state) || "stopped".equals(state)) c.resume();
        states.put(c.get(), "resumed");
    }

    private boolean runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            runService(classOf(intent.getComponent().getClassName()).asSubclass(Service.class), intent);
            any = true;
        }
        return any;
    }

    /** Runs each job the app handed to the JobScheduler once its minimum latency has passed. */
    private boolean runDueJobs() {
        JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        boolean any = false;
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            long seen = jobsSeen.computeIfAbsent(job, j -> SystemClock.uptimeMillis());
            if (seen + job.getMinLatencyMillis() > SystemClock.uptimeMillis()) continue;
            jobsSeen.remove(job);
            // Only the minimum latency decides when a job runs here; other constraints set on the
            // JobInfo, such as a required network or charging, are not checked, as they are on
            // Android. The service always gets an empty intent, while on Android a
            // JobIntentService hands onHandleWork the intent given to enqueueWork, once for each
            // work item.
            runService(classOf(job.getService().getClassName()).asSubclass(Service.class), new Intent());
            if (scheduler.getPendingJob(job.getId()) == job) scheduler.cancel(job.getId());
            any = true;
        }
        return any;
    }

    /** Runs a started service as a device would: its work on a worker thread while the main thread goes on. */
    private void runService(Class<? extends Service> type, Intent intent) {
        try {
            boolean intentService = IntentService.class.isAssignableFrom(type);
            if (!intentService && !JobIntentService.class.isAssignableFrom(type)) {
                // Each start builds a new instance, and that instance is never destroyed. Android
                // hands a later start to the running instance through onStartCommand alone, with
                // rising start ids; here the start id is always 1.
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
                return;
            }
            // An IntentService or JobIntentService gets a fresh instance for each intent and is
            // destroyed right after its one handler call. A failure in that call is only printed.
            // On Android one instance works through its queue on a single background thread, and
            // an exception thrown there ends the process.
            Service service = Robolectric.buildService(type, intent).create().get();
            Method work = null;
            for (Class<?> c = type; work == null; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (m.getName().equals(intentService ? "onHandleIntent" : "onHandleWork")) work = m;
                }
            }
            work.setAccessible(true);
            Method handler = work;
            Throwable[] failure = new Throwable[1];
            Thread worker = new Thread(() -> {
                try {
                    handler.invoke(service, intent);
                } catch (ReflectiveOperationException e) {
                    failure[0] = e.getCause();
                }
            }, type.getSimpleName());
            worker.start();
            while (worker.isAlive()) {
                shadowOf(Looper.getMainLooper()).idle();
                worker.join(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            }
            service.onDestroy();
            if (failure[0] != null) failure[0].printStackTrace();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Hands the key to the top window; an arrow key nobody took moves the focus, as the view root does. */
    private void dispatch(KeyEvent event) {
        View root = topWindow();
        // When no view takes the key, only the four arrow keys move the focus here; Android's view
        // root also moves the focus for TAB.
        if (!root.dispatchKeyEvent(event) && event.getAction() == KeyEvent.ACTION_DOWN) {
            int direction = 0;
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_LEFT: direction = View.FOCUS_LEFT; break;
                case KeyEvent.KEYCODE_DPAD_RIGHT: direction = View.FOCUS_RIGHT; break;
                case KeyEvent.KEYCODE_DPAD_UP: direction = View.FOCUS_UP; break;
                case KeyEvent.KEYCODE_DPAD_DOWN: direction = View.FOCUS_DOWN; break;
                default: break;
            }
            View focused = root.findFocus();
            if (direction != 0 && focused == null) {
                root.restoreDefaultFocus();
            } else if (direction != 0) {
                View next = focused.focusSearch(direction);
                if (next != null) next.requestFocus(direction);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean translucent(Activity activity) {
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent});
        boolean translucent = a.getBoolean(0, false);
        a.recycle();
        return translucent;
    }

    /**
     * The root views of the shown windows, bottom first: in the order they were added, but with each activity's
     * dialogs (the windows on its token) right above its own window, as Android lays them, even when added before it.
     * Not those of the stopped activities.
     */
    @SuppressWarnings("unchecked")
    private List<View> windows() {
        List<View> views, ordered = new ArrayList<>(), hidden = new ArrayList<>(), shown = new ArrayList<>();
        List<WindowManager.LayoutParams> params;
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            views = new ArrayList<>((List<View>) ReflectionHelpers.getField(instance, "mViews"));
            params = new ArrayList<>((List<WindowManager.LayoutParams>) ReflectionHelpers.getField(instance, "mParams"));
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        Map<View, View> ownWindow = new HashMap<>();
        for (ActivityController<? extends Activity> c : stack) {
            View decor = c.get().getWindow().getDecorView();
            IBinder token = c.get().getWindow().getAttributes().token;
            boolean stopped = "stopped".equals(states.get(c.get()));
            if (stopped) hidden.add(decor);
            for (int i = 0; i < views.size(); i++) {
                if (views.get(i) == decor || token == null || params.get(i).token != token) continue;
                if (views.contains(decor)) ownWindow.put(views.get(i), decor);
                if (stopped) hidden.add(views.get(i));
            }
        }
        for (View v : views) {
            if (ownWindow.containsKey(v)) continue;
            ordered.add(v);
            for (View dialog : views) if (ownWindow.get(dialog) == v) ordered.add(dialog);
        }
        for (View v : ordered) if (v.isShown() && !hidden.contains(v)) shown.add(v);
        return shown;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) texts.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
        }
    }

    private static String describe(View view) {
        if (view == null) return "none";
        String id = "";
        try {
            id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        } catch (Exception ignored) {
            // a generated id
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        return view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + text;
    }

    private static int keyCode(String name) {
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
        if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("unknown key " + name);
        return code;
    }

    private static Class<?> classOf(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
