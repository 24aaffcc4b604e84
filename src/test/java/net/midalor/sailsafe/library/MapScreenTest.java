/*
 * Tests the map screen with Host supplying the service and GPS. Each test opens Maps2Activity,
 * reads its private map by reflection and checks the shapes drawn after fixes fed through
 * Host.fix. Anchor adjustments go through the screen's dialog. Their result is read from the app's
 * locations or from the extras of the service it restarts. Host.watch arms a zone at ORIGIN
 * wherever a test needs the app armed.
 */
package net.midalor.sailsafe.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.internal.TileProviderDelegate;

import java.util.ArrayList;
import java.util.List;

import net.midalor.sailsafe.library.FondeoApplication.Mode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.PeekService.class)
public class MapScreenTest {
    @Rule
    public final Host host = new Host();
    private ActivityController<Maps2Activity> controller;
    private Maps2Activity screen;

    /**
     * idle(0) runs what the new screen posted to the main looper, so the returned map already
     * holds what the screen drew on opening.
     */
    private GoogleMap openMap() {
        controller = Robolectric.buildActivity(Maps2Activity.class).setup();
        screen = controller.get();
        Host.idle(0);
        return ReflectionHelpers.getField(screen, "map");
    }

    /**
     * Shapes of one class in drawing order, so get(0) is the first one drawn; the list is empty
     * when none was drawn.
     */
    private static <T> List<T> shapes(GoogleMap map, Class<T> kind) {
        List<T> found = new ArrayList<>();
        for (Object shape : map.shapes) {
            if (kind.isInstance(shape)) found.add(kind.cast(shape));
        }
        return found;
    }

    private static double metres(LatLng a, Location b) {
        float[] result = new float[1];
        Location.distanceBetween(a.latitude, a.longitude, b.getLatitude(), b.getLongitude(), result);
        return result[0];
    }

