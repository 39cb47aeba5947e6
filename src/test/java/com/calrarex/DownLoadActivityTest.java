/*
 * Drives the download screen end to end under Robolectric, with a local RomServer behind the proxy
 * properties. Launching registers a connectivity receiver, and no network starts a game already on
 * storage. A network leads to the storage permission request; once it is allowed, the zip is
 * downloaded to PaPaGame, unpacked, and EmuActivity is started with romPath and jsonData. Other
 * tests cover refusal dialogs, resuming a partial zip, misbehaving servers, and failures that
 * leave the retry text. Each test that serves files stops the server in finally so the proxy
 * properties do not reach the next test.
 */
package com.calrarex;

import static com.calrarex.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.Window;
import android.widget.TextView;

import com.calrarex.Util.NetBroadcastReceiver;
import com.calrarex.arc.EmuActivity;
import com.calrarex.stub.RomServer;
import com.calrarex.view.FlikerProgressBar;
import com.wufun.gba_hywzlhzj_net.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownLoadActivityTest {

    /**
     * The status text the screen shows both while offline and after a failed download.
     */
    private static final String OFFLINE = "No Internet connectivity.Retying...";

    @Rule
    public TemporaryFolder server = new TemporaryFolder();

    /**
     * Writes a zip of exactly ROM_SIZE bytes at the path the app requests, under the temporary
     * server root.
     */
    private File rom() throws Exception {
        File rom = new File(server.getRoot(), ROM_PATH);
        RomServer.writeRom(rom, ROM_SIZE);
        return rom;
    }

    private static String text(DownLoadActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_decompression)).getText().toString();
    }

    /**
     * A started game means the screen is finishing and exactly one activity was started,
     * EmuActivity. Its romPath points to the unpacked file, and jsonData begins with the same path
     * as a JSON field.
     */
    private static void assertGameStarted(DownLoadActivity activity) {
        assertTrue(activity.isFinishing());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EmuActivity.class.getName(), intent.getComponent().getClassName());
        String romPath = storage("PaPaGame/FireEmblemU/FireEmblemU").getPath();
        assertEquals(romPath, intent.getStringExtra("romPath"));
        assertTrue(intent.getStringExtra("jsonData").startsWith("{\"romPath\":\"" + romPath + "\","));
        assertTrue(new File(romPath).isFile());
        // A second started activity would mean the game was launched twice.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static void agree() {
        // The explanation dialog follows a denial. Its positive button is the one clicked, and
        // idling runs what the click posts.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Need Permissions", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherOpensTheScreenWhichWatchesTheNetwork() {
        Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        assertEquals(DownLoadActivity.class.getName(), launcher.getComponent().getClassName());
        ActivityController<DownLoadActivity> controller = launch();
        DownLoadActivity activity = controller.get();
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue(activity.findViewById(R.id.bar2) instanceof FlikerProgressBar);
        ShadowApplication app = shadowOf(activity.getApplication());
        // Exactly one receiver, the network watcher, is registered while the screen lives, and
        // destroying the screen unregisters it.
        assertEquals(1, app.getRegisteredReceivers().size());
        ShadowApplication.Wrapper receiver = app.getRegisteredReceivers().get(0);
        assertTrue(receiver.broadcastReceiver instanceof NetBroadcastReceiver);
        assertTrue(receiver.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION));
        controller.destroy();
        assertTrue(app.getRegisteredReceivers().isEmpty());
    }

    @Test
    public void offlineFetchesNothingButStartsAGameOnStorage() throws Exception {
        DownLoadActivity activity = launch().get();
        // With no network the screen neither downloads nor asks for storage permission.
        connect(-1);
        assertEquals(OFFLINE, text(activity));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertFalse(storage("PaPaGame/FireEmblemU.zip").exists());

        // A zip and an unpacked rom file already on storage are enough: the next offline broadcast
        // starts the game without any network.
        RomServer.writeRom(storage("PaPaGame/FireEmblemU.zip"), ROM_SIZE);
        storage("PaPaGame/FireEmblemU").mkdir();
        storage("PaPaGame/FireEmblemU/FireEmblemU").createNewFile();
        connect(-1);
        assertGameStarted(activity);
    }

    @Test
    public void asksForStorageAndExplainsARefusal() {
        DownLoadActivity activity = launch().get();
        connect(ConnectivityManager.TYPE_MOBILE);
        String[] both = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Any network, mobile included, triggers a request for both storage permissions.
        assertArrayEquals(both, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // refused for good: Agree opens the app's settings page
        answer(activity, false);
        agree();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());

        // refused once: Agree asks again
        shadowOf(activity.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        connect(ConnectivityManager.TYPE_MOBILE);
        answer(activity, false);
        agree();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Nothing is downloaded while permission is refused.
        assertFalse(storage("PaPaGame/FireEmblemU.zip").exists());
    }

    @Test
    public void downloadsWithProgressUnpacksAndStartsTheGame() throws Exception {
        File rom = rom();
        // 8,000,000 bytes a second keeps the speed label in MB/s.
        RomServer host = serve(server.getRoot(), 8000000);
        try {
            Events events = new Events();
            DownLoadActivity activity = launchOnWifiAllowed().get();
            // Right after permission is granted the screen shows the search text, and it shows the
            // download text by the time it finishes.
            assertEquals("Searching ROM from internet...", text(activity));
            idleUntil(activity::isFinishing);
            assertEquals("Downloading...", text(activity));
            assertFalse(events.progress.isEmpty());
            assertTrue(events.speed, events.speed.endsWith("MB/s"));
            // Progress percentages never go back during one download.
            for (int i = 1; i < events.progress.size(); i++) {
                assertTrue(events.progress.get(i) >= events.progress.get(i - 1));
            }
            // Files.mismatch returns -1 only when both files have the same length and bytes.
            assertEquals(-1, Files.mismatch(rom.toPath(), storage("PaPaGame/FireEmblemU.zip").toPath()));
            assertGameStarted(activity);
        } finally {
            stop(host);
        }
    }

    @Test
    public void unpacksAWholeZipAgainAndResumesAPartOne() throws Exception {
        File rom = rom();
        File zip = storage("PaPaGame/FireEmblemU.zip");
        RomServer host = serve(server.getRoot(), 2000000);
        try {
            // a whole zip is unpacked without downloading
            zip.getParentFile().mkdirs();
            Files.copy(rom.toPath(), zip.toPath());
            Events events = new Events();
            ActivityController<DownLoadActivity> screen = launchOnWifiAllowed();
            idleUntil(screen.get()::isFinishing);
            assertTrue(events.progress.isEmpty());
            assertGameStarted(screen.get());
            screen.destroy();

            // a part of it is resumed from where it stops
            try (RandomAccessFile part = new RandomAccessFile(zip, "rw")) {
                // Cutting the zip to 90 percent of its length and deleting the unpacked files
                // makes the next launch resume: its first progress report is already at 90 or
                // above.
                part.setLength(ROM_SIZE * 9 / 10);
            }
            // The file goes before its folder, because File.delete does not remove a folder that
            // still has content.
            storage("PaPaGame/FireEmblemU/FireEmblemU").delete();
            storage("PaPaGame/FireEmblemU").delete();
            events = new Events();
            DownLoadActivity activity = launchOnWifiAllowed().get();
            idleUntil(activity::isFinishing);
            assertTrue(events.progress.get(0) >= 90);
            assertEquals(-1, Files.mismatch(rom.toPath(), zip.toPath()));
            assertGameStarted(activity);
        } finally {
            stop(host);
        }
    }

    @Test
    public void serversThatRefuseDropTheLineIgnoreRangesOrNameAnotherTypeStillGiveTheGame() throws Exception {
        File rom = rom();
        File zip = storage("PaPaGame/FireEmblemU.zip");
        RomServer host = serve(server.getRoot(), 8000000);
        try {
            String[] cases = {"refuses once", "drops the line", "ignores ranges", "names another type"};
            for (String c : cases) {
                storage("PaPaGame/FireEmblemU/FireEmblemU").delete();
                storage("PaPaGame/FireEmblemU").delete();
                zip.delete();
                // Each case sets the server's behavior before launch. refusals answers the first
                // request with 503, cut drops the connection halfway, ignoreRange answers a resume
                // with the whole file from byte 0, and contentType names a different zip type.
                host.refusals = c.equals("refuses once") ? 1 : 0;
                host.cut = c.equals("drops the line") ? ROM_SIZE / 2 : 0;
                host.ignoreRange = c.equals("ignores ranges");
                if (host.ignoreRange) {
                    // For the ignored-range case, half a zip has to exist first, so the client
                    // actually sends a Range request.
                    zip.getParentFile().mkdirs();
                    Files.copy(rom.toPath(), zip.toPath());
                    try (RandomAccessFile part = new RandomAccessFile(zip, "rw")) {
                        part.setLength(ROM_SIZE / 2);
                    }
                }
                host.contentType = c.equals("names another type") ? "application/x-zip-compressed" : "application/zip";
                ActivityController<DownLoadActivity> screen = launchOnWifiAllowed();
                // the network changes again while it downloads
                connect(ConnectivityManager.TYPE_WIFI);
                idleUntil(screen.get()::isFinishing);
                // In every case the final zip matches the served one byte for byte.
                assertEquals(c, -1, Files.mismatch(rom.toPath(), zip.toPath()));
                assertGameStarted(screen.get());
                screen.destroy();
            }
        } finally {
            stop(host);
        }
    }

    @Test
    public void failuresEndInTheRetryText() throws Exception {
        // 50,000,000 bytes a second makes each served file arrive almost at once.
        RomServer host = serve(server.getRoot(), 50000000);
        try {
            // at first nothing listens behind the proxy setting
            try (ServerSocket closed = new ServerSocket(0)) {
                System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
            }
            String[] cases = {"unreachable", "missing", "wrong size", "not a zip"};
            File file = new File(server.getRoot(), ROM_PATH);
            for (String c : cases) {
                // The cases run in order and each builds on the last. missing points the proxy at
                // the server while no file exists, wrong size writes a zip one byte short, and not
                // a zip writes zeros of the right length.
                if (c.equals("missing")) {
                    System.setProperty("http.proxyPort", String.valueOf(host.getPort()));
                } else if (c.equals("wrong size")) {
                    RomServer.writeRom(file, ROM_SIZE - 1);
                } else if (c.equals("not a zip")) {
                    Files.write(file.toPath(), new byte[(int) ROM_SIZE]);
                }
                Events events = new Events();
                ActivityController<DownLoadActivity> screen = launchOnWifiAllowed();
                idleUntil(events::ended);
                // Every failure reports start then error, shows the retry text and keeps the
                // screen open.
                assertEquals(c, "[start, error]", events.seen.toString());
                assertEquals(c, OFFLINE, text(screen.get()));
                assertFalse(c, screen.get().isFinishing());
                screen.destroy();
            }
        } finally {
            stop(host);
        }
    }
}
