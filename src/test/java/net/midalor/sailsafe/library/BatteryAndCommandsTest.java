/*
 * Checks how a running watch reacts to battery broadcasts, to SMS commands and to calls from the
 * owner's number. The helpers broadcast a battery change, a raw received SMS or a phone state
 * change, then idle the looper so the receivers run before the asserts. reply() reads the last SMS
 * the app sent. Watches are armed through host.watch, as in the other service tests.
 */
package net.midalor.sailsafe.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import net.midalor.sailsafe.library.FondeoApplication.Mode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.PeekService.class)
public class BatteryAndCommandsTest {
    /**
     * Written with '+' and 11 digits, the odd case that the PDU builder pads.
     */
    private static final String OWNER = "+34600123456";

    @Rule
    public final Host host = new Host();

    /**
     * A scale of 100 makes the level equal the percentage shown in the alarm text.
     */
    private void battery(int status, int level) {
        host.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        Host.idle(0);
    }

    private String alarmText() {
        Notification alarm = host.notification(1000);
        return alarm == null ? null : alarm.extras.getString(Notification.EXTRA_TEXT);
    }

    private void owner(String number, boolean resetByPhone) {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("opc_Use_Phone", true)
                .putString("opc_Telefono", number).putBoolean("opc_resetByPhone", resetByPhone).commit();
    }

    /** A received SMS (3GPP SMS-DELIVER, UCS-2 text) as the radio hands it over. */
    private void sms(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // For "+34600123456", 12 characters with the '+' is even, so the 11 digits get an F:
        // 34600123456F.
        String digits = from.replace("+", "") + (from.length() % 2 == 0 ? "F" : "");
        pdu.write(0);
        pdu.write(4);
        // The digit count without the padding, 11 here.
        pdu.write(from.replace("+", "").length());
        pdu.write(0x91);
        for (int i = 0; i < digits.length(); i += 2) {
            // Each pair is written swapped: 34 becomes 0x43 and the final 6F becomes 0xF6.
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0);
        pdu.write(8);
        pdu.write(new byte[]{0x62, 0x21, 0x61, 0x21, 0, 0, 0}, 0, 7);
        // UTF-16BE takes two bytes per character, and the length written before the body is its
        // byte count, 12 for STATUS.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        host.app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp"));
        Host.idle(0);
    }

    private String reply() {
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // Gives destination|text, or null when nothing has been sent.
        return sent == null ? null : sent.getDestinationAddress() + "|" + sent.getText();
    }

    private void call(String state, String number) {
        host.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        Host.idle(0);
    }

    @Test
    public void aLowBatteryWhileDischargingAlarmsWithThePercentage() {
        host.watch(20, 0, 0, 0, Mode.NORMAL);

        // 9 % while discharging is at or below the threshold. The text carries the percentage, the
        // notification is insistent and the second player sounds.
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 9);

