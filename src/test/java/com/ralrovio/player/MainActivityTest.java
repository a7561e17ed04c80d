/*
 * Robolectric tests of the start screen: it goes full screen and, after a delay, starts
 * WebActivity, and it saves a "lang" value chosen from the saved setting and the system language
 * that each test's qualifiers set.
 */
package com.ralrovio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.WindowManager;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void splashOpensTheWebPlayerAfterItsDelay() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals("en", Utils.Ini(main, "lang"));

        // Host.waitFor idles the main looper in 10 ms steps, so a start posted with a delay can
        // fire; the 3000 ms limit is wall-clock time.
        assertTrue(Host.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 3000));
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "uk")
    public void systemLanguageOfTheRussianGroupGivesRussian() {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("ru", Utils.Ini(RuntimeEnvironment.getApplication(), "lang"));
        assertEquals("ru", Locale.getDefault().getLanguage());
    }

    @Test
    @Config(qualifiers = "ru")
    public void savedLanguageWinsOverTheSystem() {
        Utils.Ini(RuntimeEnvironment.getApplication(), "lang", "de");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("en", Utils.Ini(RuntimeEnvironment.getApplication(), "lang"));
    }
}
