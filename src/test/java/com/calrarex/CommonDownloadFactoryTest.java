/*
 * Exercises the shared download factory directly. A task without a URL is refused with an empty
 * string, two tasks for one URL run as a single download, and cancelling reports stop and leaves a
 * partial file. Adding the task again completes and unpacks it. The server sends about 1,000,000
 * bytes a second, so the 3,000,000-byte file takes about three seconds, which leaves time to
 * cancel mid-transfer.
 */
package com.calrarex;

import static com.calrarex.AppHost.*;
import static org.junit.Assert.*;

import android.os.Environment;

import com.calrarex.Util.CommonDownloadFactory;
import com.calrarex.Util.CommonDownloadTask;
import com.calrarex.stub.RomServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CommonDownloadFactoryTest {

    @Rule
    public TemporaryFolder server = new TemporaryFolder();

    @Test
    public void queuesOneTaskAnUrlCancelsItAndUnpacksItWhenResumed() throws Exception {
        long size = 3000000;
        RomServer.writeRom(new File(server.getRoot(), "cancel.zip"), size);
        RomServer host = serve(server.getRoot(), 1000000);
        try {
            String dir = Environment.getExternalStorageDirectory() + "/";
            String url = "http://downloads.example/cancel.zip";
            CommonDownloadFactory factory = CommonDownloadFactory.get();
            assertEquals("", factory.addTask(new CommonDownloadTask(null, "none.zip", dir, size)));

            Events events = new Events();
            Events removed = new Events();
            // This listener is removed before any task starts, and the check after cancelling
            // confirms it received nothing.
            factory.removeListener(removed);
            assertEquals(url, factory.addTask(new CommonDownloadTask(url, "first.zip", dir, size)));
            // The second task for the same URL still returns the URL but never downloads:
            // second.zip is never created, and only one start is recorded.
            assertEquals(url, factory.addTask(new CommonDownloadTask(url, "second.zip", dir, size)));
            idleUntil(() -> !events.progress.isEmpty());
            factory.cancelTask(url);
            idleUntil(events::ended);

            assertEquals("[start, stop]", events.seen.toString());
            // Cancelling keeps the partial first.zip on disk rather than deleting it.
            assertTrue(new File(dir, "first.zip").length() < size);
            assertFalse(new File(dir, "second.zip").exists());
            assertTrue(removed.seen.isEmpty() && removed.progress.isEmpty());

            Events resumed = new Events();
            factory.addTask(new CommonDownloadTask(url, "first.zip", dir, size));
            idleUntil(resumed::ended);
            assertEquals("[start, finish]", resumed.seen.toString());
            // By the time finish is reported, the zip's single entry has been unpacked under dir.
            assertTrue(new File(dir, "FireEmblemU/FireEmblemU").isFile());
        } finally {
            stop(host);
        }
    }
}
