/*
 * Tests the zone editor, Sector2Activity, which opens after a fix at ORIGIN with the margin passed
 * as the MARGEN extra. Its four sliders set margin, inner margin, sector and turn, and each change
 * redraws the zone on the map read by reflection. Accept writes the values to the app's alarm
 * settings, while cancel leaves them. Other tests cover the kept map type, the help bubbles and
 * what the free edition refuses.
 */
package net.midalor.sailsafe.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Polygon;

import net.midalor.sailsafe.library.utils.WindConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.PeekService.class)
public class SectorScreenTest {
    @Rule
    public final Host host = new Host();
    private ActivityController<Sector2Activity> controller;
    private Sector2Activity screen;

    /**
     * A fix first, then the screen opened as the main screen would open it with this margin.
     */
    private GoogleMap open(int margin) {
        host.fix(Host.ORIGIN);
        controller = Robolectric.buildActivity(Sector2Activity.class,
                new Intent(host.app, Sector2Activity.class).putExtra("MARGEN", margin)).setup();
        screen = controller.get();
        Host.idle(0);
        return ReflectionHelpers.getField(screen, "map");
    }

    private SeekBar seek(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Vertex count of the first zone polygon, or 0 if none; a redraw shows as a change in this
     * count.
     */
    private int zonePoints(GoogleMap map) {
        for (Object shape : map.shapes) {
            if (shape instanceof Polygon) return ((Polygon) shape).options.getPoints().size();
        }
        return 0;
    }

    @Test
    public void theSlidersStartFromTheSettingsAndRedrawTheZone() {
        // Inner 30 exceeds margin 20, so the inner slider's maximum and progress both come out as
        // 20, while the margin slider keeps its default maximum of 100. The main screen passes the
        // margin of 20 as MARGEN.
        host.app.setAlarmSettings(20, 30, 90, 45);
        host.app.getSharedPreferences("FondeoPrefs", 0).edit().putBoolean("HelpRead", true).commit();
        FondeoActivity main = Robolectric.buildActivity(FondeoActivity.class).setup().get();
        host.fix(Host.ORIGIN);
        main.findViewById(R.id.btnGoConfig).performClick();
        Intent toSector = shadowOf(main).getNextStartedActivity();
        assertEquals(20, toSector.getIntExtra("MARGEN", 0));

        controller = Robolectric.buildActivity(Sector2Activity.class, toSector).setup();
        screen = controller.get();
        Host.idle(0);
        GoogleMap map = ReflectionHelpers.getField(screen, "map");
        assertEquals(100, seek(R.id.seekBarMargen).getMax());
        assertEquals(20, seek(R.id.seekBarMargenInt).getMax());
        assertEquals(20, seek(R.id.seekBarMargenInt).getProgress());
        assertEquals("(90º)", text(R.id.LblSectorAng));
        assertEquals("(45º)", text(R.id.LblGiroAng));
        int before = zonePoints(map);

        // Widening the sector from 90 to 180 must change the zone's outline and its label.
        seek(R.id.seekBarSector).setProgress(180);

        assertNotEquals(before, zonePoints(map));
        assertEquals("(180º)", text(R.id.LblSectorAng));
    }

    @Test
    public void aMarginAboveTheDefaultMaximumRaisesIt() {
        // 150 is above the default maximum of 100, so the margin slider's maximum rises to 150 and
        // the label shows it.
        open(150);
        assertEquals(150, seek(R.id.seekBarMargen).getMax());
        assertEquals("(150 m)", text(R.id.LblMargenValor));
    }

    @Test
    public void acceptStoresTheZoneAndReturnsToTheMainScreen() {
        // Each slider value is stored as set, and the margin also lands in FondeoPrefs as the
        // string "Margen". GPS ready is not set here, and the sector of 90 is saved.
        open(20);
        seek(R.id.seekBarMargen).setProgress(40);
        seek(R.id.seekBarMargenInt).setProgress(15);
        seek(R.id.seekBarSector).setProgress(90);
        seek(R.id.seekBarGiro).setProgress(270);

        screen.findViewById(R.id.btnAceptaSector).performClick();

        WindConfig zone = host.app.getAlarmSettings();
        assertEquals(40, zone.getMargin());
        assertEquals(15, zone.getInnerMargin());
        assertEquals(90, zone.getSector());
        assertEquals(270, zone.getTurn());
        assertEquals("40", host.app.getSharedPreferences("FondeoPrefs", 0).getString("Margen", null));
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(FondeoActivity.class.getName(), back.getComponent().getClassName());
    }

    @Test
    public void cancelReturnsWithoutSaving() {
        // The sector stays at its default of 0 because cancel stores nothing.
        open(20);
        seek(R.id.seekBarSector).setProgress(90);

        screen.findViewById(R.id.btnCancelaSector).performClick();

        assertEquals(0, host.app.getAlarmSettings().getSector());
        assertEquals(FondeoActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theMapTypeIsKept() {
        GoogleMap map = open(20);
        Button satellite = screen.findViewById(R.id.btnSectorVerSat);
        satellite.performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        assertEquals(screen.getString(R.string.sector_Mapa), satellite.getText().toString());
        controller.pause().stop().destroy();

        // The satellite choice survives destroying and reopening the screen.
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, open(20).getMapType());
    }

    @Test
    public void theHelpMenuShowsTheBubblesAgain() {
        open(20);
        // Help is turned off and one button's bubble is marked as shown. Choosing help from the
        // menu must turn help back on, clear those marks and show the wind layer button's bubble.
        SharedPreferences help = host.app.getSharedPreferences("sector_ayuda", 0);
        help.edit().putBoolean("pref_active", false).commit();
        host.app.getSharedPreferences("sector_ayuda_btn_forecast", 0).edit().putBoolean("0", true).commit();

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.MenuSectorAyuda));

        assertTrue(help.getBoolean("pref_active", false));
        assertTrue(host.app.getSharedPreferences("sector_ayuda_btn_forecast", 0).getAll().isEmpty());
        PopupWindow bubble = shadowOf(host.app).getLatestPopupWindow();
        assertTrue(bubble.isShowing());
        assertEquals(screen.getString(R.string.help_Sector_btn_wind_layer),
                ((TextView) bubble.getContentView().findViewById(net.midalor.common.AppResources.IdRes.help_tv)).getText().toString());
    }

    @Test
    public void theFreeEditionOffersTheStoreForAWindFilterAndTheWindLayer() {
        // With GPS ready set, the pro label appears once the sector leaves 0. Accept then refuses
        // the zone with the pro-only dialog and keeps the sector at 0, and the dialog's positive
        // button opens the store page of the pro edition. The wind layer toggle stays off and
        // shows the same dialog.
        host.app.setGpsReady(true);
        open(20);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.txtSectorVersionPro).getVisibility());
        seek(R.id.seekBarSector).setProgress(90);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.txtSectorVersionPro).getVisibility());

        screen.findViewById(R.id.btnAceptaSector).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.app_SoloPro), shadowOf(dialog).getMessage().toString());
        assertEquals(0, host.app.getAlarmSettings().getSector());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(0);
        assertEquals("market://details?id=net.midalor.sailsafePro", shadowOf(screen).getNextStartedActivity().getDataString());

        ToggleButton windLayer = screen.findViewById(R.id.btnSectorWindLayer);
        windLayer.performClick();
        assertFalse(windLayer.isChecked());
        assertEquals(screen.getString(R.string.app_SoloPro),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
