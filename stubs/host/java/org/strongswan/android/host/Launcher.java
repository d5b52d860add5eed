/*
 * The start's run under Robolectric (see Start): starts the API stand-in, taps the app's icon
 * with the launcher intent, lets the logo animation and the sign-in run, and prints the screen
 * the app reaches.
 */
package org.strongswan.android.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        Host.start();
        Host.launch();
        System.out.print(Host.describe());
    }
}
