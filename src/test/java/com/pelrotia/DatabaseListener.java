package com.pelrotia;

import firebase.stub.DatabaseServer;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Starts the database stand-in once for the whole run, outside Robolectric's sandbox, before
 * Robolectric changes the JVM's security providers.
 */
public class DatabaseListener extends RunListener {

    @Override
    public void testRunStarted(Description description) throws Exception {
        DatabaseServer.start();
    }
}
