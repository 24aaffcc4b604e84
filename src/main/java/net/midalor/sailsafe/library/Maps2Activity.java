/*
 * Shows the anchor zone on a Google map and lets the user shift the stored anchor by a bearing and
 * distance. onCreate builds the buttons and two listeners. onMapReady, reached through
 * getMapAsync, creates the MapDrawer and wires the map buttons. onResume hands the listeners to
 * the application. Each new fix draws the zone once, guarded by cameraSet, and redraws the heading
 * line, while a tick clears and redraws everything. The satellite choice is saved in shared
 * preferences on pause and restored on resume and when the map is ready.
 */
package net.midalor.sailsafe.library;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import net.midalor.sailsafe.library.utils.GeoUtils;
import net.midalor.sailsafe.library.utils.MapDrawer;
import net.midalor.sailsafe.library.utils.TickListener;

public class Maps2Activity extends FragmentActivity implements OnMapReadyCallback {

	private Button goMainButton;
	private Button satelliteButton;
	private Button adjustButton;

	private GoogleMap map;
	private MapDrawer mapController;

	private LocationEventListener locationListener;
	private FondeoApplication app;
	/**
	 * Centre of the drawn zone, taken from the app's current location when the zone is drawn.
	 */
	private LatLng anchorPosition;
	/**
	 * True once the zone is drawn; resetCamera and the main button clear it.
	 */
	private boolean cameraSet = false;

	private TickListener refreshListener;

	/**
	 * Leaves mapController null so onMapReady creates it once and reuses it on later callbacks.
	 */
	public Maps2Activity() {
		mapController = null;
	}

	/**
	 * Moves the anchor by distance, in display units, along bearing from the last location, and
	 * stores the result as the previous location. Without a last location nothing moves.
	 */
	private void moveAnchor(int bearing, int distance) {
		Location _orig = app.getLastLocation();
		if (_orig == null)
			return;
		// The entered value is converted from the display unit; rad turns the compass bearing into
		// an angle counter-clockwise from east, so sin gives the north part and cos the east part.
		double dist = (180 * app.fromDisplayUnits(distance));
		double rad = (((float) (90 - bearing)) / 180) * Math.PI;

		// Metros a grados: 20037508.34 m equivalen a 180 grados
		double distY = dist * Math.sin(rad) / 20037508.342789244d;
		// The east offset is divided by cos(latitude) because a degree of longitude narrows toward
		// the poles; bearing 0 and 100 m give distY = 18000 / 20037508.34, about 0.0009 degrees
		// north, and distX about 0.
		double distX = 180 * app.fromDisplayUnits(distance) * Math.cos(rad)
				/ 20037508.342789244d
				/ Math.cos((_orig.getLatitude() / 180d) * Math.PI);

		// The location returned by getLastLocation is changed in place and then passed on as the
		// previous location.
		_orig.setLatitude(_orig.getLatitude() + distY);
		_orig.setLongitude(_orig.getLongitude() + distX);

		// The alarm is switched off while the previous location is replaced and switched back on
		// afterwards.
		app.setAlarmActive(false);
		app.setPreviousLocation(_orig);
		app.setAlarmActive(true);

		mapController.clear();
		resetCamera();
	}

	/**
	 * Draws the zone once around the current location; cameraSet is set only after drawZone
	 * succeeds, so a missing map or failed draw retries on the next fix.
	 */
	private void centerOnAnchor() {
		if (cameraSet)
			return;

		if (app.getCurrentLocation() != null) {
			anchorPosition = new LatLng(app.getCurrentLocation().getLatitude(),
					app.getCurrentLocation().getLongitude());

			if (map != null) {
				try {
					mapController.drawZone(anchorPosition, true);
					cameraSet = true;
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Clearing cameraSet lets centerOnAnchor draw again; without a map nothing changes.
	 */
	private void resetCamera() {
		if (map != null) {
			cameraSet = false;

			mapController.clear();

			centerOnAnchor();
		}
	}

	@Override
	public void onMapReady(GoogleMap map) {
		this.map = map;

		if (mapController == null) {
			mapController = new MapDrawer(this.map, this);
			mapController.setSettings(app.getAlarmSettings());
		}
		restoreMapType(getApplicationContext());
		this.map.getUiSettings().setZoomControlsEnabled(true);

		centerOnAnchor();

		this.satelliteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The label names the map type the next tap switches to.
				if (map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE) {
					map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					satelliteButton.setText(AppResources.StringRes.sector_Satelite);
				} else {
					map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
					satelliteButton.setText(AppResources.StringRes.sector_Mapa);
				}
			}
		});

		adjustButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(
						Maps2Activity.this);

				LayoutInflater inf = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View lay = inf.inflate(AppResources.LayoutRes.dialog_adj_anchor, null);
				((TextView) lay.findViewById(AppResources.IdRes.lbMetros)).setText(app
						.isFeetUnits() ? "ft" : "m");

				final EditText edBearing = (EditText) lay
						.findViewById(AppResources.IdRes.ed_dialog_adj_bearing);

				// Pre-fills the bearing from the last location to the current one; bearingTo
				// returns -180 to 180, so negatives get 360 added, e.g. -90 becomes 270.
				int currentAxis = 0;
				if (app.getLastLocation() != null
						&& app.getCurrentLocation() != null)
					currentAxis = Math.round(app.getLastLocation().bearingTo(
							app.getCurrentLocation()));

				if (currentAxis < 0)
					currentAxis += 360;

				edBearing.setText(String.valueOf(currentAxis));

				final EditText edDistance = (EditText) lay
						.findViewById(AppResources.IdRes.ed_dialog_adj_distance);

				// Solo admite rumbos entre 0 y 359
				edBearing.setFilters(new InputFilter[] { new InputFilter() {

					@Override
					public CharSequence filter(CharSequence source, int start,
							int end, Spanned dest, int dstart, int dend) {
						// Only insertions are checked, against the text they would produce: typing
						// 4 after 36 makes 364 and is refused with an empty string. Text that does
						// not parse passes here and is caught as a NumberFormatException on
						// accept.
						if (end > start) {
							String proposedValue = dest.toString()
									.substring(0, dstart)
									+ source.subSequence(start, end)
									+ dest.toString().substring(dend);
							try {

								if (Integer.valueOf(proposedValue).intValue() > 359
										|| Integer.valueOf(proposedValue)
												.intValue() < 0)
									return "";
							} catch (Exception ex) {
								return null;
							}

						}
						return null;
					}

				} });

				builder.setView(lay);

				builder.setPositiveButton(AppResources.StringRes.txt_Aceptar,
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Empty fields close the dialog without changes; the distance has
								// no range check.
								if (edBearing.getText().toString().equals(""))
									return;

								if (edDistance.getText().toString().equals(""))
									return;

								try {
									int _bear = Integer.valueOf(edBearing
											.getText().toString()).intValue();
									int _dist = Integer.valueOf(edDistance
											.getText().toString()).intValue();
									moveAnchor(_bear, _dist);

								} catch (java.lang.NumberFormatException ex) {
									Toast.makeText(
											Maps2Activity.this,
											AppResources.StringRes.err_Datos_Incorrectos, Toast.LENGTH_SHORT).show();
								}

							};
						})

