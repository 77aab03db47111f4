package com.norbera.host;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (scripts/start.sh, see the README): starts the stand-in event server, launches
 * the app from its manifest's launcher activity as Android would, follows the screens the app opens,
 * prints what each shows and writes a PNG of it to target/screens, then replays the given touches.
 * Arguments come from target/start-args.txt, one per line: optional location: touches (the device's
 * position before the app starts), an optional URN (handed over as the launcher intent's "urn"
 * extra) or deep link (norberaaps18://...), then touches (see Host.touch).
 * With -Dapp.log=true the app's log goes to the output too; -Dapp.defines=<file> gives the event a
 * second defines file (Host.defines).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void start() throws Throwable {
        List<String> args = new ArrayList<>();
        File argsFile = new File("target/start-args.txt");
        if (argsFile.exists()) {
            for (String line : Files.readAllLines(argsFile.toPath(), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty()) {
                    args.add(line.trim());
                }
            }
        }
        // Set before the server and the app start, so the app's first log lines reach the output
        // as well.
        if (Boolean.getBoolean("app.log")) {
            ShadowLog.stream = System.out;
        }
        StandInServer server = new StandInServer();
        // The server is started before the app and stopped in finally, so a step that throws still
        // shuts it down.
        server.before();
        try {
            Host host = new Host(new File("target/screens"));
            if (System.getProperty("app.defines", "").length() > 0) {
                host.defines(new File(System.getProperty("app.defines")));
            }
            // a position given first is the device's when the app starts
            while (!args.isEmpty() && args.get(0).startsWith("location:")) {
                host.touch(args.remove(0));
            }
            Intent launch = host.launcherIntent();
            // Only the first remaining line can be a URN or a link. A link replaces the launcher
            // intent with a VIEW intent, which resolve then matches against the manifest.
            if (!args.isEmpty() && args.get(0).startsWith("urn:")) {
                launch.putExtra("urn", args.remove(0));
            } else if (!args.isEmpty() && args.get(0).startsWith("norbera")) {
                launch = new Intent(Intent.ACTION_VIEW, Uri.parse(args.remove(0)));
            }
            host.start(launch);
            // 15000 ms of app time (150 steps) for the first screen to settle before it is shown.
            host.run(15000);
            host.show();
            // Each touch already lets 1500 ms pass, so each show sees the screen after it.
            for (String touch : args) {
                host.touch(touch);
                host.show();
            }
        } finally {
            server.after();
        }
    }
}
