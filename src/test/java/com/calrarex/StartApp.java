/*
 * Runs the app once, as a user on Wi-Fi who allows storage, with a local RomServer at 6,000,000
 * bytes a second. It prints each progress report, each change of the status text, and what the
 * started emulator screen shows. The status is sampled inside the idleUntil condition between
 * looper passes, so a text that lasts less than one pass can go unprinted.
 */
package com.calrarex;

import static com.calrarex.AppHost.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrarex.arc.EmuActivity;
import com.calrarex.stub.RomServer;
import com.wufun.gba_hywzlhzj_net.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Starts the app in Robolectric, its host, and prints what the screens show (README: the start).
 * Not a test: it asserts nothing, and surefire's default includes leave it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Rule
    public TemporaryFolder server = new TemporaryFolder();

    /**
     * The last status text printed, so each text prints once per change.
     */
    private String shown = "";

    @Test
    public void start() throws Exception {
        RomServer.writeRom(new File(server.getRoot(), ROM_PATH), ROM_SIZE);
        RomServer host = serve(server.getRoot(), 6000000);
        try {
            final DownLoadActivity activity = launchOnWifiAllowed().get();
            // The anonymous Events registers itself when built. Only onProgress is replaced; the
            // other callbacks still record into seen.
            new Events() {
                @Override
                public void onProgress(String url, int percent, String speed) {
                    System.out.println("progress: " + percent + "% at " + speed);
                }
            };
            idleUntil(() -> {
                String text = ((TextView) activity.findViewById(R.id.tv_decompression)).getText().toString();
                if (!text.equals(shown)) {
                    System.out.println("status: " + text);
                    shown = text;
                }
                return activity.isFinishing();
            });
            // The intent the download screen started is replayed into EmuActivity so its content
            // can be read.
            Intent game = shadowOf(activity).getNextStartedActivity();
            EmuActivity emu = Robolectric.buildActivity(EmuActivity.class, game).setup().get();
            ViewGroup content = emu.findViewById(android.R.id.content);
            // EmuActivity sets a single TextView as its content view, so it is the first child of
            // the content frame.
            System.out.println("EmuActivity shows:\n" + ((TextView) content.getChildAt(0)).getText());
        } finally {
            stop(host);
        }
    }
}