				.setNegativeButton(AppResources.StringRes.app_Cancelar,
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							};
						});

				AlertDialog dialog = builder.create();
				dialog.show();

			}
		});
	}

	/**
	 * Applies the stored satellite choice, defaulting to the normal map, and sets the button
	 * label; returns false without a map, otherwise whether a choice had been stored.
	 */
	public boolean restoreMapType(Context context) {
		if (this.map == null)
			return false;

		SharedPreferences prefs = context.getSharedPreferences("FondeoPrefs",
				Context.MODE_PRIVATE);

		boolean isSat = prefs.getBoolean("IsSatInMapView", false);

		this.map.setMapType(isSat ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL);
		this.satelliteButton
				.setText(isSat ? AppResources.StringRes.sector_Mapa
						: AppResources.StringRes.sector_Satelite);

		return prefs.contains("IsSatInMapView");
	}

	/**
	 * Writes the key restoreMapType reads; returns false without a map, otherwise the commit
	 * result.
	 */
	public boolean saveMapType(Context context) {
		if (this.map == null)
			return false;

		SharedPreferences.Editor editor = context.getSharedPreferences(
				"FondeoPrefs", Context.MODE_PRIVATE).edit();
		editor.putBoolean("IsSatInMapView",
				this.map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE);

		return editor.commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(AppResources.LayoutRes.map2);
		((SupportMapFragment) getSupportFragmentManager().findFragmentById(AppResources.IdRes.map))
				.getMapAsync(this);

		app = (FondeoApplication) getApplicationContext();

		// Decided once here, only when both the setting and the alarm are on.
		if (app.isKeepScreenOn() && app.isAlarmActive()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		goMainButton = (Button) findViewById(AppResources.IdRes.btnGoMain);
		satelliteButton = (Button) findViewById(AppResources.IdRes.btnMapVerSat);
		// Alpha 100 of 255 leaves the button background partly see-through over the map.
		satelliteButton.getBackground().setAlpha(100);
		adjustButton = (Button) findViewById(AppResources.IdRes.btnAdjAnchor);

		this.goMainButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing cameraSet makes the zone redraw on the next fix after coming back;
				// CLEAR_TOP returns to an existing FondeoActivity.
				cameraSet = false;

				Intent intent = new Intent(Maps2Activity.this,
						FondeoActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

		locationListener = new LocationEventListener() {

			@Override
			public void onLocationChanged(Location location) {

				if (map == null)
					return;

				centerOnAnchor();

				// Overlays are cleared before the heading line from the anchor to the last
				// location is drawn again.
				mapController.getOverlays().clear();
				mapController.drawHeadingLine(anchorPosition, GeoUtils
						.toLatLng(app.getLastLocation()), app.getBearing());
			}

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {

			}

			@Override
			public void onProviderEnabled(String provider) {

			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};

		refreshListener = new TickListener() {

			@Override
			public void onTick() {
				if (map == null)
					return;
				// Registered as the first-fix listener in onResume; each tick redraws the zone
				// from scratch.
				resetCamera();

			}
		};
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

		app.setGpsWatchActive(false);
		// Saved here so restoreMapType can reapply it in onResume or onMapReady.
		saveMapType(getApplicationContext());
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The GPS watch is flagged active while this screen is in front and inactive in onPause.
		app.setGpsWatchActive(true);

		// Both listeners are handed to the application again on every resume.
		app.setGpsCallback(locationListener);
		app.setFirstFixListener(refreshListener);

		restoreMapType(getApplicationContext());
		// Moving the anchor is offered only while the alarm is active.
		adjustButton.setEnabled(app.isAlarmActive());
	}
}
