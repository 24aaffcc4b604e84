/*
 * Holds the anchor-alarm state that activities and the background service share, and owns the GPS
 * subscription that feeds it. On creation it registers notification channels and subscribes to GPS
 * fixes at an interval chosen by the operating mode. It also restores whether the alarm is on from
 * the service's running state. While the alarm is active, the first fix sets the anchoring origin,
 * which starts and binds the service with the current settings; every fix then updates the
 * distance to that origin. loadPreferences copies stored settings into fields and restarts an
 * active alarm when one of them changed. Turning the alarm off keeps the origin as the previous
 * position, so reactivation resumes from it.
 */
package net.midalor.sailsafe.library;

import android.Manifest;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

import java.util.Timer;
import java.util.TimerTask;

import net.midalor.sailsafe.alarm.TimedMediaPlayer;
import net.midalor.sailsafe.library.utils.MyResultReceiver;
import net.midalor.sailsafe.library.utils.TickListener;
import net.midalor.sailsafe.library.utils.ValueListener;
import net.midalor.sailsafe.library.utils.LocationListener2;
import net.midalor.sailsafe.library.utils.WindConfig;

public class FondeoApplication extends Application {

    public static final int DEFAULT_MAX_MARGIN = 100;
    /**
     * Picks the GPS update interval through intervalFor and is passed to the service as "MODO".
     * loadPreferences selects a mode by its ordinal from a stored string, so the declaration order
     * is part of the stored format: "0" is NORMAL, "1" FINO, "2" CONTINUO and "3" BADGPS.
     */
    public enum Mode {
        NORMAL,
        FINO,
        CONTINUO,
        BADGPS
    }

    /**
     * Created in onCreate only when the device has a GPS provider; on other devices it and timer
     * stay null.
     */
    private WindConfig alarmSettings;
    private int soundResId;
    protected LocationListener2 locationConsumer;
    /**
     * Most recent fix from the listener, or the provider's last known GPS location when permission
     * is present; getBearing measures from it.
     */
    private Location lastLocation;
    private boolean noGpsProvider = false;
    private LocationManager locationManager;
    private boolean gpsRequested = false;
    /**
     * Delays removal of location updates in setGpsWatchActive. A cancelled Timer cannot schedule
     * again, so a new one is created for each delayed removal.
     */
    private Timer timer;

    /* Shared data between activities and the service */

    private boolean alarmActive = false;
    private TimedMediaPlayer alarmPlayer = null;
    private TimedMediaPlayer secondPlayer = null;
    private boolean incVolume = true;
    private MyResultReceiver resultReceiver;
    /**
     * Read from a string preference, 10 when missing or not a number.
     */
    private int batteryLevel = 10;
    private int minWindSector;
    protected TickListener firstFixListener;
    protected ValueListener distanceListener;
    private boolean usePhone = false;
    private boolean keepScreenOn = false;
    private boolean phoneNotified = false;
    private String phoneNumber = "";
    private boolean resetByPhone = false;
    private boolean phoneMuted = false;
    private boolean feetUnits = false;
    private Mode mode = Mode.NORMAL;
    private boolean rated = false;
    private boolean autoReactivate = false;
    /**
     * Milliseconds; setGpsLostTime never lets it drop below 10000.
     */
    private int gpsLostTime = 60000;
    /**
     * Milliseconds, derived from a preference given in minutes.
     */
    private int silentAlarmAfter = 0;

    public boolean isGpsReady() { return gpsReady; }

    public void setGpsReady(boolean gpsReady) { this.gpsReady = gpsReady; }

    /**
     * loadPreferences uses its negation as the default for auto-reactivation when that preference
     * was never stored.
     */
    private boolean gpsReady;

    private LocationListener locationListener;

    private boolean gpsWatchActive = true;
    /**
     * Set by the removal task, so that reactivating the watch knows the listener must be
     * registered again.
     */
    private boolean updatesRemoved = false;

    /**
     * Filled on binding; refreshService shuts the service down through it and does nothing while
     * it is null.
     */
    private SailsafeService service;

    /* Anchoring position, sent to the service as origin */
    private Location currentLocation = null;

    /* Previous anchoring position, from the last time the alarm was active */
    private Location previousLocation = null;

    /* GPS callbacks */
    protected LocationEventListener gpsCallback;

