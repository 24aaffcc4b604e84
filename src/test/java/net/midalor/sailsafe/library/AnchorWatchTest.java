/*
 * Exercises the main screen, whose BtnActualizar toggle arms and disarms the anchor watch. open()
 * builds the activity with the help already marked read. arm() feeds a fix, clicks the toggle and
 * feeds the fix that becomes the anchor, then returns the started service. The tests cover
 * coordinate display, the arming paths (GPS off, no fix, reusing the previous anchor, empty
 * margin, refused permission), the alarm itself, disarming and when GPS updates stop after the
 * screen is left.
 */
package net.midalor.sailsafe.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.PeekService.class)
public class AnchorWatchTest {
    @Rule
    public final Host host = new Host();
    /**
     * Set by open(), which every test calls first.
     */
    private FondeoActivity main;
    private ToggleButton toggle;

    private ActivityController<FondeoActivity> open() {
        // Marks the help as read, so the first-run help screen does not start over the main
        // screen.
        host.app.getSharedPreferences("FondeoPrefs", 0).edit().putBoolean("HelpRead", true).commit();
        ActivityController<FondeoActivity> controller = Robolectric.buildActivity(FondeoActivity.class).setup();
        main = controller.get();
        toggle = main.findViewById(R.id.BtnActualizar);
        return controller;
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * The first fix gives the screen a location to arm from. The second, after the click, becomes
     * the anchor and starts the service that is returned.
     */
    private SailsafeService arm() {
        host.fix(Host.ORIGIN);
        toggle.performClick();
        host.fix(Host.ORIGIN);
        return host.startedService();
    }

    @Test
    public void mainScreenShowsEachFixInDegreesMinutesAndTheUnit() {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("opc_M_FT", "1").commit();
        open();

        // -36.5 is 36º with 0.5 × 60 = 30 minutes, south; -70.2 gives 12 minutes west. A 4 m
        // accuracy shows as 4 / 0.3048 = 13.12336 ft in this unit.
        host.fix(Host.location(-36.5, -70.2, 4));
        assertEquals("36º 30 S", text(R.id.edLatitud));
        assertEquals("70º 12 W", text(R.id.edLongitud));
        assertEquals("13.12336 ft", text(R.id.edPrecision));

        host.fix(Host.location(39.5, 2.625, 4));
        assertEquals("39º 30 N", text(R.id.edLatitud));
        // 0.625 × 60 = 37.5, so fractional minutes are kept.
        assertEquals("2º 37.5 E", text(R.id.edLongitud));
    }

    @Test
    public void armingWithGpsOffOffersTheLocationSettings() {
        open();
        host.fix(Host.ORIGIN);
        shadowOf(host.gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        // With a fix but the GPS off, arming shows the NoGPS dialog instead and leaves the toggle
        // off. The dialog's positive button opens the location settings.
        toggle.performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.main_NoGPS), shadowOf(dialog).getMessage().toString());
        assertFalse(toggle.isChecked());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(0);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        assertFalse(host.app.isAlarmActive());
    }

    @Test
    public void armingWithoutAFixShowsTheToastAndStaysOff() {
        open();

        // No fix has arrived yet, so the click shows the no-location toast and arms nothing.
        toggle.performClick();

        assertEquals(main.getString(R.string.main_NoLocation), ShadowToast.getTextOfLatestToast());
        assertFalse(toggle.isChecked());
        assertFalse(host.app.isAlarmActive());
    }

    @Test
    public void armingNearThePreviousAnchorOffersToReuseIt() {
        open();
        arm();
        // Disarms, which keeps the origin as the previous location; then the boat moves 100 m
        // east.
        toggle.performClick();
        host.fix(Host.at(90, 100));

        // Arming 100 m from the previous anchor asks whether to reuse it. Accepting makes the next
        // fix measure from the old anchor, so the distance is 100 and the anchor longitude is the
        // origin's.
        toggle.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.main_Pregunta_Origen), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(0);
        host.fix(Host.at(90, 100));

