/*
 * Watches battery broadcasts and raises an insistent alarm notification when the charge drops to
 * the threshold while not charging, or when the status is unknown. onReceive stores the context
 * and application in fields, computes a percentage and picks a message, then calls
 * showAlarmNotification, which relies on those fields. The setters configure duration, threshold
 * and volume and are read on each broadcast. Once alarmShown is set, any other status asks the
 * application to restart its alarm.
 */
package net.midalor.sailsafe.library;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

/**
 * Receiver used to check the battery state
 * and show an alarm when it is low or unknown
 *
 */
public class BatteryChecker extends BroadcastReceiver {

    private boolean forceMaxVolume;
    private Context context;
    private FondeoApplication application;
    private boolean alarmShown = false;
    private int alarmDuration = 0;
    /**
     * The comparison in onReceive unboxes this, so setBatteryThreshold must run before a
     * discharging broadcast arrives.
     */
    private Integer batteryThreshold;

    private void showAlarmNotification(String message) {
        // Only one alarm notification per receiver instance: after the first, later calls return
        // here.
        if ( alarmShown ) return;

        final String channelId = "Channel alarm";

        Intent intent = new Intent(context, FondeoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(
                                                            context, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);


        NotificationCompat.Builder builder =  new NotificationCompat.Builder(context,channelId);

        // Before Lollipop the plain alarm icon is used; from Lollipop on, a warning icon tinted
        // with the warning colour is used.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(AppResources.DrawableRes.alarm)
                    .setContentTitle(context.getString(AppResources.StringRes.app_AlarmaGarreo))
                    .setContentText(message)
                    .setPriority(NotificationCompat.PRIORITY_MAX);
        } else {
            builder.setSmallIcon(AppResources.DrawableRes.icon_notif_warning)
                    .setContentTitle(context.getString(AppResources.StringRes.app_AlarmaGarreo))
                    .setContentText(message)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setColor(ContextCompat.getColor(context, AppResources.ColorRes.rojo_aviso));
        }

        builder  .setContentIntent(contentIntent);

        // Raise the music stream volume (to max if forced) so the alarm sound can be heard
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        try {
            // Example with a maximum of 15: forced gives 15; otherwise 40% rounds to 6, so a
            // current volume of 3 becomes 6 and a volume of 10 stays 10. A SecurityException is
            // swallowed so the notification still goes out.
            am.setStreamVolume(AudioManager.STREAM_MUSIC,
                    forceMaxVolume ? am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) :
                            Math.max(am.getStreamVolume(AudioManager.STREAM_MUSIC),Math.round(0.4f * am.getStreamMaxVolume(AudioManager.STREAM_MUSIC))),
                    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        } catch ( SecurityException ex ) {

        }

        try {
            // Try to play sound using TimedMediaPlayer only if the alarm isn't currently playing
            if ( !application.isAlarmPlaying()) {
                // A duration of zero or less plays until the player is released.
                application.getSecondPlayer().playForMillis(alarmDuration);
            }
        } catch ( Exception e) {
            // if there is a problem playing the sound,
            // set the notification sound
            builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/"+ application.getSoundResId()))
                   .setAutoCancel(true);
        }

        Notification notification = builder.build();
        // FLAG_INSISTENT repeats the sound until the notification is cancelled or opened.
        notification.flags |= Notification.FLAG_INSISTENT;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // A fixed id, so a later notify replaces this notification instead of adding another.
        notificationManager.notify( 1000, notification);

        alarmShown = true;
    }

    public void setAlarmDuration( int alarmDurationInMillis ) {
        alarmDuration = alarmDurationInMillis;
    }

    public void setBatteryThreshold(Integer batteryThreshold){
        // Out-of-range values fall back to 10: 0 or 150 become 10, while 50 is kept.
        if(batteryThreshold <= 0 || batteryThreshold >= 101){
            batteryThreshold = 10;
        }
        this.batteryThreshold = batteryThreshold;
    }
    public void setForceMaxVolume(boolean forceMaxVolume) {
        this.forceMaxVolume = forceMaxVolume;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        this.application = (FondeoApplication) context.getApplicationContext();

        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,-1);
        int batteryPct = -1;
        if ( level >= 0 && scale > 0 ) {
            // Integer percentage, e.g. level 45 on scale 200 gives 22; if either extra is missing
            // the value stays -1, which is at or below any accepted threshold.
            batteryPct = level * 100 / scale;
        }
        String batteryInfo = "";

        switch ( status ) {
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                // Above the threshold nothing is shown.
                if ( batteryPct <= batteryThreshold) {
                    batteryInfo = context.getString(AppResources.StringRes.app_BateriaMuyBaja) + " (" + batteryPct + "%). " +
                            context.getString(AppResources.StringRes.app_ConectarCargador);
                } else return;
                break;
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
                batteryInfo = context.getString(AppResources.StringRes.app_ProblemaBateria);
                break;
            default:
                // Any other status, such as charging or full, ends up here; if an alarm was
                // raised, the application restarts its alarm.
                if (alarmShown) {
                    application.restartAlarm();
                }
                return;
        }

        showAlarmNotification(batteryInfo);
    }
}
