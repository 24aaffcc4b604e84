/*
 * Tests the preferences screen, PantallaPreferencias, by calling its change and click listeners
 * directly as the framework would. Tests also call the app's loadPreferences, which turns the
 * stored strings into the values that the main screen and the service get. Each test writes the
 * default shared preferences before opening a screen or loading, since both read them at that
 * point.
 */
package net.midalor.sailsafe.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.MediaPlayer;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.midalor.sailsafe.library.FondeoApplication.Mode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.PeekService.class)
public class SettingsTest {
    /**
     * Every option that must appear on the screen; each of these keys has to resolve to a
     * preference.
     */
    private static final String[] KEYS = {"opc_IncVolume", "opc_BattLevel", "opc_Use_Phone", "opc_KeepScrOn",
        "opc_M_FT", "opc_AutoReactivation", "opc_Telefono", "opc_resetByPhone", "opc_Tono", "opc_GPS_lost_time",
        "opc_silent_alarm_after", "opc_MinWindSectorWarn", "opc_Mode", "opc_respondToCmd"};

    @Rule
    public final Host host = new Host();
    private PantallaPreferencias screen;

    @SuppressWarnings("deprecation")
    private <T extends Preference> T pref(String key) {
        return (T) screen.findPreference(key);
    }

    private PantallaPreferencias open() {
        screen = Robolectric.buildActivity(PantallaPreferencias.class).setup().get();
        return screen;
    }

    /** The text left after typing each key into the option's field. */
    private String typed(String key, String keys) {
        // Types one character at a time, so the field's filters judge each keystroke as they would
        // during real typing.
        EditText field = ((EditTextPreference) pref(key)).getEditText();
        field.setText("");
        for (char c : keys.toCharArray()) field.append(String.valueOf(c));
        return field.getText().toString();
    }

    /** What the screen answers when the user picks this value, as the framework asks it. */
    private boolean change(String key, Object value) {
        Preference preference = pref(key);
        return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    private String latestDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private void prefs(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString(key, value).commit();
    }

    @Test
    public void everyOptionShowsAndTheNumberFieldsFilterWhatIsTyped() {
        open();
        for (String key : KEYS) assertNotNull(key, pref(key));
        // The remote command option starts disabled. Battery level refuses the third digit of 500
        // and drops a leading zero, as the GPS lost time does, while silence-after accepts a lone
        // 0.
        assertFalse(pref("opc_respondToCmd").isEnabled());

        assertEquals("50", typed("opc_BattLevel", "500"));
        assertEquals("9", typed("opc_BattLevel", "09"));
        assertEquals("1", typed("opc_GPS_lost_time", "01"));
        assertEquals("0", typed("opc_silent_alarm_after", "0"));
    }

    @Test
    public void aPhoneNumberOfOneToFourCharactersIsRefused() {
        open();
        // Four characters are refused with the minimum-length message. Five are accepted, and so
        // is an empty number.
        assertFalse(change("opc_Telefono", "1234"));
        assertEquals(host.app.getString(R.string.pref_tel_min_char), latestDialogMessage());
        assertTrue(change("opc_Telefono", "12345"));
        assertTrue(change("opc_Telefono", ""));
    }

    @Test
    public void aToneIsPlayedUntilItsDialogIsClosedAndBadGpsIsWarned() {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> players.add(player));
        open();

        // Tone "2" plays a looping sample under a dialog, and closing the dialog must release the
        // player, leaving it in END. Mode "3" is accepted but warns about bad GPS.
        assertTrue(change("opc_Tono", "2"));
        assertTrue(players.get(0).isLooping());
        assertTrue(players.get(0).isPlaying());
        AlertDialog sample = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app.getString(R.string.pref_msg_test_sound), shadowOf(sample).getMessage().toString());
        sample.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(0);
        assertSame(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

        assertTrue(change("opc_Mode", "3"));
        assertEquals(host.app.getString(R.string.pref_aviso_modoBadGPS), latestDialogMessage());
    }

    @Test
    public void phoneUseEnablesItsOptionsAndAsksForPermissionsAndARefusalUnticksIt() {
        open();
        CheckBoxPreference usePhone = pref("opc_Use_Phone");
        assertFalse(pref("opc_Telefono").isEnabled());

        // setChecked alone does not fire the click listener, so the test calls it as a tap would
        // after the box changes.
        usePhone.setChecked(true);
        usePhone.getOnPreferenceClickListener().onPreferenceClick(usePhone);

        assertTrue(pref("opc_Telefono").isEnabled());
        assertTrue(pref("opc_resetByPhone").isEnabled());
        // Ticking enables the number and reset options and asks for CALL_PHONE with request code
        // 10000.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(10000, request.requestCode);
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);