        assertEquals(Host.ORIGIN.getLongitude(), host.app.getCurrentLocation().getLongitude(), 1e-9);
        assertEquals(100, host.app.getDistance());
    }

    @Test
    public void theFirstFixAfterArmingBecomesTheAnchorAndStartsTheWatch() {
        open();
        host.fix(Host.ORIGIN);
        toggle.performClick();
        assertEquals(main.getString(R.string.main_AlarmaWait), toggle.getText().toString());

        // Until the first fix the toggle shows the waiting label. That fix switches it to the off
        // label and starts the service in the foreground as notification 1001, with the fix as
        // ORIGEN, margin 20 and NORMAL mode.
        host.fix(Host.ORIGIN);
        assertEquals(main.getString(R.string.main_AlarmaOff), toggle.getText().toString());
        SailsafeService service = host.startedService();
        assertEquals(1001, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(Host.ORIGIN.getLatitude(), ((android.location.Location) service.getExtras().getParcelable("ORIGEN")).getLatitude(), 1e-9);
        assertEquals(20, service.getExtras().getInt("MARGEN"));
        assertEquals(FondeoApplication.Mode.NORMAL, service.getExtras().getSerializable("MODO"));

        host.fix(Host.at(0, 30));
        assertEquals("30 m", text(R.id.edGarreo));
    }

    @Test
    public void anEmptyMarginArmsWithAZeroMargin() {
        open();
        ((EditText) main.findViewById(R.id.TxtMargen)).setText("");

        // An empty margin field arms with MARGEN 0 instead of failing.
        assertEquals(0, arm().getExtras().getInt("MARGEN"));
    }

    @Test
    public void aRefusedLocationPermissionOpensNoScreenAndLeavesTheAlarmOff() {
        open();
        host.fix(Host.ORIGIN);
        // Location permission is denied after the fix. Each of the three buttons then asks for it,
        // and the denial is fed back through onRequestPermissionsResult.
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        for (int button : new int[]{R.id.btnGoMap, R.id.btnGoConfig, R.id.BtnActualizar}) {
            main.findViewById(button).performClick();
            ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
            main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_DENIED});
        }

        // Drains every started intent; none of them may name a screen.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertNull(started.getComponent()); // only the permission requests
        }
        assertFalse(host.app.isAlarmActive());
    }

    @Test
    public void draggingOutOfTheZoneNotifiesSoundsAndCalls() {
        // Phone calls are enabled with a number, tfnActivo is set in FondeoPrefs and both phone
        // permissions are granted, so the alarm can place the call.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean("opc_Use_Phone", true).putString("opc_Telefono", "600123456").commit();
        host.app.getSharedPreferences("FondeoPrefs", 0).edit().putBoolean("tfnActivo", true).commit();
        shadowOf(host.app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        open();
        arm();

        // 30 m, past the 20 m margin, does not alarm yet; 35 m, farther again, does.
        host.fix(Host.at(0, 30));
        assertNull(host.notification(1000));
        host.fix(Host.at(0, 35));

        // The alarm uses the alarm channel with the alarma_FueraMargen text, plays the alarm
        // player and dials the stored number.
        Notification alarm = host.notification(1000);
        assertEquals("Channel alarm", alarm.getChannelId());
        assertEquals(main.getString(R.string.alarma_FueraMargen), alarm.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(host.app.getAlarmPlayer().isPlaying());
        Intent call = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:600123456", call.getDataString());
    }

    @Test
    public void disarmingStopsTheWatchAndKeepsTheAnchor() {
        open();
        SailsafeService service = arm();
        host.fix(Host.at(0, 30));
        host.fix(Host.at(0, 35));
        assertNotNull(host.notification(1000));

        // Disarming makes the service stop itself and removes the alarm and foreground
        // notifications. It clears the anchor but keeps it as the previous location, which the
        // reuse test relies on.
        toggle.performClick();

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(host.notification(1000));
        assertNull(host.notification(1001));
        assertFalse(host.app.isAlarmActive());
        assertNull(host.app.getCurrentLocation());
        assertEquals(Host.ORIGIN.getLatitude(), host.app.getPreviousLocation().getLatitude(), 1e-9);
    }

    @Test
    public void leavingTheScreenRemovesGpsUpdatesAfterTenSecondsUnlessTheFirstFixIsAwaited() throws Exception {
        ActivityController<FondeoActivity> controller = open();
        host.fix(Host.ORIGIN);
        host.app.setGpsWatchActive(false); // a leave, then a second one without a return between
        controller.pause();
        controller.resume();
        // Arming now waits for the first fix, so 10.5 s after leaving the screen the GPS listener
        // is still registered.
        toggle.performClick();
        controller.pause();
        // The test waits out the ten-second delay with a real sleep, so it runs for over 21 s of
        // wall time.
        Thread.sleep(10500);
        assertEquals(1, shadowOf(host.gps).getLocationUpdateListeners().size());

        controller.resume();
        // The second click ends the waiting, so the next leave removes the listener after the
        // delay, and returning registers it again.
        toggle.performClick();
        controller.pause();
        Thread.sleep(10500);
        assertTrue(shadowOf(host.gps).getLocationUpdateListeners().isEmpty());

        controller.resume();
        assertEquals(1, shadowOf(host.gps).getLocationUpdateListeners().size());
    }
}
