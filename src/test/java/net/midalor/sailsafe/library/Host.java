package net.midalor.sailsafe.library;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the parts of Android that Robolectric leaves out around the watch: it runs SailsafeService
 * once the app has started it, hands its binder to the app's bindService and to the receivers'
 * peekService (with {@link PeekService} in the test's config), and feeds GPS fixes. As a rule it
 * clears the running service after each test, which would otherwise leave the next app armed.
 */
class Host extends ExternalResource {
    static final Location ORIGIN = location(39.5, 2.6, 5);

    @Implements(BroadcastReceiver.class)
    public static class PeekService extends ShadowBroadcastReceiver {
        @Implementation
        protected IBinder peekService(Context context, Intent service) {
            return running == null ? null : running.onBind(service);
        }
    }

    private static SailsafeService running;
    final FondeoApplication app = (FondeoApplication) RuntimeEnvironment.getApplication();
    final LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private ServiceController<SailsafeService> next;

    Host() {
        running = null;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.setLocationPermitted(true); // as the main screen does once location is granted
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        bindNext();
    }

    @Override
    protected void after() {
        ReflectionHelpers.setStaticField(SailsafeService.class, "instance", null);
    }

    private void bindNext() {
        next = Robolectric.buildService(SailsafeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SailsafeService.class), next.get().onBind(null));
    }

    /** Creates and starts the service that the app has asked to start. */
    SailsafeService startedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        shadowOf(app).clearStartedServices(); // Robolectric lists the app's bindService as a start too
        running = next.withIntent(intent).create().startCommand(0, 1).get();
        bindNext();
        return running;
    }

    /** Arms the app, with its settings loaded, with this zone and mode at ORIGIN and runs the service it starts. */
    SailsafeService watch(int margin, int inner, int sector, int turn, FondeoApplication.Mode mode) {
        app.loadPreferences();
        app.setAlarmSettings(margin, inner, sector, turn);
        app.setMode(mode);
        app.setAlarmActive(true);
        app.setCurrentLocation(ORIGIN);
        return startedService();
    }

    static Location location(double lat, double lon, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        return location;
    }

    /** The point at this bearing (degrees from north) and distance in metres from ORIGIN. */
    static Location at(double bearing, double metres) {
        double b = Math.toRadians(bearing);
        return location(ORIGIN.getLatitude() + metres * Math.cos(b) / 111195,
                ORIGIN.getLongitude() + metres * Math.sin(b) / (111195 * Math.cos(Math.toRadians(39.5))), 5);
    }

    /** A GPS fix 11 s after the last one, delivered to every listener and pending intent. */
    void fix(Location location) {
        idle(11);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(gps).simulateLocation(location);
        idle(0);
    }

    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    Notification notification(int id) {
        return shadowOf(notifications).getNotification(id);
    }
}
