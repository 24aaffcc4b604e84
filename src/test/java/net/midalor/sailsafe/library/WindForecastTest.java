/*
 * Runs the sector screen, Sector2Activity, under Robolectric against a ForecastServer started for
 * each test, whose URL goes out through the weather.server system property. Each test opens the
 * screen with open(), switches on the wind layer and polls with await() until the forecast list
 * fills or a toast appears. Private fields of the screen are read by reflection, and map markers
 * are counted by their icon's resource id.
 */
package net.midalor.sailsafe.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import forecastserver.ForecastServer;

import java.util.Calendar;
import java.util.function.BooleanSupplier;

import net.midalor.common.util.TimeUtils;
import net.midalor.sailsafe.library.utils.ArrowIcons;
import net.midalor.sailsafe.library.utils.Forecast;
import net.midalor.sailsafe.library.utils.ForecastList;
import net.midalor.sailsafe.library.utils.MapDrawer;
import net.midalor.sailsafe.library.utils.MiscUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The wind layer of the sector screen, behind the free/pro gate, against the stand-in forecast server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.PeekService.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the warning label is drawn from the text's measured bounds
public class WindForecastTest {
    /**
     * Supplies the application, the GPS fix and the main-looper idling that the helpers below use.
     */
    @Rule
    public final Host host = new Host();
    private ForecastServer server;
    private ActivityController<Sector2Activity> controller;
    private Sector2Activity screen;
    private GoogleMap map;

    @Before
    public void startServer() throws Exception {
        server = new ForecastServer(0);
        System.setProperty("weather.server", server.url());
    }

    @After
    public void stopServer() {
        // Clearing the property keeps this test's address from leaking into later tests that run
        // in the same JVM.
        server.stop();
        System.clearProperty("weather.server");
    }

    private void open() {
        // setup() takes the activity through create, start and resume with the extra MARGEN 20.
        // Idling afterwards lets work the activity posted run before its private map field is
        // read.
        controller = Robolectric.buildActivity(Sector2Activity.class,
                new Intent(host.app, Sector2Activity.class).putExtra("MARGEN", 20)).setup();
        screen = controller.get();
        Host.idle(0);
        map = ReflectionHelpers.getField(screen, "map");
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Tries at most 200 times, 25 ms apart, so for about 5 s, idling the main looper between
        // tries. On timeout it returns quietly, and the assertions that follow fail instead.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            Host.idle(0);
        }
    }

    private ForecastList forecast() {
        return ReflectionHelpers.getField(screen, "forecast");
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void windLayerOn() throws InterruptedException {
        // The fix is placed before the screen opens. The wait ends once the forecast list is
        // non-empty, or after about 5 s if the list never fills.
        host.fix(Host.ORIGIN);
        open();
        screen.findViewById(R.id.btnSectorWindLayer).performClick();
        await(() -> !forecast().isEmpty());
    }

    private int markers(int icon) {
        int count = 0;
        // Counts only markers made from a drawable. A marker built from a bitmap has resource id
        // 0, so it never matches a drawable id.
        for (Object shape : map.shapes) {
            if (shape instanceof Marker && ((Marker) shape).options.getIcon().resourceId == icon) count++;
        }
        return count;
    }

    @Test
    public void theWindLayerFetchesTheForecastAndShowsEachStep() throws Exception {
        windLayerOn();
        Forecast third = forecast().get(2);

        ((SeekBar) screen.findViewById(R.id.seekBarWindForecast)).setProgress(2);

        // The label is the m/s speed converted to knots followed by kn. The date label carries the
        // hours from now as (+Nh.).
        assertEquals(MiscUtils.convertSpeed(third.getSpeed(), MiscUtils.SpeedUnit.mps) + "kn",
                text(R.id.sector_activity_lb_windSpeed));
        Calendar at = Calendar.getInstance();
        at.setTime(third.getDate());
        assertTrue(text(R.id.sector_activity_lb_windDate).contains("(+" + TimeUtils.hoursBetween(at, Calendar.getInstance()) + "h.)"));
        // Exactly one arrow with the icon for that step's speed is on the map.
        assertEquals(1, markers(ArrowIcons.getArrowIcon(third.getSpeed(), MiscUtils.SpeedUnit.mps)));

        // The forecast button toggles: the first click shows the wind panel and hides the sector
        // panel, and the second brings the sector panel back.
        screen.findViewById(R.id.sector_btn_forecast).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sector_layout_panel_viento).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.sector_layout_panel_sector).getVisibility());
        screen.findViewById(R.id.sector_btn_forecast).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sector_layout_panel_sector).getVisibility());
    }

    @Test
    public void theFirstComingWindIntoTheSectorAboveTheMinimumRaisesTheWarning() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("opc_MinWindSectorWarn", "20").commit();
        host.app.loadPreferences();
        host.app.setAlarmSettings(20, 0, 360, 0);
        windLayerOn();
        // Finds the first step not in the past whose speed in knots is at least 20. The server's
        // data must hold one, or first stays null and the assertions below throw.
        Forecast first = null;
        for (Forecast item : forecast()) {
            if (first == null && !item.getDate().before(new java.util.Date())
                    && MiscUtils.convertSpeed(item.getSpeed(), MiscUtils.SpeedUnit.mps) >= 20) first = item;
        }

        assertEquals(View.VISIBLE, screen.findViewById(R.id.sector_activity_layoutWindAlert).getVisibility());
        assertEquals(MiscUtils.convertSpeed(first.getSpeed(), MiscUtils.SpeedUnit.mps) + "kn (" + first.getDegrees() + "°)",
                text(R.id.sector_activity_lb_avisoSpeed));
        assertEquals(1, markers(R.drawable.boat_warning));
        MapDrawer overlay = ReflectionHelpers.getField(screen, "overlay");
        overlay.getBoatInfo().setName(""); // an empty label still draws
        // Redrawing must not add a second warning marker.
        overlay.redraw(true);
        assertEquals(1, markers(R.drawable.boat_warning));

        ((SeekBar) screen.findViewById(R.id.seekBarSector)).setProgress(0);
        // Moving the sector seek bar to 0 is expected to hide the alert and remove the warning
        // marker.
        assertEquals(View.GONE, screen.findViewById(R.id.sector_activity_layoutWindAlert).getVisibility());
        assertEquals(0, markers(R.drawable.boat_warning));
    }

    @Test
    public void theForecastIsKeptForAnHourAndTheWindPanelForTenSeconds() throws Exception {
        windLayerOn();
        String speed = text(R.id.sector_activity_lb_windSpeed);
        screen.findViewById(R.id.sector_btn_forecast).performClick();
        controller.pause().stop().destroy();
        server.stop();

        open();
        // The screen is reopened at once with the server down: the same speed and the open panel
        // must come back, with no connection toast.
        assertEquals(speed, text(R.id.sector_activity_lb_windSpeed));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sector_layout_panel_viento).getVisibility());
        assertNull(ShadowToast.getLatestToast());
        controller.pause().stop().destroy();

        host.app.getSharedPreferences("FondeoPrefs", 0).edit()
                .putLong("pref_sector_ult_act_tiempo", System.currentTimeMillis() - 61 * 60 * 1000).commit();
        open();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(screen.getString(R.string.sector_prediccion_falloConexion), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedFetchShowsTheConnectionToast() throws Exception {
        // The server is stopped before the screen opens, so windLayerOn waits its full 5 s on an
        // empty list before the toast is awaited.
        server.stop();
        windLayerOn();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(screen.getString(R.string.sector_prediccion_falloConexion), ShadowToast.getTextOfLatestToast());
    }
}
