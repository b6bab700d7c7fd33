/*
 * Boots the app under Robolectric the way a device would, both for a manual run and for the tests.
 * startServer brings up DataServer and rewrites the server system property to its address.
 * startFirebase then resets Firebase and the captured job lists and runs the init provider. launch
 * builds the splash screen, drives the main looper through runUntil until the splash screen asks
 * for MainActivity, and then builds that. The JobWork shadow captures work the app hands to a
 * JobIntentService, runJobs replays it, and bindService gives bindings a real binder; callers keep
 * the order server, Firebase, launch.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.JobIntentService;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.torneza.bhaavsamadhi.MainActivity;
import org.torneza.bhaavsamadhi.SplashScreenActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import dataserver.DataServer;

/**
 * The app's host here: starts the data server stand-in, points the app's "bhaavsamadhi.server"
 * setting at it, and does what Android would do to start the app from its launcher, in Robolectric.
 * Run it with `mvn -q test -Dtest=StartApp`: it prints what the main screen shows and saves a
 * picture of it as target/main-screen.png. The tests start the app through the same methods.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Starts the stand-in on the port that the setting names, or on a free one that the setting
     * then names, since the app reads the setting only once.
     */
    public static DataServer startServer() throws IOException {
        // A null setting gives port 0, which lets DataServer pick a free port; a set URL keeps its
        // own port, so a URL with port 8080 restarts the server on 8080.
        String setting = System.getProperty("bhaavsamadhi.server");
        DataServer server = DataServer.start(setting == null ? 0 : URI.create(setting).getPort(),
                Paths.get("stubs/data/seed.json"));
        // Written back after the start so the property names the actual address, including a port
        // that was picked when 0 was asked for.
        System.setProperty("bhaavsamadhi.server", server.address());
        return server;
    }

    /** For tests: starts the stand-in and Firebase before each test and stops the stand-in after it. */
    public static class Running extends ExternalResource {
        /**
         * Public so tests can build request URLs from its address, as DownloadsTest does for a
         * file the server lacks.
         */
        public DataServer server;

        @Override
        protected void before() throws IOException {
            // Server first, so the property already names the running server when the app first
            // reads it.
            server = startServer();
            startFirebase();
        }

        @Override
        protected void after() {
            server.stop();
        }
    }

    /** Android starts the Firebase init provider before any activity, in a new app with no queued work. */
    public static void startFirebase() {
        // Both lists are static and outlive a test, so without this runJobs would replay work left
        // over from an earlier test.
        JobWork.QUEUE.clear();
        JobWork.JOBS.clear();
        // Drops FirebaseApp instances left by an earlier test in the same JVM, so the provider
        // below initializes a fresh default app.
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
    }

    /** Runs the main looper, where Ion and the players deliver their results, until the condition holds. */
    public static void runUntil(BooleanSupplier condition) {
        // Fifteen seconds of wall-clock time, not looper time, because the awaited work can run on
        // other threads and only posts its result here.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idles before checking, so a condition that is already true returns after a single
            // pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            try {
                // The short pause gives other threads time to post before the next idle, instead
                // of spinning.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Robolectric keeps an enqueued job but drops its work, which Android would hand to the
     * JobIntentService; this keeps the work so that runJobs can hand it on. Use it with
     * {@code @Config(shadows = StartApp.JobWork.class)}.
     */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class JobWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * QUEUE and JOBS grow together, one entry each per enqueue call, so position i in both
         * lists belongs to the same job; runJobs relies on that pairing.
         */
        static final List<JobWorkItem> QUEUE = new ArrayList<>();
        static final List<JobInfo> JOBS = new ArrayList<>();

        @Override
        @Implementation
        public int enqueue(JobInfo job, JobWorkItem work) {
            JOBS.add(job);
            QUEUE.add(work);
            // Still passes the job on, so Robolectric keeps its own record of the job as before.
            return super.enqueue(job, work);
        }
    }

    /** Runs each enqueued work item through a new instance of its JobIntentService, as Android would. */
    public static void runJobs() throws Exception {
        // onHandleWork is protected and abstract on JobIntentService, so invoking this Method on a
        // subclass instance runs that subclass's override.
        Method handle = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        while (!JobWork.QUEUE.isEmpty()) {
            Intent work = JobWork.QUEUE.remove(0).getIntent();
            // Removes the JobInfo at the same position as the work item, which keeps the two lists
            // paired for the next pass.
            Class<?> serviceClass = Class.forName(JobWork.JOBS.remove(0).getService().getClassName());
            // The service gets onCreate but never onStartCommand; its work goes straight to
            // onHandleWork, and a new item enqueued meanwhile is picked up by the loop.
            Service service = Robolectric.buildService(serviceClass.asSubclass(Service.class)).create().get();
            handle.invoke(service, work);
        }
    }

    /**
     * Android creates a bound service and hands its binder to the activity that binds it, where
     * Robolectric hands over null; this creates the service and has its binder handed over.
     */
    public static <T extends Service> ServiceController<T> bindService(Class<T> serviceClass) {
        ServiceController<T> service = Robolectric.buildService(serviceClass).create();
        // Registers the service's own binder for its component, so a later bind from the app
        // delivers it to onServiceConnected; this must run before the app binds.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), serviceClass), service.get().onBind(null));
        return service;
    }

    /** Launches SplashScreenActivity and follows the intent it starts to MainActivity. */
    public static MainActivity launch() {
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it found while the looper runs the
        // splash screen's delayed start.
        runUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        // Any other target fails the launch rather than building MainActivity without the splash
        // screen asking for it.
        if (!MainActivity.class.getName().equals(next[0].getComponent().getClassName())) {
            throw new AssertionError("Splash opened " + next[0]);
        }
        // Built from the splash screen's own intent, so MainActivity gets the extras it would get
        // on a device.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        // Runs work that MainActivity posted during setup before the screen is handed back.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void start() throws IOException {
        DataServer server = startServer();
        try {
            startFirebase();
            MainActivity main = launch();
            View screen = main.getWindow().getDecorView();
            System.out.println("Main screen of " + main.getString(org.torneza.bhaavsamadhi.R.string.app_name) + ":");
            printTexts(screen);
            savePicture(screen);
        } finally {
            // Stopped in finally, so a failed launch does not leave the server holding its port.
            server.stop();
        }
    }

    private static void printTexts(View view) {
        // An INVISIBLE or GONE view hides its whole subtree, so returning here skips its children
        // too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void savePicture(View screen) {
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            // Sized from the laid-out decor view; a zero width or height makes createBitmap throw,
            // and the catch below reports it.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            System.out.println("Saved target/main-screen.png");
        } catch (IOException | RuntimeException | LinkageError e) {
            System.out.println("No picture on this machine: " + e);
        }
    }
}
