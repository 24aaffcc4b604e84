/*
 * Starts the free launcher and then the main screen it opens, and checks that screen's default
 * labels.
 */
package net.midalor.sailsafeFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import net.midalor.sailsafe.library.FondeoActivity;
import net.midalor.sailsafe.library.FondeoApplication;
import net.midalor.sailsafe.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherMarksTheFreeEditionAndOpensTheMainScreen() {
        SailsafeFreeActivity launcher = Robolectric.buildActivity(SailsafeFreeActivity.class).setup().get();

        // The launcher must leave the application with GPS ready before it hands over to
        // FondeoActivity.
        assertTrue(((FondeoApplication) launcher.getApplication()).isGpsReady());
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(FondeoActivity.class.getName(), next.getComponent().getClassName());

        // The main screen is built from the launcher's own intent, so any extras it set reach it.
        // The expected defaults are a margin of 20 and no call target.
        FondeoActivity main = Robolectric.buildActivity(FondeoActivity.class, next).setup().get();
        assertEquals("Margin(m)", ((TextView) main.findViewById(R.id.lb_Margen)).getText().toString());
        assertEquals("20", ((TextView) main.findViewById(R.id.TxtMargen)).getText().toString());
        assertEquals("Call: (not set)", ((TextView) main.findViewById(R.id.cbLlamarA)).getText().toString());
    }
}
