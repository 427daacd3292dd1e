/*
 * Launches the app from two saved states and checks where it ends: on a fresh install, the login
 * start screen, with the first run recorded; with a saved login, Subjects.
 */
package com.tellelix.pms;

import static org.junit.Assert.assertEquals;

import com.tellelix.pms.CreateAccount.StartLoginButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void freshInstallEndsOnTheLoginStartScreenAndStoresTheFirstRun() throws Exception {
        Fixture.data(Fixture.DATA);
        assertEquals(StartLoginButton.class, Launch.launch().getClass());
        // A fresh install must store the string "1" under firstTimeDownload.
        assertEquals("1", Fixture.prefs().getString("firstTimeDownload", null));
    }

    @Test
    public void savedLoginEndsOnSubjects() throws Exception {
        Fixture.data(Fixture.DATA);
        Fixture.signedIn("CS101-Programming");
        assertEquals(Subjects.class, Launch.launch().getClass());
    }
}
