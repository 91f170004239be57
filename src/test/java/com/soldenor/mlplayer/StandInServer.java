package com.soldenor.mlplayer;

import elearning.stub.ELearningServer;

import org.junit.rules.ExternalResource;

/** A test's e-learning server stand-in: started on a free loopback port with the engine pointed at it; after the test the main screens close and it stops. */
final class StandInServer extends ExternalResource {

    private ELearningServer server;

    @Override
    protected void before() {
        server = ELearningServer.start(0);
        System.setProperty("mlplayer.server.url", server.url());
    }

    @Override
    protected void after() {
        AppFlow.closeMainScreens();
        System.clearProperty("mlplayer.server.url");
        server.stop();
    }

    String url() {
        return server.url();
    }

    /** Stops the server before the test ends: the app then finds it gone. */
    void stop() {
        server.stop();
    }
}
