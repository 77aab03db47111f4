package com.norbera.host;

import org.junit.rules.ExternalResource;

import java.nio.file.Paths;

import standin.EventServer;

/** Runs the stand-in event server (stubs/server) on 127.0.0.1:8888, where the bundled defines point. */
public class StandInServer extends ExternalResource {
    private EventServer server;

    @Override
    protected void before() throws Throwable {
        server = new EventServer(Paths.get("stubs/server/data"));
        server.start(8888);
    }

    @Override
    protected void after() {
        server.stop();
    }
}
