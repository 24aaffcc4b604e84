/*
 * Checks the watch service's alarm rules by arming watches through Host and feeding it fixes.
 * host.watch takes margin, inner margin, sector, turn and mode and returns the started
 * SailsafeService; host.fix delivers one location. host.notification(1000) is the alarm
 * notification, or null when none is showing. Tests that arm more than once call disarm() between
 * watches, so an earlier alarm cannot satisfy a later check.
 */
package net.midalor.sailsafe.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import java.util.List;

import net.midalor.sailsafe.library.FondeoApplication.Mode;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The rules of LocChangedIntentReceiver, fed through the service as the app arms it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.PeekService.class)
public class AlarmRulesTest {
    @Rule
    public final Host host = new Host();

    /**
     * Runs before every test. The SMS test treats setGpsReady(true) as the free edition, and the
     * reactivation test clears it again before arming.
     */
    @Before
    public void freeEdition() {
        host.app.setGpsReady(true);
    }

    private String alarmText() {
        Notification alarm = host.notification(1000);
        return alarm == null ? null : alarm.extras.getString(Notification.EXTRA_TEXT);
    }

    /** Whether one fix at this bearing and distance alarms a fresh CONTINUO watch of this zone. */
    private boolean alarms(int margin, int inner, int sector, int turn, double bearing, double metres) {
        host.watch(margin, inner, sector, turn, Mode.CONTINUO);
        host.fix(Host.at(bearing, metres));
        return disarm();
    }

    /** Whether the watch has alarmed; it is stopped and its notifications go. */
    private boolean disarm() {
        // Read before clearing. setAlarmActive(false) and cancelAll make the next watch start with
        // notification 1000 absent; otherwise a stale alarm would count as a new one.
        boolean alarmed = host.notification(1000) != null;
        host.app.setAlarmActive(false);
        host.notifications.cancelAll();
        return alarmed;
    }

    /** How many fixes 40 m north, after three at the anchor, a watch in this mode takes to alarm. */
    private int fixesToAlarm(Mode mode) {
        host.watch(20, 0, 0, 0, mode);
        // Three fixes at the anchor come first, so every mode starts from the same history. The 40
        // m fixes that follow are 20 m past the 20 m margin.
        for (int i = 0; i < 3; i++) host.fix(Host.ORIGIN);
        int fixes = 0;
        // Capped at 20 fixes so that a mode that never alarms still ends the loop; in that case
        // the method returns 20.
        while (host.notification(1000) == null && fixes < 20) {
            host.fix(Host.at(0, 40));
            fixes++;
        }
        disarm();
        return fixes;
    }

    @Test
    public void insideTheSectorTheInnerMarginIsTheLimitAlsoWhenTheSectorWraps() {
        // Turn 0, sector 90: the angle runs counter-clockwise from east, so the sector is the NE quarter.
        assertTrue(alarms(50, 20, 90, 0, 45, 30));
        // At 15 m inside the sector the boat is within the 20 m inner margin.
        assertFalse(alarms(50, 20, 90, 0, 45, 15));
        // Bearing 225 is outside the sector, where the 50 m margin applies: 30 m is quiet and 60 m
        // alarms.
        assertFalse(alarms(50, 20, 90, 0, 225, 30));
        assertTrue(alarms(50, 20, 90, 0, 225, 60));
        // Turn 300, sector 100: from 300 past 360 to 40, i.e. bearings 50 to 150.
        assertTrue(alarms(50, 20, 100, 300, 100, 30));
        assertTrue(alarms(50, 20, 100, 300, 70, 30));
        // Bearing 250 lies outside 50 to 150, so 30 m is held to the 50 m margin.
        assertFalse(alarms(50, 20, 100, 300, 250, 30));
    }

    @Test
    public void normalModeHoldsTheAlarmWhileTheBoatIsNotMovingAway() {
        host.watch(20, 0, 0, 0, Mode.NORMAL);
        // With a 20 m margin, fixes at 30, 10, 30 and 28 m raise nothing, because the last one is
        // closer than the one before it. The next fix, 29 m, is farther than 28 m and alarms.
        host.fix(Host.at(0, 30));
        host.fix(Host.at(0, 10));
        host.fix(Host.at(0, 30));
        host.fix(Host.at(0, 28));
        assertNull(host.notification(1000));

        host.fix(Host.at(0, 29));
        assertEquals(host.app.getString(R.string.alarma_FueraMargen), alarmText());
    }

    @Test
    public void eachModeFiltersTheFixesItsOwnWay() {
        // After three fixes at the anchor, NORMAL and FINO alarm on the third 40 m fix, CONTINUO
        // on the second and BADGPS on the seventh.
        assertEquals(3, fixesToAlarm(Mode.NORMAL));
        assertEquals(3, fixesToAlarm(Mode.FINO));
        assertEquals(2, fixesToAlarm(Mode.CONTINUO));
        assertEquals(7, fixesToAlarm(Mode.BADGPS));
    }

