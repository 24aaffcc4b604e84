/*
 * Listens for SMS and phone-state broadcasts tied to one authorized number, set from outside
 * through the public fields. An SMS from that number whose text contains STATUS, in any case, is
 * answered by SMS with the last GPS position, bearing, distance and a map link. With
 * callWatchEnabled on, a ringing call from that number sets ownerCallRinging, and the next idle
 * state asks the application to restart its alarm and clears the flag, so both broadcasts must
 * reach the same instance.
 */
package net.midalor.sailsafe.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class CMDReceiver extends BroadcastReceiver {

    public boolean callWatchEnabled = false;
    public String authorizedNumber;
    private boolean ownerCallRinging = false;

    private String buildLocationReport( Context context ) {
        String tmpStr = "";
        FondeoApplication application = (FondeoApplication)context.getApplicationContext();
        // Null when no fix is known; then the reply is the localized no-location string alone.
        Location location = application.getLastKnownGpsLocation();

        if(location!=null){
            tmpStr += "lt:" + location.getLatitude() + "\n";
            tmpStr += "ln:" + location.getLongitude() + "\n";
            tmpStr += "angle:" + String.valueOf(application.getBearing()) + " deg\n";
            // Distance is converted to the display units and labelled with the matching unit name.
            tmpStr += "dist:" + String.valueOf(application.toDisplayUnits(application.getDistance())) + " " +
                    application.getUnitLabel() + "\n";
            tmpStr += "http://maps.google.es/maps?q="+location.getLatitude()+","+location.getLongitude();
        } else {
            tmpStr = application.getString(AppResources.StringRes.main_NoLocation);
        }

        return tmpStr;
    }

    public boolean numbersMatch( String number1, String number2 ) {
        // A missing number on either side counts as no match.
        if ( number1 == null || number2 == null ) {
            return false;
        }
        // PhoneNumberUtils.compare tolerates formatting differences between the two numbers.
        return PhoneNumberUtils.compare(number1, number2);
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
            // An empty authorized number turns off SMS commands altogether.
            if ( authorizedNumber.equals("")) {
                return;
            }

            //---get the SMS message passed in---
            Bundle bundle = intent.getExtras();
            String msgBody = "";

            if (bundle != null) {

                //---retrieve the SMS message received---
                Object[] pdus = (Object[]) bundle.get("pdus");
                // Each PDU from the authorized number overwrites msgBody, so only the last
                // matching part is checked; if none matches, the body stays empty and no reply is
                // sent.
                for ( int i = 0 ; i < pdus.length; i++ ) {
                    SmsMessage msg = SmsMessage.createFromPdu((byte[])pdus[i]);
                    if ( this.numbersMatch(msg.getOriginatingAddress(), authorizedNumber) ) {
                        msgBody = msg.getMessageBody().toString();
                    }
                }

                // Locale.ENGLISH keeps the upper-casing independent of the device language.
                if (msgBody.toUpperCase(Locale.ENGLISH).contains("STATUS")) {
                    String tmpStr = buildLocationReport( context );

                    SmsManager mSmsManager = SmsManager.getDefault();

                    mSmsManager.sendTextMessage(authorizedNumber, null, tmpStr, null, null);
                }
            }
        } else if ( intent.getAction().equalsIgnoreCase("android.intent.action.PHONE_STATE")) {

            String estado = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            String numero="";

            if ( estado.equals(TelephonyManager.EXTRA_STATE_RINGING) ) {
                 if ( callWatchEnabled ) {
                    // El teléfono suena
                    numero = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

                    if ( numero != null && this.numbersMatch(numero, authorizedNumber) ) {
                        ownerCallRinging = true;
                    }
                }
            } else if ( intent.getAction().equalsIgnoreCase("android.intent.action.PHONE_STATE")) {
                estado = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

                if ( estado.equals(TelephonyManager.EXTRA_STATE_IDLE) ) {
                    // The restart only follows a ringing call from the authorized number.
                    if ( ownerCallRinging ) {
                        FondeoApplication application = (FondeoApplication) context.getApplicationContext();
                        application.restartAlarm();
                        ownerCallRinging = false;
                    }
                }
            }
        }
    }
}
