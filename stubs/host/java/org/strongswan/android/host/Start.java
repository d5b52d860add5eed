/*
 * The start (stand-in for a phone's launcher): `mvn test-compile exec:exec@start`. Robolectric is
 * the Android host here, so this runs Launcher under Robolectric's runner and prints what it saw.
 */
package org.strongswan.android.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class Start {

    private Start() {
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