        // Denying the permissions unticks phone use, disables the number again and shows why it is
        // needed.
        screen.onRequestPermissionsResult(10000, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        assertFalse(usePhone.isChecked());
        assertFalse(pref("opc_Telefono").isEnabled());
        assertEquals(host.app.getString(R.string.permisos_explicaUsePhone), latestDialogMessage());
    }

    @Test
    public void theFreeEditionOffersTheStoreForTheProOptionsAndKeepsThem() {
        host.app.setGpsReady(true);
        // Auto reactivation stored as on is shown as off in the free edition.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("opc_AutoReactivation", true).commit();
        open();
        assertFalse(((CheckBoxPreference) pref("opc_AutoReactivation")).isChecked());

        for (String key : new String[]{"opc_AutoReactivation", "opc_resetByPhone", "opc_MinWindSectorWarn"}) {
            // The dialog record is reset for each key, so the message read is the one that key
            // raised, not one left over from the previous key.
            ShadowAlertDialog.reset();
            // The wind warning option takes a string, while the two checkboxes take a Boolean.
            assertFalse(key, change(key, key.equals("opc_MinWindSectorWarn") ? "10" : true));
            assertEquals(host.app.getString(R.string.app_SoloPro), latestDialogMessage());
        }
        assertFalse(((CheckBoxPreference) pref("opc_resetByPhone")).isChecked());
    }

    @Test
    public void theMainScreenAppliesTheUnitAndThePhoneNumber() {
        // Feet, phone use and a number are stored with the phone permissions granted. The main
        // screen then labels the margin in ft, shows 0 ft in the distance field and enables the
        // call option with the number.
        shadowOf(host.app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        prefs("opc_M_FT", "1");
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("opc_Use_Phone", true).commit();
        prefs("opc_Telefono", "600123456");
        host.app.getSharedPreferences("FondeoPrefs", 0).edit().putBoolean("HelpRead", true).commit();

        FondeoActivity main = Robolectric.buildActivity(FondeoActivity.class).setup().get();

        assertEquals("Margin(ft)", ((TextView) main.findViewById(R.id.lb_Margen)).getText().toString());
        assertEquals("0 ft", ((TextView) main.findViewById(R.id.edGarreo)).getText().toString());
        assertEquals("Call: 600123456", ((TextView) main.findViewById(R.id.cbLlamarA)).getText().toString());
        assertTrue(main.findViewById(R.id.cbLlamarA).isEnabled());
    }

    @Test
    public void loadingTheSettingsConvertsThemAndKeepsThePhoneNumberOnlyWithPhoneUse() {
        // Stored strings are converted on load. GPS lost "5" reaches the service as 10000, silence
        // "2" as 120000 ms, mode "3" as BADGPS and tone "1" as the bell sound. The number is
        // stored but phone use is not, so the service gets an empty TELEFONO even with the phone
        // notified.
        prefs("opc_GPS_lost_time", "5");
        prefs("opc_silent_alarm_after", "2");
        prefs("opc_Mode", "3");
        prefs("opc_Tono", "1");
        prefs("opc_MinWindSectorWarn", "15");
        prefs("opc_Telefono", "600123456");
        host.app.setPhoneNotified(true);

        host.app.loadPreferences();
        host.app.setAlarmActive(true);
        host.app.setCurrentLocation(Host.ORIGIN);
        SailsafeService service = host.startedService();

        assertEquals(10000, service.getExtras().getInt("GPS_LOST_TIME"));
        assertEquals(120000, service.getExtras().getInt("STOP_SOUND_AFTER"));
        assertEquals(Mode.BADGPS, service.getExtras().getSerializable("MODO"));
        assertEquals(R.raw.bell, host.app.getSoundResId());
        assertEquals(15, host.app.getMinWindSector());
        assertEquals("", service.getExtras().getString("TELEFONO"));
    }

    @Test
    public void anArmedWatchRestartsOnlyWhenASettingChanged() {
        // Reloading unchanged settings keeps the very same anchor object. Changing silence-after
        // while armed keeps the watch armed but clears the current location, and the anchor is
        // kept as the previous location.
        prefs("opc_GPS_lost_time", "5");
        host.watch(20, 0, 0, 0, Mode.NORMAL);
        Location anchor = host.app.getCurrentLocation();

        host.app.loadPreferences();
        assertSame(anchor, host.app.getCurrentLocation());

        prefs("opc_silent_alarm_after", "3");
        host.app.loadPreferences();

        assertTrue(host.app.isAlarmActive());
        assertNull(host.app.getCurrentLocation());
        assertEquals(anchor.getLatitude(), host.app.getPreviousLocation().getLatitude(), 1e-9);
    }
}
