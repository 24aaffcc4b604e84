/*
 * Runs as a foreground service. Each start requests GPS updates delivered as a broadcast and
 * registers receivers for those broadcasts, for phone state or SMS, and for battery changes,
 * configured from the application object's settings. onStartCommand posts the notification and
 * then calls startTracking. startTracking first tears down whatever the previous start registered,
 * so repeated starts do not stack receivers. shutdown releases the two alarm players held by the
 * application and stops the service, while onDestroy only unregisters. A static instance reference
 * lets isRunning report whether the service exists between onCreate and onDestroy.
 */
package net.midalor.sailsafe.library;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import net.midalor.sailsafe.alarm.TimedMediaPlayer;

public class SailsafeService extends Service {
	private FondeoApplication app;
	
	private LocationManager lm;
	private LocChangedIntentReceiver locationReceiver;
	private BatteryChecker batteryReceiver;
	private CMDReceiver cmdReceiver; 
	
	private PendingIntent locationIntent;
	
	private Bundle extras = null;

	private void startTracking(Intent intent) {
		// A start of the running service replaces the receivers and GPS request of the last one.
		unregisterReceivers();

		// Both players live on the application object and are created only when absent, so
		// restarts reuse them until shutdown releases them.
		if (app.getAlarmPlayer()==null) {
			app.setAlarmPlayer(TimedMediaPlayer.createFromRawResource(app, app.getSoundResId()));
		}

    	if (app.getSecondPlayer()==null) {
			app.setSecondPlayer(TimedMediaPlayer.createFromRawResource(app, app.getSoundResId()));
		}
		

		Intent locIntent = new Intent("com.google.app.net.midalor.fondeo.LOCATION_CHANGED");

		// Extras are kept for getExtras. START_NOT_STICKY means the system does not restart the
		// service with a null intent.
		extras = intent.getExtras();

		FondeoApplication.Mode mode = (FondeoApplication.Mode) intent.getExtras().getSerializable("MODO");

		// FLAG_UPDATE_CURRENT yields the same PendingIntent for this action on each start, which
		// lets removeUpdates in unregisterReceivers cancel the request made here.
		locationIntent = PendingIntent.getBroadcast(this, 0, locIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		try {
			// A minimum distance of 0 makes updates come by time alone, at the mode's interval.
			// Without location permission this returns before the location, command or battery
			// receivers are registered.
			lm.requestLocationUpdates("gps", FondeoApplication.intervalFor(mode), 0.0f, locationIntent);
		} catch (SecurityException se) {
			return;
		}


        IntentFilter intentFilter = new IntentFilter("com.google.app.net.midalor.fondeo.LOCATION_CHANGED");
        locationReceiver = new LocChangedIntentReceiver();
        registerReceiver(locationReceiver, intentFilter);




    	// The break makes the body run at most once, so this acts as an if: the command receiver
    	// is registered only while isGpsReady() is false.
    	while (!app.isGpsReady()) {
    		IntentFilter phoneStateFilter = new IntentFilter();
    		phoneStateFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
    		
    		
    		// Phone state changes are always included, and SMS only when reset by phone is on.
    		if (app.isResetByPhone() ) {
    			phoneStateFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
    		}
    		
    		cmdReceiver = new CMDReceiver();
    		cmdReceiver.authorizedNumber = app.getPhoneNumber();
    		cmdReceiver.callWatchEnabled = app.isPhoneMuted();
    		
    		registerReceiver(cmdReceiver, phoneStateFilter);

    		break;
		}

    	IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    	
    	batteryReceiver = new BatteryChecker();
    	// Threshold, volume forcing and alarm duration are copied once, so later preference
    	// changes apply only on the next start.
    	batteryReceiver.setBatteryThreshold(app.getBatteryLevel());
    	batteryReceiver.setForceMaxVolume(app.isIncVolume());
    	batteryReceiver.setAlarmDuration(app.getSilentAlarmAfter());
    	
    	registerReceiver(batteryReceiver, batteryFilter);
	}
	
	private static SailsafeService instance = null;
	
	public static boolean isRunning() {
		return instance!=null;
	}
	/**
	 * Each unregister is wrapped because unregistering a receiver that is not registered throws.
	 * Fields are not cleared, so a second call runs into that case and it is ignored.
	 */
	public void unregisterReceivers() {

		if (locationReceiver!=null) {
			try {
				locationReceiver.stop();
				unregisterReceiver(locationReceiver);
			} catch (Exception e) {
			}
		}

		if (cmdReceiver!=null) {
			try {
				unregisterReceiver(cmdReceiver);
			} catch (Exception e) {}
		}

		if (batteryReceiver!=null) {
			try {
				unregisterReceiver(batteryReceiver);
			} catch (Exception e) {
			}
		}



		try {
			lm.removeUpdates(locationIntent);
		} catch (IllegalArgumentException iae) {

		}

	}
	
	public void shutdown() {
    	// The players are released and cleared on the application, so the next startTracking
    	// creates new ones.
    	if (app.getAlarmPlayer()!=null) {
    		app.getAlarmPlayer().release();
    		app.setAlarmPlayer(null);
    	}

    	if (app.getSecondPlayer()!=null) {
    		app.getSecondPlayer().release();
    		app.setSecondPlayer(null);
    	}


		// Passing true also removes the notification.
		stopForeground(true);
		
		unregisterReceivers();
		stopSelf();
	}

    


	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
		/**
		 * Lets code in this package that binds to the service reach the instance directly.
		 */
		SailsafeService getService() {
            return SailsafeService.this;
        }
    }

	public Bundle getExtras() {
		return extras;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
    	lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// A stop from outside, without shutdown, must not leave receivers or GPS updates behind.
		unregisterReceivers();
		// Clearing instance makes isRunning return false once the service is destroyed.
		instance = null;	
	}

	@SuppressWarnings("deprecation")
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		
		Intent intent2 = new Intent(getApplicationContext(), FondeoActivity.class);
		intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// FLAG_ONE_SHOT lets this tap intent open FondeoActivity only once.
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(),0,intent2, PendingIntent.FLAG_ONE_SHOT);
		


		// The second argument is the notification channel id.
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "Sailsafe active");
		// Before Lollipop a different small icon is used and no accent color is set; otherwise
		// both branches build the same title with empty text.
		Notification n = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ?
			   notificationBuilder.setSmallIcon(AppResources.DrawableRes.icon2).setContentTitle(getApplicationContext().getString(AppResources.StringRes.app_name) + " (" + getApplicationContext().getString(AppResources.StringRes.app_Activo) + ")").setContentText("")
			  : notificationBuilder.setSmallIcon(AppResources.DrawableRes.icon_notification).setContentTitle(getApplicationContext().getString(AppResources.StringRes.app_name) + " (" + getApplicationContext().getString(AppResources.StringRes.app_Activo) + ")").setContentText("").setColor(ContextCompat.getColor(this, AppResources.ColorRes.rojo_aviso)))
   		   .setPriority(NotificationCompat.PRIORITY_LOW)
		   .setContentIntent(contentIntent).build();

		// Going foreground before startTracking means the notification is posted even if tracking
		// returns early.
		startForeground(1001, n);

		// app must be assigned before startTracking, which reads it throughout.
		app = (FondeoApplication)getApplicationContext();
					
				startTracking(intent);

        return START_NOT_STICKY;
	}
	

}