    /* Distance from the gps position to the last anchoring position */
    private int distance = 0;

    /* Gets true when the user has granted location permission */
    private boolean locationPermitted = false;

    /**
     * Bound with flags 0, which attaches to the service without creating it; startAlarmService
     * starts it explicitly first.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            SailsafeService.LocalBinder binder = (SailsafeService.LocalBinder) service;
            FondeoApplication.this.service = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        }
    };

    /**
     * Milliseconds between requested GPS updates. For example, FINO asks for a fix every 2000 ms;
     * BADGPS falls through to the 10000 ms default.
     */
    public static int intervalFor(Mode m) {
        switch (m) {
            case NORMAL:
                return 10000;
            case FINO:
                return 2000;
            case CONTINUO:
                return 1000;
            default:
                return 10000;
        }
    }

    /**
     * Set to this object in onCreate.
     */
    private static FondeoApplication instance;
    
    /**
     * Registers two channels: "Channel alarm" at high importance and "Sailsafe active" at default
     * importance. Notifications posted elsewhere must use these exact id strings to land on them.
     */
    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            CharSequence name = getString(R.string.channel_alarm_name);
            String description = getString(R.string.channel_alarm_description);
            String channelId = "Channel alarm";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);

            // Create the NotificationChannel for Sailsafe service, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            name = getString(R.string.channel_service_name);
            description = getString(R.string.channel_service_description);
            channelId = "Sailsafe active";
            importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel2 = new NotificationChannel(channelId, name, importance);
            channel2.setDescription(description);
            // Clearing the sound keeps the running-service notification silent, leaving audible
            // alerts to the alarm channel.
            channel2.setSound(null, null);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            notificationManager.createNotificationChannel(channel2);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        // Set before anything else, so the object is reachable even when the method returns early
        // on devices without GPS.
        instance = this;

        createNotificationChannels();

        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // A single listener serves the whole app. It records each fix, drives the alarm origin and
        // distance, and forwards every event to whichever gpsCallback is registered.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                lastLocation = location;
                if (alarmActive) {
                    // A null origin while the alarm is on means the alarm has just been switched
                    // on. setCurrentLocation with alarmActive true is what starts and binds the
                    // service.
                    if (currentLocation == null) {
                        // the first gps fix: if there is a previous position, continue from that. Otherwise use current position
                        if (previousLocation != null) {
                            setCurrentLocation(previousLocation);
                        } else {
                            setCurrentLocation(location);
                        }
                        if (firstFixListener != null)
                            firstFixListener.onTick();
                    }
                    // When the origin came from previousLocation, the first distance is measured
                    // from that old anchoring point rather than being zero.
                    updateDistance(location);
                }
                // Forwarded whether or not the alarm is active, so screens can show position
                // without an alarm.
                if (gpsCallback != null) {
                    gpsCallback.onLocationChanged(location);
                }

            }

            @Override
            public void onProviderDisabled(String provider) {
                if (gpsCallback != null) {
                    gpsCallback.onProviderDisabled(provider);
                }
            }

            @Override
            public void onProviderEnabled(String provider) {
                if (gpsCallback != null) {
                    gpsCallback.onProviderEnabled(provider);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                if (gpsCallback != null) {
                    gpsCallback.onStatusChanged(provider, status, extras);
                }
            }
        };
        /* Some device don't have a gps, like some androids Tv */
        if (!locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            // Returning here leaves alarmSettings and timer null and requests no GPS updates;
            // alarmActive keeps its false default.
            this.setNoGpsProvider(true);
            return;
        }

        alarmSettings = new WindConfig();

        // Without fine-location permission nothing is requested here; setLocationPermitted
        // requests updates once permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            this.requestGpsUpdates();
            lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            locationPermitted = true;
        } else {
            locationPermitted = false;
        }
        // After this, alarmActive may become true with currentLocation still null, so the next fix
        // sets an origin and starts the service again with the current settings.
        timer = new Timer();

        /* Restore alarm status if the service is running */
        alarmActive = SailsafeService.isRunning();
    }


    /**
     * minDistance is 0, so a fix is delivered at every interval however little the boat moved.
     * Requesting again with the same listener replaces the earlier request, which is how a new
     * mode's interval takes effect.
     */
    private void requestGpsUpdates() {
        // If the application has not permission to ACCESS_FINE_LOCATION this method does nothing
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, intervalFor(mode), 0, locationListener);
        }
    }

    /* Sends parameters to the service, starts it and binds to it */
    private void startAlarmService() {
        // Each key is read by the service on start. Margins are sent already converted by
        // WindConfig. The phone number is included only while phone notification is on, so
        // toggling it needs a restart.
        Intent i = new Intent(this, SailsafeService.class );
        i.putExtra("ORIGEN",currentLocation);
        i.putExtra("MARGEN", alarmSettings.getMarginConverted());
        i.putExtra("MARGENINT",alarmSettings.getInnerMarginConverted());
        i.putExtra("SECTOR", alarmSettings.getSector());
        i.putExtra("GIRO", alarmSettings.getTurn());
        i.putExtra("INCVOL", incVolume);
        i.putExtra("MODO", mode);
        i.putExtra("AUTOREACTIVATE", autoReactivate);
        i.putExtra("GPS_LOST_TIME", gpsLostTime);
        i.putExtra("STOP_SOUND_AFTER", silentAlarmAfter);
        if (isPhoneNotified())
            i.putExtra("TELEFONO",phoneNumber);
        // startService keeps the service alive independently of the binding, and a repeated call
        // delivers the new extras to an already running service. The bind then fills the service
        // field.
        startService(i);
        bindService(i, serviceConnection, 0);
    }

    /* updates distance field and notifies the distance listener */
    private void updateDistance(Location location) {
        // distanceBetween puts the distance in metres at index 0 and the bearings at 1 and 2.
        // currentLocation must be non-null, which holds because the listener sets it before
        // calling here.
        float[] resultados = new float[3];

        Location.distanceBetween(currentLocation.getLatitude(),
                currentLocation.getLongitude(), location.getLatitude(), location.getLongitude(), resultados);

        // Rounded to whole metres, e.g. 12.6 becomes 13.
        distance = Math.round(resultados[0]);
        if (distanceListener != null) { distanceListener.onValue(distance); }
    }

    public boolean isPhoneNotified() {
        return phoneNotified;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public boolean isResetByPhone() {
        return resetByPhone;
    }

    public boolean isPhoneMuted() {
        return phoneMuted;
    }

    /**
     * Preferences are stored as strings and parsed here. A malformed value falls back to its
     * default and, for the settings tracked below, counts as a change.
     */
    public void loadPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        incVolume = prefs.getBoolean("opc_IncVolume", true);

        try {
            batteryLevel = Integer.parseInt(prefs.getString("opc_BattLevel", "10"));
        } catch (NumberFormatException nfe) {
            batteryLevel = 10;
        }

        /* Use phone section */
        usePhone = prefs.getBoolean("opc_Use_Phone", false);

        /* User wakelock section */
        keepScreenOn = prefs.getBoolean("opc_KeepScrOn", false);

        String unitType = prefs.getString("opc_M_FT","0");
        // Set when a setting changed that requires restarting an active alarm
        boolean preferencesChanged = false;
        // `|=` on booleans evaluates its right side every time, so every setter runs. Each setter
        // returns true only when its value really changed.
        preferencesChanged |= this.setFeetUnits(unitType.equals("1"));

        // Default is the opposite of gpsReady when the preference was never saved.
        preferencesChanged |= setAutoReactivate(prefs.getBoolean("opc_AutoReactivation", !isGpsReady()));

        // With the phone option off the number becomes "", so switching the option off counts as a
        // change when a number was set.
        preferencesChanged |= this.setPhoneNumber(
                usePhone ? prefs.getString("opc_Telefono","") : "");

        preferencesChanged |= this.setResetByPhone(
                usePhone ? prefs.getBoolean("opc_resetByPhone",false) : false);

        try {
            // setSoundIndex compares resource ids, so an unknown index such as 7 equals index 0
            // and is no change.
            preferencesChanged |= this.setSoundIndex(Integer.parseInt(prefs.getString("opc_Tono", "0")));
        } catch (NumberFormatException nfe) {
            soundResId = getSoundResource(0);
            preferencesChanged = true;
        }

        try {
            // Stored in seconds, kept in milliseconds: "5" gives 5000, which setGpsLostTime raises
            // to 10000.
            preferencesChanged |= setGpsLostTime(Integer.parseInt(prefs.getString("opc_GPS_lost_time", "60")) * 1000);
        } catch (NumberFormatException nfe) {
            gpsLostTime = 60000;
            preferencesChanged = true;
        }

        try {
            // Stored in minutes: "2" gives 120000 ms.
            preferencesChanged |= setSilentAlarmAfter(Integer.parseInt(prefs.getString("opc_silent_alarm_after", "0")) * 60 * 1000);
        } catch (NumberFormatException nfe) {
            silentAlarmAfter = 0;
            preferencesChanged = true;
        }

        // Runs before the mode is read; setMode restarts an active alarm on its own when the mode
        // changes.
        if (alarmActive && preferencesChanged) {
            this.restartAlarm();
        }

        // Minimum wind sector for warning about variations
        try {
            minWindSector = Integer.valueOf(prefs.getString("opc_MinWindSectorWarn","0"));
        } catch (Exception e) {
            minWindSector = 0;
        }

        /* Operating modes */
        try {
            // The stored string is a Mode ordinal, e.g. "1" selects FINO.
            this.setMode(Mode.values()[Integer.parseInt(prefs.getString("opc_Mode","0"))]);
        } catch (NumberFormatException nfe) {
            this.setMode(Mode.NORMAL);
        }
    }

    /**
     * Feet to metres, e.g. 100 ft gives round(30.48) = 30.
     */
    public int fromDisplayUnits(int value) {
        return isFeetUnits() ? (int) Math.round(value / 3.2808399) : value;
    }

    /**
     * Metres to feet, e.g. 30 m gives round(98.43) = 98.
     */
    public int toDisplayUnits(int value) {
        return isFeetUnits() ? (int) Math.round(value * 3.2808399) : value;
    }

    /**
     * Same factor as toDisplayUnits, without rounding.
     */
    public float toDisplaySpeed(float value) {
        return isFeetUnits() ? (float) (value * 3.2808399) : value;
    }


    /**
     * Values are only stored here; the service sees them on the next startAlarmService, e.g. after
     * restartAlarm.
     */
    public void setAlarmSettings(int margen, int margenint, int sector, int giro) {
        alarmSettings.setMargin(margen);
        alarmSettings.setInnerMargin(margenint);
        alarmSettings.setSector(sector);
        alarmSettings.setTurn(giro);
    }

    /**
     * A non-null origin while the alarm is active starts the service, or resends settings to it. A
     * null origin only notifies the consumer.
     */
    public void setCurrentLocation(Location currentLocation) {
        this.currentLocation = currentLocation;
        if (this.currentLocation != null) {
            if (alarmActive) { this.startAlarmService(); }
        }
        if (locationConsumer != null) {
            locationConsumer.onLocation(this.currentLocation);
        }
    }

    /**
     * Looping keeps the sound going until the player is stopped elsewhere.
     */
    public void setAlarmPlayer(TimedMediaPlayer alarmPlayer) {
        this.alarmPlayer = alarmPlayer;
        if (this.alarmPlayer != null) {
            this.alarmPlayer.setLooping(true);
        }
    }

    /**
     * The early return avoids restarting the alarm for an unchanged mode. Re-requesting updates
     * applies the new mode's interval even when the alarm is off.
     */
    public void setMode(Mode mode) {
        if (this.mode.equals(mode)) return;
        this.mode = mode;
        if (alarmActive) { this.restartAlarm(); }
        this.requestGpsUpdates();
    }

    /**
     * Sets the listener that receives the gps callbacks
     */
    public void setGpsCallback(LocationEventListener gpsCallback) {
        this.gpsCallback = gpsCallback;
    }

    public void setResultReceiver(MyResultReceiver resultReceiver) {
        this.resultReceiver = resultReceiver;
    }

    public void setFirstFixListener(TickListener firstFixListener) {
        this.firstFixListener = firstFixListener;
    }

    public void setDistanceListener(ValueListener distanceListener) {
        this.distanceListener = distanceListener;
    }

    public void setUsePhone(boolean usePhone) {
        this.usePhone = usePhone;
    }

    public boolean isUsePhone() {
        return this.usePhone;
    }

    /**
     * Clamped to at least 10 s before comparing, so 3000 and 10000 are the same value. Returns
     * whether anything changed, for loadPreferences.
     */
    public boolean setGpsLostTime(int millis) {
        millis = Math.max(10000, millis);
        if (this.gpsLostTime == millis) return false;
        this.gpsLostTime = millis;
        return true;
    }

    public boolean setPhoneNumber(String phone) {
        if (this.phoneNumber.equals(phone)) return false;
        this.phoneNumber = phone;
        return true;
    }

    public void setPreviousLocation(Location previousLocation) {
        this.previousLocation = previousLocation;
    }

    /**
     * Looping, like the main alarm player.
     */
    public void setSecondPlayer(TimedMediaPlayer secondPlayer) {
        this.secondPlayer = secondPlayer;
        if (this.secondPlayer != null) {
            this.secondPlayer.setLooping(true);
        }
    }

    public boolean isLocationPermitted() {
        return locationPermitted;
    }

    public boolean setSilentAlarmAfter(int millis) {
        if (this.silentAlarmAfter == millis) return false;
        this.silentAlarmAfter = millis;
        return true;
    }

    /**
     * The flag is stored as given, but updates and the last known location depend on the actual
     * permission check.
     */
    public void setLocationPermitted(boolean locationPermitted) {
        this.locationPermitted = locationPermitted;
        this.requestGpsUpdates();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    /* When false, location updates are removed after a delay; when true, they are requested again */
    public synchronized void setGpsWatchActive(boolean gpsWatchActive) {
        this.gpsWatchActive = gpsWatchActive;
        if (this.gpsWatchActive) {
            // Cancels any pending removal. Updates are requested again only if the task had
            // already removed them.
            timer.cancel();
            if (updatesRemoved) {
                this.requestGpsUpdates();
                updatesRemoved = false;
                return;
            }
        } else {
            // Same as `!alarmActive || currentLocation != null`: updates are kept while an active
            // alarm still waits for the first fix that sets its origin.
            if (!alarmActive || (alarmActive && currentLocation != null) ) {
                // Activate a timer to remove the location updates, in place of one still pending
                timer.cancel();
                timer = new Timer();
                // The first run is after 10 s. The task cancels the timer once removal succeeds,
                // so it repeats only while removeUpdates throws. It runs on the timer's own
                // thread, under this object's lock, and does nothing once the watch is active
                // again.
                timer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                synchronized (FondeoApplication.this) {
                                    if (FondeoApplication.this.gpsWatchActive) return;
                                    try {
                                        locationManager.removeUpdates(locationListener);
                                        // Lets setGpsWatchActive(true) know it must request
                                        // updates again.
                                        updatesRemoved = true;
                                        timer.cancel();
                                    } catch (IllegalArgumentException e) {
                                    }
                                }
                            }
                        },
                        10000,
                        10000 );
            }
        }
    }

    /**
     * Indices outside 0..2, including negative ones, get the first sound.
     */
    public int getSoundResource(int index) {
        switch (index) {
            case 0: return R.raw.auto_alarm;
            case 1: return R.raw.bell;
            case 2: return R.raw.fog;
            default: return R.raw.auto_alarm;
        }
    }

    public LocationManager getLocationManager() {
        return locationManager;
    }

    /* Sets alarmActive and alarm service state:
     * When set to false, stops the service.
     * When set to true, the service is started by the code executed when a new location arrives
     */
    public void setAlarmActive(boolean alarmActive) {
        // Switching on does nothing else here; the service starts when the next fix sets the
        // origin in the location listener.
        this.alarmActive = alarmActive;
        /* Reset or stop the service */
        if (!this.alarmActive) {
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes any notification with id 1001.
            mNotificationManager.cancel(1001);
            /* Saves current location, to be resumed if the alarm is activated again */
            if (currentLocation != null) {
                // A copy is stored, so the saved point is not shared with currentLocation.
                if (previousLocation == null) {
                    previousLocation = new Location(currentLocation);
                } else {
                    previousLocation.set(currentLocation);
                }
            }
            // With the alarm off this does not start the service; it only clears the origin and
            // tells the consumer.
            this.setCurrentLocation(null);
            this.refreshService();
        }
    }

    public boolean isAlarmActive() {
        return alarmActive;
    }

    /* Donde hay que parar la alarma o encenderla */
    public void restartAlarm() {
        // Switching off saves the origin to previousLocation and leaves currentLocation null. The
        // next fix restores that origin and starts the service with the current settings and mode.
        setAlarmActive(false);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes any notification with id 1000.
        mNotificationManager.cancel(1000);
        setAlarmActive(true);
        // Updates may have been removed by the watch timer; this makes sure a fix arrives to
        // restart the service.
        this.requestGpsUpdates();
    }

    public boolean setResetByPhone(boolean resetByPhone) {
        if (this.resetByPhone == resetByPhone) return false;
        this.resetByPhone = resetByPhone;
        return true;
    }

    public Location getCurrentLocation() {
        return currentLocation;
    }

    public boolean setAutoReactivate(boolean autoReactivate) {
        if (this.autoReactivate == autoReactivate) return false;
        this.autoReactivate = autoReactivate;
        return true;
    }

    public Location getPreviousLocation() {
        return previousLocation;
    }

    public boolean setPhoneMuted(boolean phoneMuted) {
        if (this.phoneMuted == phoneMuted) return false;
        this.phoneMuted = phoneMuted;
        return true;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public int getSilentAlarmAfter() {
        return silentAlarmAfter;
    }

    public boolean isKeepScreenOn() {
        return keepScreenOn;
    }

    public boolean isIncVolume() {
        return incVolume;
    }

    public WindConfig getAlarmSettings() {
        return alarmSettings;
    }

    public String getUnitLabel() {
        return isFeetUnits() ? "ft" : "m";
    }

    public boolean isFeetUnits() {
        return feetUnits;
    }

    public int getSoundResId() {
        return soundResId;
    }
    
    public int getDistance() {
        return distance;
    }

    /**
     * Also pushed into WindConfig so that its converted margins follow the unit. alarmSettings
     * must already exist.
     */
    public boolean setFeetUnits(boolean feetUnits) {
        if (this.feetUnits == feetUnits) return false;
        this.feetUnits = feetUnits;
        alarmSettings.setFeetUnits(this.feetUnits);
        return true;
    }

    /**
     * Null without fine-location permission, unlike getLastLocation which returns the cached fix.
     */
    public Location getLastKnownGpsLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        return null;
    }

    public void refreshService() {
        if (service != null) service.shutdown();
    }

    public int getMinWindSector() {
        return minWindSector;
    }

    public TimedMediaPlayer getAlarmPlayer() {
        return alarmPlayer;
    }

    public TimedMediaPlayer getSecondPlayer() {
        return secondPlayer;
    }

    /**
     * Bearing from the last fix towards the anchoring origin, or -1 when either is missing.
     * bearingTo gives -180..180, so -90 becomes 270.
     */
    public int getBearing() {
        int result = -1;
        // We need two positions to obtain the bearing
        if ((getLastLocation() != null) && (getCurrentLocation() != null)) {
            result = Math.round(getLastLocation().bearingTo(getCurrentLocation()));
            // will range [-180,180], so we turn this to [0,360]
            if (result < 0) { result = result + 360; }

        }
        return result;
    }

    /**
     * Compares resource ids rather than indices; returns true only when the sound actually
     * changes.
     */
    public boolean setSoundIndex(int index) {
        if (this.soundResId == getSoundResource(index)) return false;
        this.soundResId = getSoundResource(index);
        return true;
    }

    public void setRated(boolean rated) {
        this.rated = rated;
    }

    public boolean isRated() {
        return rated;
    }

    public void setNoGpsProvider(boolean noGpsProvider) {
        this.noGpsProvider = noGpsProvider;
    }

    public boolean isNoGpsProvider() {
        return noGpsProvider;
    }

    /**
     * True while either player is sounding; a null player counts as silent.
     */
    public boolean isAlarmPlaying() {
        if (alarmPlayer != null && alarmPlayer.isPlaying()) return true;
        if (secondPlayer != null && secondPlayer.isPlaying()) return true;
        return false;
    }

    /* Sets the phone notified state and restart alarm if needed */
    public void setPhoneNotified(boolean phoneNotified) {
        // Unchanged values return early, avoiding a needless restart. A restart is needed because
        // the phone number is sent to the service only on start.
        if (this.phoneNotified == phoneNotified) return;
        this.phoneNotified = phoneNotified;
        if (alarmActive) this.restartAlarm();
    }
}
