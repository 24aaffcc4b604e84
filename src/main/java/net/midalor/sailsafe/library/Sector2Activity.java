/*
 * Lets the user tune an alarm zone on a map with four seek bars (outer margin, inner margin,
 * sector width and turn) and optionally overlays a wind forecast for the zone position. The
 * sliders edit a WindConfig that a MapDrawer overlay reads, and the overlay is cleared and redrawn
 * after each change. onCreate binds views, copies the application's settings and restores the
 * sliders; onMapReady then builds the overlay, draws the zone, restores saved preferences and
 * wires the map-dependent listeners. Forecasts are cached for an hour, and the first upcoming
 * entry whose wind falls in the sector raises an alert panel. Accept writes the slider values back
 * to the application, while cancel leaves them unchanged.
 */
package net.midalor.sailsafe.library;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import net.midalor.common.util.DialogUtils;
import net.midalor.common.util.TimeUtils;
import net.midalor.common.help.HelpBubble;
import net.midalor.common.help.HelpManager;
import net.midalor.sailsafe.library.utils.Forecast;
import net.midalor.sailsafe.library.utils.ForecastList;
import net.midalor.sailsafe.library.utils.GeoUtils;
import net.midalor.sailsafe.library.utils.LocationForecasts;
import net.midalor.sailsafe.library.utils.MapDrawer;
import net.midalor.sailsafe.library.utils.MiscUtils;
import net.midalor.sailsafe.library.utils.WeatherService;
import net.midalor.sailsafe.library.utils.WindConfig;

public class Sector2Activity extends FragmentActivity implements OnMapReadyCallback {

    private TableLayout windPanel;
    private TableLayout sectorPanel;
    /**
     * Panel currently shown; the forecast button toggles it, and savePrefs stores it.
     */
    private PanelMode panelMode;

    private TextView windSpeedLabel;
    private TextView windDateLabel;
    private TextView avisoSpeedLabel;
    private TextView avisoDateLabel;
    private Button acceptButton;
    private Button cancelButton;
    private TextView sectorLabel;
    private TextView margenLabel;
    private TextView giroLabel;
    private TextView margenInteriorLabel;
    private TextView proVersionLabel;
    private Button satelliteButton;
    private ToggleButton windLayerToggle;
    private ImageView forecastButton;

    private LinearLayout windInfoLayout;
    private LinearLayout windAlertLayout;

    private SeekBar sectorSeek;
    private SeekBar margenSeek;
    private SeekBar giroSeek;
    private SeekBar margenInteriorSeek;
    private SeekBar windForecastSeek;

    /**
     * Null until onMapReady; restorePrefs, savePrefs and the location listener return early while
     * it is null.
     */
    private GoogleMap map = null;

    /**
     * Created once in onMapReady. Listeners installed there use it without a null check because
     * they cannot fire before it exists.
     */
    private MapDrawer overlay = null;
    /**
     * Working settings that the sliders edit and the overlay draws from; the application's alarm
     * settings change only when accept calls setAlarmSettings.
     */
    private WindConfig settings = null;
    /**
     * Zoom seen at the previous camera-idle callback, starting at 0, so the first idle callback
     * always redraws.
     */
    private float lastZoom = 0;

    /**
     * One list object that is refilled through assignFrom or parseJson rather than replaced.
     */
    private ForecastList forecast = new ForecastList();
    /**
     * Time of the last successful fetch, read by isForecastStale and persisted by savePrefs. It
     * starts at construction time, so the cache counts as fresh until restorePrefs loads the saved
     * value.
     */
    private Calendar forecastTime = Calendar.getInstance();

    private FondeoApplication app;
    private LocationEventListener locationListener;

    /**
     * SECTOR shows the zone sliders; VIENTO shows the forecast timeline panel.
     */
    private enum PanelMode {SECTOR, VIENTO}

