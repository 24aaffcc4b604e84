/*
 * Checks what FondeoActivity opens besides the watch: the first-run help, the update notes, the
 * help bubbles and the options menu. Each test sets FondeoPrefs flags (HelpRead, LastVersion,
 * isRated), builds fresh activities and reads the intents they start one at a time with started().
 * What each screen writes on pause decides what the next build of the main screen opens.
 */
package net.midalor.sailsafe.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.PopupWindow;
import android.widget.TextView;

import net.midalor.common.AppResources;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.PeekService.class)
public class HelpAndMenuTest {
    @Rule
    public final Host host = new Host();
    /**
     * Field initialisers run in declaration order when the test instance is built, so this reads
     * host.app from the rule object before any test runs.
     */
    private final SharedPreferences fondeoPrefs = host.app.getSharedPreferences("FondeoPrefs", 0);

    private Intent started(android.app.Activity activity) {
        // Pops the next started intent, or returns null when none remain.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String className(Intent intent) {
        return intent.getComponent().getClassName();
    }

    private PopupWindow bubble() {
        // idle(0) lets a posted popup appear before the latest one is fetched.
        Host.idle(0);
        return shadowOf(host.app).getLatestPopupWindow();
    }

    private static String text(PopupWindow bubble) {
        // The bubble's text view id comes from the common module's AppResources, not from this
        // library's.
        return ((TextView) bubble.getContentView().findViewById(AppResources.IdRes.help_tv)).getText().toString();
    }

    private static void touchOutside(PopupWindow bubble) {
        long now = SystemClock.uptimeMillis();
        // An ACTION_OUTSIDE touch on the bubble's root view dismisses it and brings up the next
        // one.
        bubble.getContentView().getRootView().dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
    }

    @Test
    public void theFirstRunOpensTheHelpWithTheVersionUntilItIsRead() {
        // With HelpRead unset, the first main screen starts HelpActivity.
        FondeoActivity main = Robolectric.buildActivity(FondeoActivity.class).setup().get();
        Intent toHelp = started(main);
        assertEquals(HelpActivity.class.getName(), className(toHelp));

        ActivityController<HelpActivity> help = Robolectric.buildActivity(HelpActivity.class, toHelp).setup();
        String shown = ((TextView) help.get().findViewById(R.id.textoAyuda)).getText().toString();
        // The help text begins with the name-and-version line.
        assertTrue(shown, shown.startsWith("Sailsafe V1.0\n"));
        assertTrue(shown.contains("Set the margin"));
        help.get().findViewById(R.id.btnAyudaOK).performClick();
        Intent back = started(help.get());
        assertEquals(FondeoActivity.class.getName(), className(back));
        // OK returns to the main screen with CLEAR_TOP. Pausing the help stores it as read, so a
        // new main screen starts nothing.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        help.pause();

        assertNull(started(Robolectric.buildActivity(FondeoActivity.class).setup().get()));
    }

    @Test
    public void anotherStoredVersionOpensTheUpdateNotesOnce() {
        // A stored LastVersion of 0 opens nothing and 99 opens the notes; leaving the notes writes
        // back 1.
        fondeoPrefs.edit().putBoolean("HelpRead", true).putInt("LastVersion", 0).commit();
        assertNull(started(Robolectric.buildActivity(FondeoActivity.class).setup().get()));
        fondeoPrefs.edit().putInt("LastVersion", 99).commit();

        Intent toNotes = started(Robolectric.buildActivity(FondeoActivity.class).setup().get());
        assertEquals(UpdateInfoActivity.class.getName(), className(toNotes));

        ActivityController<UpdateInfoActivity> notes = Robolectric.buildActivity(UpdateInfoActivity.class, toNotes).setup();
        assertTrue(((TextView) notes.get().findViewById(R.id.textoActualiza)).getText().toString().startsWith("What is new"));
        notes.get().findViewById(R.id.btnActualizaOK).performClick();
        assertEquals(FondeoActivity.class.getName(), className(started(notes.get())));
        notes.pause();
        assertEquals(1, fondeoPrefs.getInt("LastVersion", 0));
    }

    @Test
    public void theHelpBubblesShowOnceEachInOrder() {
        // setGpsReady(true) is the state whose first bubble is the free-edition one.
        host.app.setGpsReady(true);
        fondeoPrefs.edit().putBoolean("HelpRead", true).commit();
        Robolectric.buildActivity(FondeoActivity.class).setup();
        PopupWindow first = bubble();
        assertEquals(host.app.getString(R.string.help_Fondeo_FreeVersion), text(first));

        // Touching outside closes the first bubble and shows the second.
        touchOutside(first);
        PopupWindow second = bubble();
        assertFalse(first.isShowing());
        assertEquals(host.app.getString(R.string.help_opc_AutoAlarmReset), text(second));
        touchOutside(second);

        // Each shown bubble is kept as true under its index in its own preferences file, and
        // pref_active turns false after the last one. A new main screen then shows no bubble, so
        // the latest popup is still the second.
        SharedPreferences kept = host.app.getSharedPreferences("help_fondeo_freeversion", 0);
        assertTrue(kept.getBoolean("0", false));
        assertTrue(kept.getBoolean("1", false));
        assertFalse(kept.getBoolean("pref_active", true));
        Robolectric.buildActivity(FondeoActivity.class).setup();
        assertEquals(second, bubble());
    }

    @Test
    public void theMenuOpensSettingsAndHelpAndRatesOnce() {
        fondeoPrefs.edit().putBoolean("HelpRead", true).commit();
        ActivityController<FondeoActivity> controller = Robolectric.buildActivity(FondeoActivity.class).setup();
        FondeoActivity main = controller.get();
        shadowOf(main).clickMenuItem(R.id.MenuConfig);
        assertEquals(PantallaPreferencias.class.getName(), className(started(main)));
        shadowOf(main).clickMenuItem(R.id.MenuAyuda);
        assertEquals(HelpActivity.class.getName(), className(started(main)));

        shadowOf(main).clickMenuItem(R.id.MenuRateApp);
        // Rate opens the store page of the free package.
        assertEquals("market://details?id=net.midalor.sailsafeFree", started(main).getDataString());

        // A fresh menu built after rating hides the rate item, and pausing the activity stores
        // isRated.
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.MenuRateApp).isVisible());
        controller.pause();
        assertTrue(fondeoPrefs.getBoolean("isRated", false));
    }

    @Test
    public void rateFallsBackToTheWebPageThenToTheError() {
        fondeoPrefs.edit().putBoolean("HelpRead", true).commit();
        FondeoActivity main = Robolectric.buildActivity(FondeoActivity.class).setup().get();
        // checkActivities(true) makes starting an unresolvable intent fail, so with neither the
        // store nor a browser available the error toast shows.
        shadowOf(host.app).checkActivities(true);
        shadowOf(main).clickMenuItem(R.id.MenuRateApp);
        assertEquals(main.getString(R.string.error_no_google_play), ShadowToast.getTextOfLatestToast());

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=net.midalor.sailsafeFree"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Registering a browser for the web address makes rate fall back to that page.
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(main).clickMenuItem(R.id.MenuRateApp);
        assertEquals(web.getData(), started(main).getData());
    }
}
