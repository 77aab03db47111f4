package com.norbera.host;

import com.norbera.common.App;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import standin.EventServer;

/**
 * Runs the stand-in event server (stubs/server) on 127.0.0.1:8888, where the bundled defines point.
 * Each test begins as a new start of the app: what an earlier test of the class left in the app's
 * data is dropped, as App.resetData() does when the splash sets the data up.
 */
public class StandInServer extends ExternalResource {
    private EventServer server;

    @Override
    protected void before() throws Throwable {
        // Reset before the server starts, so no test sees data left by an earlier one.
        App.resetData();
        server = new EventServer(Paths.get("stubs/server/data"));
        server.start(8888);
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Copies the folder from to the new folder to (e.g. server data or an event a test then changes). */
    public static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                // Files.walk yields from itself first, and it relativizes to the empty path, so to
                // itself is created first. Copying fails if to already exists. Walk order makes
                // each folder before its files.
                Files.copy(f, to.resolve(from.relativize(f).toString()));
            }
        }
    }
}