    /**
     * Shows exactly one of the two panels, swaps the forecast button icon to point at the other
     * panel, and redraws the overlay. The overlay must already exist, which holds because every
     * caller runs after onMapReady.
     */
    private void setPanel(PanelMode panel)
    {
        panelMode = panel;
        sectorPanel.setVisibility(panel.equals(PanelMode.SECTOR) ? View.VISIBLE : View.GONE);
        windPanel.setVisibility(panel.equals(PanelMode.VIENTO) ? View.VISIBLE : View.GONE);
        switch (panel)
        {
            case VIENTO:
                SeekBar seekBar = (SeekBar) findViewById(R.id.seekBarWindForecast);
                // The listener waits for the next layout pass so the help bubbles anchor to
                // measured views, then removes itself. A new one-shot listener is added each time
                // VIENTO is chosen.
                seekBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        HelpManager helpManager = new HelpManager(Sector2Activity.this, "sector_ayuda_panel_forecast");
                        if (helpManager.isActive()) {
                            helpManager.addBubble(new HelpBubble(Sector2Activity.this, windForecastSeek,
                                                                 HelpBubble.Placement.HELP_CENTER_BOTTOM,
                                                                 getString(R.string.help_Sector_panel_forecast)));
                            helpManager.addBubble(new HelpBubble(Sector2Activity.this, windInfoLayout,
                                                                 HelpBubble.Placement.HELP_LEFT,
                                                                 getString(R.string.help_Sector_lb_wind_info)));
                            helpManager.showNextBubble();
                        }
                        seekBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });
                forecastButton.setImageResource(R.drawable.icon_sector_view);
                break;