    @Test
    public void badGpsKeepsNoMoreThanTenFixesInItsHistories() {
        SailsafeService service = host.watch(20, 0, 0, 0, Mode.BADGPS);
        // Twelve fixes are two more than the cap. The private fields are read by name, so renaming
        // locationReceiver or any of the three lists breaks this test.
        for (int i = 0; i < 12; i++) host.fix(Host.ORIGIN);
        LocChangedIntentReceiver receiver = ReflectionHelpers.getField(service, "locationReceiver");
        for (String history : new String[]{"rawSamples", "estimateHistory", "filteredHistory"}) {
            assertEquals(10, ((List<?>) ReflectionHelpers.getField(receiver, history)).size());
        }
    }

    @Test
    public void aSecondStartOfTheRunningWatchReplacesItsReceivers() {
        SailsafeService service = host.watch(20, 0, 0, 0, Mode.NORMAL);
        host.app.setCurrentLocation(Host.ORIGIN);
        // Starts the running service again with startId 2. Afterwards both broadcasts and the GPS
        // must each have exactly one registration, so a restart replaces the registrations rather
        // than adding to them.
        service.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);

        assertEquals(1, shadowOf(host.app).getReceiversForIntent(new Intent("com.google.app.net.midalor.fondeo.LOCATION_CHANGED")).size());
        assertEquals(1, shadowOf(host.app).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).size());
        assertEquals(1, shadowOf(host.gps).getLocationUpdatePendingIntents().size());
    }

    @Test
    public void aWatchStoppedFromOutsideHearsNoMoreFixes() {
        host.watch(20, 0, 0, 0, Mode.NORMAL).onDestroy(); // as Android does on a stopService

        // onDestroy alone must remove the GPS updates and the battery receiver. The later 30 m and
        // 35 m fixes must then raise no alarm.
        assertTrue(shadowOf(host.gps).getLocationUpdatePendingIntents().isEmpty());
        assertFalse(shadowOf(host.app).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)));
        host.fix(Host.at(0, 30));
        host.fix(Host.at(0, 35));
        assertNull(host.notification(1000));
    }

    @Test
    public void noFixWithinTheGpsLostTimeAlarms() {
        host.watch(20, 0, 0, 0, Mode.NORMAL);
        host.fix(Host.ORIGIN);
        // 59 s after the last fix is still quiet, and 61 s raises the GPS-lost text, so the limit
        // lies between the two.
        Host.idle(59);
        assertNull(host.notification(1000));

        Host.idle(2);
        assertEquals(host.app.getString(R.string.alarma_GPSNoDisponible), alarmText());
    }

    @Test
    public void disablingTheGpsAlarmsAtOnce() {
        host.watch(20, 0, 0, 0, Mode.NORMAL);

        shadowOf(host.gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Host.idle(0);

        assertEquals(host.app.getString(R.string.alarma_GPSDeshabilitado), alarmText());
    }

    @Test
    public void withAutoReactivationAFixBackInsideRestartsTheWatch() {
        host.app.setGpsReady(false);
        SailsafeService service = host.watch(20, 0, 0, 0, Mode.NORMAL);
        assertTrue(service.getExtras().getBoolean("AUTOREACTIVATE"));
        host.fix(Host.at(0, 30));
        host.fix(Host.at(0, 35));
        assertNotNull(host.notification(1000));

        // A fix 5 m from the anchor, back inside the 20 m margin, clears both the alarm
        // notification and the anchor while the watch stays active.
        host.fix(Host.at(0, 5));
        assertNull(host.notification(1000));
        assertTrue(host.app.isAlarmActive());
        assertNull(host.app.getCurrentLocation());

        // The next fix restarts the service. Its ORIGEN is the old anchor, not this fix 5 m north
        // of it.
        host.fix(Host.at(0, 5));
        Location origin = host.startedService().getExtras().getParcelable("ORIGEN");
        assertEquals(Host.ORIGIN.getLatitude(), origin.getLatitude(), 1e-9);
    }

    @Test
    public void inFeetTheZoneIsSentAndComparedInMetres() {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("opc_M_FT", "1").commit();
        SailsafeService service = host.watch(66, 33, 0, 0, Mode.NORMAL);
        // 66 ft and 33 ft are sent rounded to metres: 66 × 0.3048 = 20.1 gives 20, and 33 × 0.3048
        // = 10.06 gives 10.
        assertEquals(20, service.getExtras().getInt("MARGEN"));
        assertEquals(10, service.getExtras().getInt("MARGENINT"));

        // 25 m and 30 m are beyond the 20 m margin yet far below 66, so the alarm proves the
        // comparison is made in metres.
        host.fix(Host.at(0, 25));
        host.fix(Host.at(0, 30));
        assertNotNull(host.notification(1000));
    }
}