    private AlertDialog adjustDialog() {
        ((Button) screen.findViewById(R.id.btnAdjAnchor)).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Fills both fields and presses OK, then lets any posted work run before the caller checks the
     * app's locations.
     */
    private void move(AlertDialog dialog, String bearing, String distance) {
        ((EditText) dialog.findViewById(R.id.ed_dialog_adj_bearing)).setText(bearing);
        ((EditText) dialog.findViewById(R.id.ed_dialog_adj_distance)).setText(distance);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(0);
    }

    @Test
    public void theMapShowsTheZoneAndTheBoatOnEachFix() {
        // HelpRead is committed before the main screen is built. The update button pressed between
        // two fixes is what makes the app ask for the service, which startedService then creates.
        host.app.getSharedPreferences("FondeoPrefs", 0).edit().putBoolean("HelpRead", true).commit();
        FondeoActivity main = Robolectric.buildActivity(FondeoActivity.class).setup().get();
        host.fix(Host.ORIGIN);
        main.findViewById(R.id.BtnActualizar).performClick();
        host.fix(Host.ORIGIN);
        host.startedService();
        // The zone is set while the service runs and before the map opens: margin 20 m, inner 10
        // m.
        host.app.setAlarmSettings(20, 10, 90, 0);
        main.findViewById(R.id.btnGoMap).performClick();
        assertEquals(Maps2Activity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        GoogleMap map = openMap();
        Polygon zone = shapes(map, Polygon.class).get(0);
        // Vertex 1 lies on the 20 m margin around ORIGIN, the inner circle has radius 10 and the
        // camera centres on ORIGIN.
        assertEquals(20, metres(zone.options.getPoints().get(1), Host.ORIGIN), 0.5);
        assertEquals(10, shapes(map, Circle.class).get(0).options.getRadius(), 0);
        assertEquals(Host.ORIGIN.getLatitude(), map.getCameraPosition().target.latitude, 1e-4);

        // The boat goes 15 m north, then 15 m east. The track stays one polyline and the boat one
        // marker, updated rather than added per fix. Its rotation must be 180 degrees, written as
        // 270 − 90.
        host.fix(Host.at(0, 15));
        host.fix(Host.at(90, 15));
        assertEquals(1, shapes(map, Polyline.class).size());
        List<Marker> boats = shapes(map, Marker.class);
        assertEquals(1, boats.size());
        assertEquals(270 - 90, boats.get(0).options.getRotation(), 0.5);
    }

    @Test
    public void theFirstFixAfterArmingDrawsTheZone() {
        // A fix before arming draws nothing; the first fix while armed draws exactly one zone.
        host.fix(Host.ORIGIN);
        host.app.setAlarmActive(true);
        GoogleMap map = openMap();
        assertTrue(map.shapes.isEmpty());

        host.fix(Host.ORIGIN);

        assertEquals(1, shapes(map, Polygon.class).size());
    }

    @Test
    public void theSatelliteButtonSwitchesTheMapAndIsRemembered() {
        GoogleMap map = openMap();
        // The button names the type it switches to: Satellite while on the map, Map once satellite
        // is on.
        Button satellite = screen.findViewById(R.id.btnMapVerSat);
        assertEquals(screen.getString(R.string.sector_Satelite), satellite.getText().toString());

        satellite.performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        assertEquals(screen.getString(R.string.sector_Mapa), satellite.getText().toString());
        // Satellite must survive destroying and reopening the screen, so the choice is kept
        // outside the activity.
        controller.pause().stop().destroy();

        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, openMap().getMapType());
    }

    @Test
    public void theBackButtonReturnsToTheMainScreen() {
        openMap();
        screen.findViewById(R.id.btnGoMain).performClick();
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(FondeoActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void movingTheAnchorRestartsTheWatchFromTheNewPoint() {
        // The boat is 10 m north of the anchor at ORIGIN. The dialog opens in metres with bearing
        // 180, the bearing from that fix back to ORIGIN.
        host.watch(20, 0, 0, 0, Mode.NORMAL);
        host.fix(Host.at(0, 10));
        openMap();
        AlertDialog dialog = adjustDialog();
        assertEquals("m", ((TextView) dialog.findViewById(R.id.lbMetros)).getText().toString());
        assertEquals("180", ((EditText) dialog.findViewById(R.id.ed_dialog_adj_bearing)).getText().toString());

        // The anchor moves 100 m at 90 degrees from the boat. After the next fix, the restarted
        // service's ORIGEN must lie 100 m east of at(0, 10), within 1 m and 1 degree.
        move(dialog, "90", "100");
        host.fix(Host.at(0, 10));

        Location anchor = host.startedService().getExtras().getParcelable("ORIGEN");
        assertEquals(100, Host.at(0, 10).distanceTo(anchor), 1);
        assertEquals(90, Host.at(0, 10).bearingTo(anchor), 1);
    }

    @Test
    public void theAdjustButtonWorksOnlyWhileArmedAndTheBearingStaysBelow360() {
        // Unarmed, the button is disabled. Armed, the bearing field refuses any keystroke that
        // would reach 360: 35 then 9 gives 359, while 36 then 0 stays 36.
        host.fix(Host.ORIGIN);
        openMap();
        assertFalse(screen.findViewById(R.id.btnAdjAnchor).isEnabled());
        controller.pause().stop().destroy();

        host.watch(20, 0, 0, 0, Mode.NORMAL);
        openMap();
        assertTrue(screen.findViewById(R.id.btnAdjAnchor).isEnabled());
        EditText bearing = adjustDialog().findViewById(R.id.ed_dialog_adj_bearing);
        bearing.setText("35");
        bearing.append("9");
        assertEquals("359", bearing.getText().toString());
        bearing.setText("36");
        bearing.append("0");
        assertEquals("36", bearing.getText().toString());
    }

    @Test
    public void noFixYetOrAnEmptyFieldChangesNothingAndABadNumberShowsTheError() {
        // With no fix since arming, a valid move leaves the anchor at ORIGIN. After a fix, an
        // empty distance keeps the watch armed and the anchor still, and 1.5 shows the error toast
        // instead of moving it.
        host.watch(20, 0, 0, 0, Mode.NORMAL);
        openMap();
        move(adjustDialog(), "90", "100");
        assertEquals(Host.ORIGIN.getLongitude(), host.app.getCurrentLocation().getLongitude(), 1e-9);
        host.fix(Host.ORIGIN);

        move(adjustDialog(), "90", "");
        assertTrue(host.app.isAlarmActive());
        assertEquals(Host.ORIGIN.getLatitude(), host.app.getCurrentLocation().getLatitude(), 1e-9);

        move(adjustDialog(), "90", "1.5");
        assertEquals(screen.getString(R.string.err_Datos_Incorrectos), ShadowToast.getTextOfLatestToast());
        assertEquals(Host.ORIGIN.getLatitude(), host.app.getCurrentLocation().getLatitude(), 1e-9);
    }

    @Test
    public void theMoveTurnsMetresIntoDegreesAtTheBoatsLatitudeAndFeetIntoMetres() {
        // Units are feet ("1") and the boat is at latitude 60. 328 ft is about 100 m, and 100 m
        // east there spans about 0.0018 degrees, twice what it would at the equator, since a
        // degree of longitude shrinks with the cosine of latitude. The new anchor is taken from
        // the boat's fix rather than from ORIGIN, so its latitude stays 60.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("opc_M_FT", "1").commit();
        host.watch(66, 0, 0, 0, Mode.NORMAL);
        host.fix(Host.location(60, 0, 5));
        openMap();

        move(adjustDialog(), "90", "328");

        assertEquals(0.0017966, host.app.getPreviousLocation().getLongitude(), 1e-6);
        assertEquals(60, host.app.getPreviousLocation().getLatitude(), 1e-9);
    }

    @Test
    public void theZoneIsDrawnInMetresAlsoWhenUnitsAreFeet() {
        // 66 ft and 33 ft are drawn as 20 m and 10 m. The zero tolerance means the radius comes
        // out as exactly 10, not 10.06.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("opc_M_FT", "1").commit();
        host.watch(66, 33, 0, 0, Mode.NORMAL);

        GoogleMap map = openMap();

        assertEquals(20, metres(shapes(map, Polygon.class).get(0).options.getPoints().get(0), Host.ORIGIN), 0.5);
        assertEquals(10, shapes(map, Circle.class).get(0).options.getRadius(), 0);
    }

    @Test
    public void tilesComeBackThroughTheBinderProxy() throws RemoteException {
        TileProviderDelegate.Stub provider = new TileProviderDelegate.Stub() {
            @Override
            public Tile getTile(int x, int y, int zoom) {
                return zoom > 20 ? null : new Tile(x, y, new byte[]{(byte) zoom});
            }
        };
        TileProviderDelegate remote = TileProviderDelegate.Stub.asInterface(provider.asBinder());
        // asInterface must not hand back the stub itself, so these calls go through the proxy. The
        // Tile, read back with x as width and y as height, and the null for zoom 21 must both come
        // back through the binder.
        assertFalse(remote instanceof TileProviderDelegate.Stub);

        Tile tile = remote.getTile(256, 128, 7);

        assertEquals(256, tile.width);
        assertEquals(128, tile.height);
        assertEquals(7, tile.data[0]);
        assertNull(remote.getTile(1, 1, 21));
    }
}