            case SECTOR:
                forecastButton.setImageResource(R.drawable.icon_wind_forecast);
                // Resetting the timeline to the first entry fires the timeline listener once it is
                // installed, which refreshes the wind labels through showForecastAt(0).
                windForecastSeek.setProgress(0);
                break;
        }
        overlay.clear();
        overlay.drawAtPosition();
    }

    /**
     * Shows or hides the forecast layer and its controls; reload is passed to loadForecast as
     * ignoreCache, so true forces a network fetch.
     */
    private void setForecastVisible(boolean visible, boolean reload)
    {
        if (!visible)
        {
            overlay.setVisible(false);
            forecastButton.setVisibility(View.INVISIBLE);
            windInfoLayout.setVisibility(View.INVISIBLE);
            windAlertLayout.setVisibility(View.INVISIBLE);
            // Hiding the layer also forces the sector panel, because the forecast panel has
            // nothing to show without it.
            setPanel(PanelMode.SECTOR);
            windForecastSeek.setProgress(0);
        }
        else
        {
            final ImageView imageView = (ImageView) findViewById(R.id.sector_btn_forecast);
            imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout()
                {
                    HelpManager helpManager = new HelpManager(Sector2Activity.this, "sector_ayuda_btn_forecast");
                    if (helpManager.isActive())
                    {
                        helpManager.addBubble(new HelpBubble(Sector2Activity.this, forecastButton,
                                                             HelpBubble.Placement.HELP_LEFT,
                                                             getString(R.string.help_Sector_btn_wind_forecast)));
                        helpManager.showNextBubble();
                    }
                    imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });

            // The overlay is made visible before loadForecast runs, because loadForecast returns
            // at once while the overlay is hidden.
            overlay.setVisible(true);
            loadForecast(reload);
            forecastButton.setVisibility(View.VISIBLE);
            windInfoLayout.setVisibility(View.VISIBLE);
            windAlertLayout.setVisibility(View.VISIBLE);
            // Highlights from the cached list right away; a fetch that finishes later highlights
            // again with the new data.
            highlightMatchingForecast();
        }
        overlay.clear();
        overlay.drawAtPosition();
    }

    /**
     * Fetches a forecast when asked to or when the cache is over an hour old, and returns without
     * doing anything while the layer is hidden. The request holds one Location at the overlay
     * position, and only the first list of the result is used.
     */
    private void loadForecast(boolean ignoreCache)
    {
        if (!overlay.isVisible())
        {
            return;
        }
        if (ignoreCache || isForecastStale())
        {
            final ArrayList<Location> locations = new ArrayList<>();
            Location loc = new Location("gps");
            loc.setLatitude(overlay.getPosition().latitude);
            loc.setLongitude(overlay.getPosition().longitude);
            locations.add(loc);
            WeatherService.fetchForecasts(locations, new WeatherService.ForecastsListener() {
                @Override
                public void onForecasts(LocationForecasts forecasts)
                {
                    // A null or empty result leaves the old forecast in place and only shows a
                    // toast on the UI thread.
                    if ((forecasts == null) || (forecasts.size() == 0)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                Toast.makeText(Sector2Activity.this,
                                               getString(R.string.sector_prediccion_falloConexion),
                                               Toast.LENGTH_LONG).show();
                            }
                        });
                        return;
                    }
                    final ForecastList latest = forecasts.get(0);
                    // The callback posts its work with runOnUiThread so that the views and the
                    // overlay change on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The timestamp moves only on success, so after a failed fetch the
                            // cache stays stale and the next call retries.
                            forecastTime = Calendar.getInstance();
                            forecast.assignFrom(latest);
                            overlay.setForecasts(forecast);
                            highlightMatchingForecast();
                            overlay.clear();
                            overlay.drawAtPosition();
                            updateForecastView();
                        }
                    });
                }
            });
        }
        // Runs at once with whatever is cached; a successful fetch calls updateForecastView again
        // when it arrives.
        updateForecastView();
    }

    /**
     * Shows the entry at a timeline index (0 to 15). If the list is shorter than index+1, the date
     * label shows "(---)" and the speed label keeps its previous text. The label is the time, then
     * "(+3h.)" when hoursBetween returns 3, then the date in parentheses.
     */
    private void showForecastAt(int index)
    {
        String strTime = "(---)";
        if (forecast != null && forecast.size() > index) {
            DateFormat df = android.text.format.DateFormat.getDateFormat(getApplicationContext());
            DateFormat tf = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
            strTime = tf.format(forecast.get(index).getDate());
            Calendar cal = Calendar.getInstance();
            cal.setTime(forecast.get(index).getDate());
            int hours = TimeUtils.hoursBetween(cal, Calendar.getInstance());
            strTime += (hours > 0) ? "(+" + hours + "h.)" : "";
            strTime += " (" + df.format(forecast.get(index).getDate()) + ")";

            // Marks the chosen entry on the overlay and forces a redraw so the wind drawing
            // follows the slider.
            overlay.setSelectedIndex(index);
            overlay.redraw(true);

            // The entry speed is passed to convertSpeed with SpeedUnit.mps, and the integer result
            // is shown with a "kn" suffix.
            int kn = MiscUtils.convertSpeed(forecast.get(index).getSpeed(), MiscUtils.SpeedUnit.mps);
            windSpeedLabel.setTextColor(ContextCompat.getColor(this, android.R.color.primary_text_light));
            windSpeedLabel.setText(kn + "kn");
        }
        windDateLabel.setText(strTime);
    }

    /**
     * True when sector, turn or inner margin is nonzero; the outer margin alone never counts. This
     * test gates the accept button and the label visibility.
     */
    private boolean hasWindFilter() {
        return (giroSeek.getProgress() + sectorSeek.getProgress() + margenInteriorSeek.getProgress() > 0);
    }

    /**
     * Loads slider positions from the intent extra and from settings. It runs before any seek
     * listener is installed, so these setProgress calls neither touch settings nor redraw, and the
     * labels are filled in by hand.
     */
    private void restoreSliders()
    {
        Bundle extras = getIntent().getExtras();
        int margen = extras.getInt("MARGEN", 0);
        // The maximum is at least the saved margen, so a saved value larger than the default is
        // not clamped. For example, the default of 100 m and a margen of 180 give a maximum of
        // 180.
        margenSeek.setMax(Math.max(app.toDisplayUnits(FondeoApplication.DEFAULT_MAX_MARGIN), margen));
        margenSeek.setProgress(margen);
        margenLabel.setText("(" + margen + " " + app.getUnitLabel() + ")");

        // The inner bar's maximum is set before its progress, so a stored inner margin above
        // margen is clamped to margen. The inner value can never exceed the margen bar.
        margenInteriorSeek.setMax(margenSeek.getProgress());
        margenInteriorSeek.setProgress(settings.getInnerMargin());
        margenInteriorLabel.setText("(" + String.valueOf(margenInteriorSeek.getProgress()) + " " + app.getUnitLabel() + ")");
        sectorSeek.setProgress(settings.getSector());
        sectorLabel.setText("(" + settings.getSector() + "\u00BA)");
        giroSeek.setProgress(settings.getTurn());
        giroLabel.setText("(" + settings.getTurn() + "\u00BA)");

        // The label is shown only while a nonzero wind filter is set.
        if (app.isGpsReady()) {
            proVersionLabel.setVisibility(hasWindFilter() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Stale means fetched more than one hour (3,600,000 ms) ago. For example, a fetch at 10:00 is
     * fresh at 10:59 and stale at 11:01. A saved time of 0, used when nothing was saved, is always
     * stale.
     */
    private boolean isForecastStale()
    {
        long now = Calendar.getInstance().getTimeInMillis();
        long last = forecastTime.getTimeInMillis();
        return (now - last) > 60 * 60 * 1000;
    }

    private void updateForecastView()
    {
        showForecastAt(windForecastSeek.getProgress());
    }

    /**
     * Scans upcoming entries for the first one at or above the application's minimum speed whose
     * direction lies in the sector. A match fills the alert labels and the overlay boat info; with
     * no match both are hidden. Past entries skip the counter increment, so up to 16 upcoming
     * entries are checked no matter how many past ones come first.
     */
    private void highlightMatchingForecast() {
        if (forecast == null) {
            return;
        }
        int i = 0;
        for (Forecast item : forecast) {
            if (i > 15) {
                break;
            }
            Calendar cal = Calendar.getInstance();
            cal.setTime(item.getDate());
            int hours = TimeUtils.hoursBetween(cal, Calendar.getInstance());
            if (hours < 0) { // skip "old" entries
                continue;
            }
            if (MiscUtils.convertSpeed(item.getSpeed(), MiscUtils.SpeedUnit.mps) >= app.getMinWindSector()) {
                // The direction is turned by 180 degrees before the sector test, so 270 becomes 90
                // and 200 becomes 20, and the test uses the current sector and turn sliders.
                if (MiscUtils.isInSector((item.getDegrees() + 180) % 360, sectorSeek.getProgress(), giroSeek.getProgress())) {
                    windAlertLayout.setVisibility(View.VISIBLE);
                    overlay.getBoatInfo().setVisible(true);
                    overlay.getBoatInfo().setDegrees(item.getDegrees());
                    overlay.getBoatInfo().setSpeed(item.getSpeed());

                    String text = MiscUtils.convertSpeed(item.getSpeed(), MiscUtils.SpeedUnit.mps) +
                                  "kn (" + item.getDegrees() + "\u00b0)";
                    avisoSpeedLabel.setText(text);
                    String strTime = TimeUtils.formatTime(this, item.getDate());
                    int hoursDiff = TimeUtils.hoursBetween(cal, Calendar.getInstance());
                    strTime += (hoursDiff > 0) ? " (+" + hoursDiff + "h.)" : "";
                    avisoDateLabel.setText(strTime);
                    // The boat info caption carries the lead time, for example "+5h" for an entry
                    // five hours ahead.
                    overlay.getBoatInfo().setName("+" + String.valueOf(hours) + "h");
                    return;
                }
            }
            ++i;
        }

        windAlertLayout.setVisibility(View.GONE);
        overlay.getBoatInfo().setVisible(false);
    }

    /**
     * The margin is set from the slider before the first draw so the zone matches it. The zone is
     * drawn at the current location, or at the last location when there is no current one.
     * restorePrefs runs only after the overlay exists, because it calls setPanel and
     * setForecastVisible, which both draw.
     */
    @Override
    public void onMapReady(GoogleMap maps)
    {
        map = maps;

        settings.setMargin(margenSeek.getProgress());
        if (overlay == null) {
            overlay = new MapDrawer(map, this);
        }
        overlay.setSettings(settings);
        overlay.drawZone(GeoUtils.toLatLng(app.getCurrentLocation() != null ? app.getCurrentLocation() : app.getLastLocation()),
                         true);

        restorePrefs(getApplicationContext());
        map.getUiSettings().setZoomControlsEnabled(true);

        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle ()
            {
                // Redraws only when the zoom of the camera position differs from the value seen on the
                // previous callback.
                if (lastZoom != map.getCameraPosition().zoom)
                {
                    overlay.redraw(true);
                }

                lastZoom = map.getCameraPosition().zoom;
            }
        });

        satelliteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Switches between satellite and normal map. The button text always names the type
                // a click would switch to.
                if (map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE)
                {
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    satelliteButton.setText(R.string.sector_Satelite);
                }
                else
                {
                    map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    satelliteButton.setText(R.string.sector_Mapa);
                }
            }
        });

        windLayerToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When isGpsReady is true, turning the layer on is refused: the forecast is
                // hidden, the toggle is unchecked again and a market dialog opens. Otherwise the
                // checked state decides visibility, and true forces a fresh fetch.
                if (app.isGpsReady()) {
                    setForecastVisible(false, false);
                    windLayerToggle.setChecked(false);
                    String marketUri = "net.midalor.sailsafePro";
                    DialogUtils.showMarketDialog(Sector2Activity.this,
                                                 marketUri,
                                                 getString(R.string.app_SoloPro),
                                                 getString(R.string.app_Si),
                                                 getString(R.string.app_No)).show();
                } else {
                    setForecastVisible(windLayerToggle.isChecked(), true);
                }
            }
        });

        forecastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click shows the other panel.
                switch (getPanelMode()) {
                    case VIENTO:
                        setPanel(PanelMode.SECTOR);
                        break;
                    case SECTOR:
                        setPanel(PanelMode.VIENTO);
                        break;
                }
            }
        });

        margenInteriorSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar){
            }
            public void onStartTrackingTouch(SeekBar seekBar){
            }
            // The inner margin plays no part in wind matching, so this listener only redraws and
            // does not highlight again.
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser)
            {
                margenInteriorLabel.setText("(" + progresValue + " " + app.getUnitLabel() + ")");
                settings.setInnerMargin(progresValue);
                overlay.clear();
                overlay.drawAtPosition();
                if(app.isGpsReady()) {
                    proVersionLabel.setVisibility(hasWindFilter() ? View.VISIBLE : View.INVISIBLE);
                }
            }
        });

        sectorSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar){
            }
            public void onStartTrackingTouch(SeekBar seekBar){
            }
            // The alert is highlighted again only while the layer is visible, because it depends
            // on the sector width.
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser)
            {
                sectorLabel.setText("(" + progresValue + "\u00BA)");
                settings.setSector(progresValue);
                if (overlay.isVisible()) {
                    highlightMatchingForecast();
                }
                overlay.clear();
                overlay.drawAtPosition();
                if(app.isGpsReady()) {
                    proVersionLabel.setVisibility(hasWindFilter() ? View.VISIBLE : View.INVISIBLE);
                }
            }
        });

        giroSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar){
            }
            public void onStartTrackingTouch(SeekBar seekBar){
            }
            // The turn changes which directions fall in the sector, so the alert is highlighted
            // again as it is for the sector width.
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser)
            {
                giroLabel.setText("(" + progresValue + "\u00BA)");
                settings.setTurn(progresValue);
                if (overlay.isVisible()) {
                    highlightMatchingForecast();
                }
                overlay.clear();
                overlay.drawAtPosition();
                if(app.isGpsReady()) {
                    proVersionLabel.setVisibility(hasWindFilter() ? View.VISIBLE : View.INVISIBLE);
                }
            }
        });

        windForecastSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Each timeline step shows the entry at that index; the index counts from the start of
            // the list, past entries included.
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                showForecastAt(progresValue);
            }
        });
    }

    /**
     * Applies saved state in order: map type, panel, cached forecast and its time, then the wind
     * layer, which uses the cache unless it is stale. It returns false before the map is ready,
     * and otherwise whether a satellite flag had ever been saved.
     */
    public boolean restorePrefs(Context context)
    {
        if (map == null)
        {
            return false;
        }

        int mapType = GoogleMap.MAP_TYPE_NORMAL;
        SharedPreferences preferences = context.getSharedPreferences("FondeoPrefs", Context.MODE_PRIVATE);
        boolean isSat = preferences.getBoolean("IsSatInSectorView", false);
        if (isSat)
        {
            mapType = GoogleMap.MAP_TYPE_SATELLITE;
        }

        map.setMapType(mapType);
        satelliteButton.setText(isSat ? R.string.sector_Mapa : R.string.sector_Satelite);

        PanelMode mode = PanelMode.SECTOR;
        // For example, a panel saved 4 s before resuming is restored as saved, while one saved a
        // minute earlier falls back to SECTOR.
        if ((new Date().getTime() - preferences.getLong("pref_sector_vista_panel_time", 0)) < 10 * 1000) {
            // restore the saved panel only if the last update was less than 10s ago
            String value = preferences.getString("pref_sector_vista_panel", mode.toString());
            mode = PanelMode.valueOf(value);
        }
        setPanel(mode);

        // Both the timestamp and the list come from the same save, so loadForecast judges
        // staleness for the data that was actually restored.
        forecastTime.setTime(new Date(preferences.getLong("pref_sector_ult_act_tiempo", 0)));
        // Any exception while parsing is swallowed, and setForecasts is then skipped.
        try {
            forecast.parseJson(preferences.getString("pref_sector_prediccion", ""));
            overlay.setForecasts(forecast);
        } catch (Exception ignore) { }

        windLayerToggle.setChecked(preferences.getBoolean("pref_show_wind_layer", false));
        // The cached forecast is used here; a new fetch happens only when the cache is stale.
        setForecastVisible(windLayerToggle.isChecked(), false);

        return preferences.contains("IsSatInSectorView");
    }

    /**
     * Writes map type, panel, panel save time, forecast time, layer state and the forecast as
     * JSON. commit is synchronous and returns whether the write succeeded. It does nothing and
     * returns false before the map is ready.
     */
    public boolean savePrefs(Context context)
    {
        if (map == null)
        {
            return false;
        }

        SharedPreferences preferences = context.getSharedPreferences("FondeoPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("IsSatInSectorView", (map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE));
        editor.putString("pref_sector_vista_panel", getPanelMode().toString());
        // The time of this save lets restorePrefs restore the panel only when it resumes within 10
        // seconds.
        editor.putLong("pref_sector_vista_panel_time", Calendar.getInstance().getTime().getTime());
        editor.putLong("pref_sector_ult_act_tiempo", forecastTime.getTimeInMillis());
        editor.putBoolean("pref_show_wind_layer", windLayerToggle.isChecked());
        editor.putString("pref_sector_prediccion", forecast.getJson());

        return editor.commit();
    }

    public PanelMode getPanelMode() { return panelMode; }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // getMapAsync calls onMapReady later, so map and overlay stay null for the rest of
        // onCreate.
        setContentView(R.layout.sector2);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        final LinearLayout root = (LinearLayout) findViewById(R.id.sector_root);
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout()
            {
                HelpManager helpManager = new HelpManager(Sector2Activity.this, "sector_ayuda");
                if (helpManager.isActive()) {
                    helpManager.addBubble(new HelpBubble(Sector2Activity.this, windLayerToggle,
                                                         HelpBubble.Placement.HELP_RIGHT,
                                                         getString(R.string.help_Sector_btn_wind_layer)));
                    helpManager.showNextBubble();
                }
                root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        sectorSeek = (SeekBar) findViewById(R.id.seekBarSector);
        sectorLabel = (TextView) findViewById(R.id.LblSectorAng);

        margenSeek = (SeekBar) findViewById(R.id.seekBarMargen);
        margenLabel = (TextView) findViewById(R.id.LblMargenValor);

        giroSeek = (SeekBar) findViewById(R.id.seekBarGiro);
        giroLabel = (TextView) findViewById(R.id.LblGiroAng);

        margenInteriorSeek = (SeekBar) findViewById(R.id.seekBarMargenInt);
        margenInteriorLabel = (TextView) findViewById(R.id.LblMargenInterior);

        windForecastSeek = (SeekBar) findViewById(R.id.seekBarWindForecast);
        // Sixteen positions, 0 to 15, the same count of upcoming entries that
        // highlightMatchingForecast checks.
        windForecastSeek.setMax(15);

        windSpeedLabel = (TextView) findViewById(R.id.sector_activity_lb_windSpeed);
        windDateLabel = (TextView) findViewById(R.id.sector_activity_lb_windDate);
        avisoSpeedLabel = (TextView) findViewById(R.id.sector_activity_lb_avisoSpeed);
        avisoDateLabel = (TextView) findViewById(R.id.sector_activity_lb_avisoDate);

        acceptButton = (Button) findViewById(R.id.btnAceptaSector);
        cancelButton = (Button) findViewById(R.id.btnCancelaSector);

        proVersionLabel = (TextView)findViewById(R.id.txtSectorVersionPro);
        satelliteButton = (Button) findViewById(R.id.btnSectorVerSat);
        // Alpha 220 of 255 leaves the button slightly see-through over the map.
        satelliteButton.getBackground().setAlpha(220);

        windLayerToggle = (ToggleButton) findViewById(R.id.btnSectorWindLayer);
        windLayerToggle.getBackground().setAlpha(220);

        forecastButton = (ImageView) findViewById(R.id.sector_btn_forecast);

        sectorPanel = (TableLayout) findViewById(R.id.sector_layout_panel_sector);
        windPanel = (TableLayout) findViewById(R.id.sector_layout_panel_viento);

        windInfoLayout = (LinearLayout) findViewById(R.id.sector_activity_layoutWindInfo);
        windAlertLayout = (LinearLayout) findViewById(R.id.sector_activity_layoutWindAlert);

        app = (FondeoApplication) getApplicationContext();
        proVersionLabel.setVisibility(app.isGpsReady() ? View.VISIBLE : View.GONE);

        // restoreSliders reads both app and settings, so it must run after these two assignments.
        settings = WindConfig.copy(app.getAlarmSettings());

        restoreSliders();

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // While a wind filter is set and isGpsReady is true, accept asks instead of
                // saving. Yes opens the market page; no opens FondeoActivity without saving.
                // setCancelable(false) forces one of the two choices.
                if (app.isGpsReady() && hasWindFilter())
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Sector2Activity.this);
                    builder.setMessage(getString(R.string.app_SoloPro))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.app_Si), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse("market://details?id=net.midalor.sailsafePro"));
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton(getString(R.string.app_No), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    dialog.cancel();
                                    Intent intent = new Intent(Sector2Activity.this, FondeoActivity.class);
                                    startActivity(intent);
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                else
                {
                    // Saves all four slider values to the application, stores the outer margin as
                    // a string under "Margen", and returns to FondeoActivity with
                    // FLAG_ACTIVITY_CLEAR_TOP. Any exception from the preference write is ignored,
                    // so navigation still happens.
                    app.setAlarmSettings(margenSeek.getProgress(),
                                         margenInteriorSeek.getProgress(),
                                         sectorSeek.getProgress(),
                                         giroSeek.getProgress());
                    Intent intent = new Intent(Sector2Activity.this, FondeoActivity.class);
                    try {
                        SharedPreferences settings = getSharedPreferences("FondeoPrefs", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("Margen", String.valueOf(margenSeek.getProgress()));
                        editor.commit();
                    }
                    catch (Exception e) {
                    }

                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("MARGEN", String.valueOf(margenSeek.getProgress()));
                    startActivity(intent);
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Returns without writing any slider value back; the edited settings are dropped.
                Intent i = new Intent(Sector2Activity.this, FondeoActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });

        // Installed in onCreate, before onMapReady, so the overlay can still be null here; that is
        // why this listener checks it.
        margenSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                margenLabel.setText("(" + progresValue + " " + app.getUnitLabel() + ")");
                settings.setMargin(progresValue);
                if (overlay != null) {
                    overlay.clear();
                    overlay.drawAtPosition();
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // The inner bar's maximum follows the outer margin only when the drag ends.
                // Lowering the outer margin from 150 to 80 then clamps an inner value of 120 to
                // 80.
                margenInteriorSeek.setMax(seekBar.getProgress());
            }
        });

        // Registered with the application in onResume. It redraws the zone at each reported fix
        // only while the application has no current location, and does nothing until the map is
        // ready.
        locationListener = new LocationEventListener()
        {
            @Override
            public void onLocationChanged(Location location)
            {
                if (map == null)
                {
                    return;
                }

                if (app.getCurrentLocation() == null)
                {
                    overlay.clear();
                    overlay.drawZone(GeoUtils.toLatLng(location), overlay.getPosition() == null);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras)
            {
            }

            @Override
            public void onProviderEnabled(String provider)
            {
            }

            @Override
            public void onProviderDisabled(String provider)
            {
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sector, menu);
        return true;
    }

    /**
     * Clears all three help flags so each bubble can show again. Only the first bubble is shown
     * now; the other two appear when the forecast panel or button is next shown.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.MenuSectorAyuda) {
            HelpManager.clearPreferences(this, "sector_ayuda");
            HelpManager.clearPreferences(this, "sector_ayuda_panel_forecast");
            HelpManager.clearPreferences(this, "sector_ayuda_btn_forecast");
            HelpManager helpManager = new HelpManager(Sector2Activity.this, "sector_ayuda");
            helpManager.addBubble(new HelpBubble(Sector2Activity.this, windLayerToggle,
                                                 HelpBubble.Placement.HELP_RIGHT,
                                                 getString(R.string.help_Sector_btn_wind_layer)));
            helpManager.showNextBubble();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The watch is stopped before saving, and savePrefs returns false without writing if the
        // map never became ready.
        app.setGpsWatchActive(false);
        this.savePrefs(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The listener is registered on every resume. On first launch restorePrefs returns early
        // because the map is not ready yet, and onMapReady restores the state instead.
        app.setGpsWatchActive(true);
        app.setGpsCallback(locationListener);
        this.restorePrefs(getApplicationContext());
    }
}
