/*
 * Tests the network receiver's codes, Xzip's unpacking and its false result for a non-zip, and the
 * speed formatter's three units.
 */
package com.calrarex.Util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void receiverTellsNoneMobileOrWifi() {
        Context context = RuntimeEnvironment.getApplication();
        final List<Integer> states = new ArrayList<Integer>();
        NetBroadcastReceiver receiver = new NetBroadcastReceiver();
        // NetEvent is supplied as a method reference, which the language allows only for an
        // interface with a single abstract method, here taking the int state.
        receiver.setNetEvent(states::add);
        // The cases in order are no network, Wi-Fi that is not connected, connected mobile and
        // connected Wi-Fi, which give -1, -1, 0 and 1.
        NetworkInfo[] networks = {
                null,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.DISCONNECTED),
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                        0, true, NetworkInfo.State.CONNECTED),
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED)};
        for (NetworkInfo network : networks) {
            shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
            // onReceive is called directly rather than through a broadcast, so no looper idling is
            // needed.
            receiver.onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        assertEquals("[-1, -1, 0, 1]", states.toString());
    }

    @Test
    public void upZipFileMakesFoldersAndRefusesANonZip() throws Exception {
        File zip = folder.newFile("game.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // A directory entry with no content, then a file two levels deep whose parent folders
            // are never listed, exercises both places that make folders.
            out.putNextEntry(new ZipEntry("empty/"));
            out.putNextEntry(new ZipEntry("a/b/rom"));
            out.write("rom".getBytes());
        }
        File target = new File(folder.getRoot(), "out");
        // The trailing slash on the target path does not change where entries land.
        assertTrue(Xzip.upZipFile(zip, target.getPath() + "/"));
        assertTrue(new File(target, "empty").isDirectory());
        assertEquals("rom", new String(Files.readAllBytes(new File(target, "a/b/rom").toPath())));

        // An empty file is not a readable zip, so ZipFile throws and upZipFile returns false.
        assertFalse(Xzip.upZipFile(folder.newFile("empty.zip"), target.getPath()));
    }

    @Test
    public void speedIsInBytesKilobytesOrMegabytes() {
        // One case per branch: 512 stays in bytes, 1536 is 1.5 KB, and 2,097,152 is exactly 2 MB.
        assertEquals("512B/s", UtilsMy.FormatFileSizeForSpeed(512));
        assertEquals("1.50KB/s", UtilsMy.FormatFileSizeForSpeed(1536));
        assertEquals("2.00MB/s", UtilsMy.FormatFileSizeForSpeed(2 * 1024 * 1024));
    }
}
