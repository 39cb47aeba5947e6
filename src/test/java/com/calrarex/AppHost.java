/*
 * Test helpers that act as the device and network around the download screen. serve starts a local
 * RomServer and points the JVM's HTTP proxy properties at it. connect fakes the active network and
 * delivers the connectivity broadcast, answer replies to the storage permission request, and
 * idleUntil pumps the main looper while background work runs. launchOnWifiAllowed chains launch,
 * connect and answer in the order the screen needs, since it asks for storage once it hears of a
 * network. Events registers with the download factory and records callbacks for assertions.
 */
package com.calrarex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.calrarex.Util.CommonDownloadFactory;
import com.calrarex.stub.RomServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the start and the tests: the ROM server stand-in behind the proxy setting,
 * the system's connectivity broadcast, the user's answer to the permission request, the main looper.
 */
class AppHost {

    /**
     * The tests build a served zip of exactly ROM_SIZE bytes at ROM_PATH; a file one byte shorter
     * ends in a download error.
     */
    static final String ROM_PATH = "appsite/simulator/gba/FireEmblemU_1.0_1.1.1_1.zip";
    static final long ROM_SIZE = 11431788;

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Serves root at bytesPerSecond and points the JVM's http proxy setting at it. */
    static RomServer serve(File root, int bytesPerSecond) throws IOException {
        RomServer server = new RomServer(root, bytesPerSecond);
        // http.proxyHost and http.proxyPort are JVM-wide properties read by the JDK's HTTP client.
        // Requests for any host then reach this server, which resolves them by URL path alone.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        return server;
    }

    static void stop(RomServer server) {
        // The properties are cleared before the server stops, so a later test does not route
        // through a port that no longer answers.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    static ActivityController<DownLoadActivity> launch() {
        // Starts the screen with the package's launch intent, as the launcher would, and setup
        // drives it through its lifecycle to visible.
        Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        return Robolectric.buildActivity(DownLoadActivity.class, launcher).setup();
    }

    /** Sets the active network (-1 none) and sends the connectivity broadcast. */
    static void connect(int type) {
        // A negative type leaves no active network, which NetBroadcastReceiver reports as -1.
        // Otherwise a connected network of that type is built.
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(context().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the broadcast and runs what the screen posts in response
        // before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the permission request, if the screen made one, as the system does when a user taps Allow or Deny. */
    static void answer(DownLoadActivity activity, boolean allow) {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The started permission intent is taken even when there is no request, so it does not
        // linger and show up in later checks of started activities.
        Intent asked = shadowOf(activity).getNextStartedActivity();
        if (request == null) {
            return;
        }
        // There is one result per requested permission, all granted or all denied. Granting also
        // updates the application shadow, so later permission checks agree with the reply.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // Delivers the reply in the form the framework turns into onRequestPermissionsResult: the
        // permission names and their results as extras on the result intent.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    static ActivityController<DownLoadActivity> launchOnWifiAllowed() {
        ActivityController<DownLoadActivity> screen = launch();
        connect(ConnectivityManager.TYPE_WIFI);
        answer(screen.get(), true);
        return screen;
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Gives up after 30 seconds without failing, and the caller's own assertions then show
        // what did not happen. Each pass runs posted main-thread work and sleeps 20 ms so download
        // threads can move on.
        long deadline = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static File storage(String path) {
        // Paths are relative to Robolectric's external storage folder, where the screen keeps its
        // zip and unpacked files.
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    /** Records what a download reports. */
    static class Events implements CommonDownloadFactory.DownloadListener {
        /**
         * seen keeps start, wait, finish, error and stop in order of arrival; progress keeps every
         * percent, and speed keeps only the latest label.
         */
        final List<String> seen = new ArrayList<String>();
        final List<Integer> progress = new ArrayList<Integer>();
        String speed;

        Events() {
            // The recorder registers with the shared factory as soon as it is built, so it has to
            // exist before a download starts to see onStart.
            CommonDownloadFactory.get().setListener(this);
        }

        public void onStart(String url) { seen.add("start"); }
        public void onWait(String url) { seen.add("wait"); }
        public void onProgress(String url, int percent, String speed) {
            progress.add(percent);
            this.speed = speed;
        }
        public void onFinish(String url) { seen.add("finish"); }
        public void onError(String url) { seen.add("error"); }
        public void onStop(String url) { seen.add("stop"); }

        boolean ended() {
            // Finish, error and stop each end a download, so any of them ends an idleUntil wait on
            // this.
            return seen.contains("finish") || seen.contains("error") || seen.contains("stop");
        }
    }
}