        assertEquals("Battery very low (9%). Connect the charger.", alarmText());
        assertTrue((host.notification(1000).flags & Notification.FLAG_INSISTENT) != 0);
        assertTrue(host.app.getSecondPlayer().isPlaying());
    }

    @Test
    public void theThresholdFallsBackToTenAndAnUnknownStateAlarms() {
        // "0" is not used as the threshold, but 10 is, inclusively: 11 % stays quiet and 10 %
        // alarms.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("opc_BattLevel", "0").commit();
        host.watch(20, 0, 0, 0, Mode.NORMAL);
        battery(BatteryManager.BATTERY_STATUS_NOT_CHARGING, 11);
        assertNull(host.notification(1000));
        battery(BatteryManager.BATTERY_STATUS_NOT_CHARGING, 10);
        assertNotNull(host.notification(1000));

        // Cleared and rearmed, so the unknown-status check starts without the low-battery alarm.
        host.app.setAlarmActive(false);
        host.notifications.cancelAll();
        host.watch(20, 0, 0, 0, Mode.NORMAL);
        // An unknown battery status alarms with the battery-problem text even at 80 %.
        battery(BatteryManager.BATTERY_STATUS_UNKNOWN, 80);
        assertEquals(host.app.getString(R.string.app_ProblemaBateria), alarmText());
    }

    @Test
    public void oneAlarmPerWatchAndChargingRestartsIt() {
        SailsafeService service = host.watch(20, 0, 0, 0, Mode.NORMAL);
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 5);
        // Only notification 1000 is removed and the watch goes on. The lower level of 4 % then
        // raises no second alarm.
        host.notifications.cancel(1000);
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 4);
        assertNull(host.notification(1000));

        // Starting to charge stops the service while the alarm stays active and the anchor is
        // cleared.
        battery(BatteryManager.BATTERY_STATUS_CHARGING, 4);

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(host.app.isAlarmActive());
        assertNull(host.app.getCurrentLocation());
    }

    @Test
    public void aStatusSmsFromTheOwnerIsAnsweredWithThePositionInTheChosenUnit() {
        owner(OWNER, true);
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("opc_M_FT", "1").commit();
        // A 200 m margin keeps the 30 m fix from alarming.
        host.watch(200, 0, 0, 0, Mode.NORMAL);
        host.fix(Host.at(0, 30));

        // Mixed case and trailing words still count as the status command.
        sms(OWNER, "Status please");

        // The reply goes to the sender. 30 m is 98.4 ft, given as 98.
        String[] lines = reply().split("\n");
        assertEquals(OWNER + "|lt:" + Host.at(0, 30).getLatitude(), lines[0]);
        assertEquals("angle:180 deg", lines[2]);
        assertEquals("dist:98 ft", lines[3]); // 30 m, as the main screen shows it
        assertTrue(lines[4].startsWith("http://maps.google.es/maps?q=39.5002"));
    }

    @Test
    public void smsCommandsAreIgnoredFromOthersWithoutAnOwnerAndInTheFreeEdition() {
        owner(OWNER, true);
        host.watch(20, 0, 0, 0, Mode.NORMAL);
        // A stranger's number gets no reply, while the owner gets main_NoLocation because no fix
        // has come yet.
        sms("+34699999999", "STATUS");
        assertNull(reply());
        sms(OWNER, "STATUS");
        assertEquals(OWNER + "|" + host.app.getString(R.string.main_NoLocation), reply());
        host.app.setAlarmActive(false);

        // Clears the last sent SMS, so the next null really means no reply.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        // With no owner number, nobody is answered.
        owner("", true);
        host.watch(20, 0, 0, 0, Mode.NORMAL);
        sms(OWNER, "STATUS");
        assertNull(reply());
        host.app.setAlarmActive(false);

        owner(OWNER, true);
        // setGpsReady(true), the free edition, also leaves the owner unanswered.
        host.app.setGpsReady(true);
        host.watch(20, 0, 0, 0, Mode.NORMAL);
        sms(OWNER, "STATUS");
        assertNull(reply());
    }

    @Test
    public void theOwnersCallRingingThenIdleRestartsTheAlarm() {
        // Here the watch is restarted by a call, with resetByPhone off and the phone muted.
        owner(OWNER, false);
        host.app.setPhoneMuted(true);
        SailsafeService service = host.watch(20, 0, 0, 0, Mode.NORMAL);
        // A stranger's ring followed by idle keeps the anchor.
        call(TelephonyManager.EXTRA_STATE_RINGING, "+34699999999");
        call(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertNotNull(host.app.getCurrentLocation());

        // The idle broadcast carries no number, so the owner's ring must be remembered from the
        // ringing broadcast.
        call(TelephonyManager.EXTRA_STATE_RINGING, OWNER);
        call(TelephonyManager.EXTRA_STATE_IDLE, null);

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(host.app.isAlarmActive());
        assertNull(host.app.getCurrentLocation());
    }
}
