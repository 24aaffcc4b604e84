/*
 * Watches the anchor position from location broadcasts and raises the drag alarm. Each broadcast
 * re-reads the alarm settings from the running SailsafeService. It also re-arms a watchdog that
 * raises a no-GPS alarm if the next fix is late, then passes the fix to a check chosen by mode.
 * The checks optionally smooth the fix and turn it into an out-of-zone distance with
 * computeDistance. They use isDistanceShrinking over the shared distanceHistory to hold the alarm
 * back while the boat is coming back. showAlarm then raises the volume, posts a notification,
 * optionally phones a number, and either latches stopped or unregisters the receiver.
 */
package net.midalor.sailsafe.library;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.ArrayList;

public class LocChangedIntentReceiver extends BroadcastReceiver {
	private int updateCount = 0;
	private Handler handler;
	/**
	 * Cleared by stop(); the watchdog runnable only raises its alarm while this is true.
	 */
	private boolean active = true;
	private boolean maxVolume = true;
	private boolean providerEnabled = true;
	/**
	 * Milliseconds without a new fix before the no-GPS alarm; onReceive falls back to 60000 when
	 * the setting is 0.
	 */
	private int lostTimeout = 60000;
	private int stopSoundAfter = 0;

	private Context context;
	private SailsafeService service;

	/**
	 * Starts with empty sample and history lists, NORMAL mode, no phone number and no service; the
	 * real settings arrive with the first broadcast.
	 */
	public LocChangedIntentReceiver() {
		distanceHistory = new ArrayList<Integer>();
		mode = FondeoApplication.Mode.NORMAL;
		samples = new ArrayList<Location>();
		estimates = new ArrayList<Location>();
		smoothedSamples = new ArrayList<Location>();

		rawSamples = new ArrayList<Location>();
		estimateHistory = new ArrayList<Location>();
		filteredHistory = new ArrayList<Location>();

		phone = "";
		stopped = false;
		service = null;
		autoReactivate = false;
	}

	/**
	 * Set by showAlarm when auto-reactivation is on; while set, later showAlarm calls return at
	 * once, and a fix back inside the zone calls app.restartAlarm.
	 */
	private boolean stopped;
	private boolean autoReactivate;

	/**
	 * Returns early when stopped, and calls stop() first so the lost-GPS watchdog cannot post a
	 * second alarm on top of this one.
	 */
	private void showAlarm(String msg, int mts) {
		if (stopped)
			return;

		stop();

		/* ALARM AUDIO */
		AudioManager am = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		try {
			// With INCVOL the music stream goes to its maximum; otherwise it is raised to at least
			// 40% of maximum (max 15 gives round(6.0) = 6) and a louder current volume is kept. A
			// SecurityException is ignored so the notification still goes out.
			am.setStreamVolume(AudioManager.STREAM_MUSIC,
					(maxVolume ? am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
							: Math.max(am.getStreamVolume(AudioManager.STREAM_MUSIC),
									Math.round(0.4f* am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)))),
					AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		} catch (SecurityException e) {

		}

		// Creamos un intent al mismo Activity
		Intent intent = null;
		if (providerEnabled) {
			try {
				intent = new Intent(context, FondeoActivity.class);
			} catch (Exception ex) {
				intent = new Intent(context, FondeoActivity.class);
			}
		} else {
			// A disabled or lost provider opens the activity with a boolean extra set; a drag
			// alarm opens it without one.
			intent = new Intent(context, FondeoActivity.class);
			intent.putExtra("SINSE\u00d1AL", true);
		}

		// CLEAR_TOP brings back an existing FondeoActivity instead of stacking another;
		// FLAG_UPDATE_CURRENT refreshes the extras of a pending intent already held under request
		// code 0.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Crea el PendingIntent
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context, "Channel alarm");

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			builder.setSmallIcon(AppResources.DrawableRes.alarm)
					.setContentTitle(context.getString(AppResources.StringRes.app_AlarmaGarreo))
					.setContentText(msg);
		else
			builder.setSmallIcon(AppResources.DrawableRes.icon_notif_warning)
					.setContentTitle(context.getString(AppResources.StringRes.app_AlarmaGarreo))
					.setContentText(msg)
					.setColor(ContextCompat.getColor(context, AppResources.ColorRes.rojo_aviso));

		builder.setPriority(NotificationCompat.PRIORITY_HIGH).setDefaults(NotificationCompat.DEFAULT_VIBRATE).setContentIntent(pendingIntent);

		try {
			// The player runs for stopSoundAfter ms and is not restarted while already playing; if
			// it throws, the sound rides on the notification instead, which is then dismissed on
			// tap.
			if (!app.isAlarmPlaying())
				app.getAlarmPlayer().playForMillis(stopSoundAfter);
		} catch (Exception ex) {
			// Si no se puede reproducir, el sonido va en la propia notificación
			builder.setSound(Uri.parse(
					"android.resource://" + context.getPackageName() + "/"
							+ app.getSoundResId())).setAutoCancel(true);
		}

		// Crea la notificacion
		Notification alarma = builder.build();

		// The fixed id 1000 makes each new alarm replace the previous notification.
		NotificationManager mNotifyMgr = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Enviamos la notificacion.
		mNotifyMgr.notify(1000, alarma);

		// Si el usuario ha definido un teléfono para llamarle cuando se ejecute
		// la alarma.
		if (!phone.equals("")) {
			// ACTION_CALL needs the call permission, and any failure is swallowed so the alarm
			// itself stands; NEW_TASK is required to start an activity from a receiver context.
			try {
				String uri = "tel:" + phone;
				Intent i = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			} catch (Exception e) {
			}
		}

		// With auto-reactivation the receiver stays registered but latches stopped; otherwise it
		// unregisters itself, ignoring the IllegalArgumentException thrown when it is not
		// registered with this context.
		if (autoReactivate)
			stopped = true;
		else
			try {
				context.unregisterReceiver(this);
			} catch (java.lang.IllegalArgumentException ex) {
			}

	}

	/**
	 * A null origin makes computeDistance return 0 and checkBadGps skip the fix.
	 */
	private Location origin;
	private Location prevSample;
	private Location prevEstimate;
	private Location newEstimate;
	private Location current;

	/**
	 * Bearing and sector are degrees in the counter-clockwise-from-east frame computeDistance
	 * builds; margin and marginInt are compared against metres.
	 */
	private int bearing;
	private int sector;
	private int margin;
	private int marginInt;
	private String phone;
	private FondeoApplication.Mode mode;

	private FondeoApplication app;

	private ArrayList<Integer> distanceHistory;
	private ArrayList<Location> samples;
	private ArrayList<Location> estimates;
	private ArrayList<Location> smoothedSamples;

	private ArrayList<Location> rawSamples;
	private ArrayList<Location> estimateHistory;
	private ArrayList<Location> filteredHistory;

	public void stop() {
		active = false;

		if (handler != null)
			handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Adds the distance, then decides by list size: fewer than history entries gives true, exactly
	 * history compares the first two, more gives false. With history 2 and distances 30, 25, 28:
	 * 30 is true, 25 <= 30 is true, 28 makes three entries and returns false, so the alarm fires
	 * on the third fix outside; 30 then 35 fires on the second.
	 */
	private boolean isDistanceShrinking(int distance, int history) {
		// Devolvemos true si detectamos que la distancia a la boya disminuye al
		// cabo de varias muestras

		distanceHistory.add(distance);

		if (distanceHistory.size() > history)
			return false;
		else if (distanceHistory.size() <= history - 1)
			return true;
		else
			return (Math.abs(distanceHistory.get(1)) <= Math.abs(distanceHistory
					.get(0)));
	}

	/**
	 * Returns 0 when the position counts as inside, otherwise the rounded metres to the origin;
	 * within marginInt it is always inside and the history resets.
	 */
	private int computeDistance() {
		int distance;
		float[] dist = new float[3];

		if (origin == null)
			return 0;

		Location.distanceBetween(origin.getLatitude(), origin.getLongitude(),
				current.getLatitude(), current.getLongitude(), dist);
		if (dist[0] <= marginInt) {
			distanceHistory.clear();
			return 0;
		}

		// bearingTo gives degrees east of north in [-180, 180]; 90 minus that is the angle
		// counter-clockwise from east, brought into [0, 360).
		float loc_bear = 90 - origin.bearingTo(current);
		if (loc_bear < 0)
			loc_bear += 360;

		// Dentro del sector basta con superar el margen interior; fuera de él
		// hay que superar además el margen general
		if (bearing + sector <= 360) {
			// Non-wrapping sector: bearing 45 and sector 90 cover 45 to 135, both ends excluded.
			if (!((loc_bear <= bearing) || (loc_bear >= (bearing + sector))))
				distance = Math.round(dist[0]);
			else {
				if (dist[0] > margin)
					distance = Math.round(dist[0]);
				else
					distance = 0;
			}
		} else {
			// The sector crosses 0: bearing 300 and sector 90 end at 30, so 350 or 10 lie inside,
			// while 100 lies in the gap and needs more than margin.
			if (!((loc_bear <= bearing) && (loc_bear >= (bearing + sector) % 360)))
				distance = Math.round(dist[0]);
			else {
				if (dist[0] > margin)
					distance = Math.round(dist[0]);
				else
					distance = 0;
			}
		}
		return distance;
	}

	private void checkSimple() {

		int distance = computeDistance();
		if (distance == 0) {
			distanceHistory.clear();
			if (stopped)
				app.restartAlarm();

		} else if (!isDistanceShrinking(distance, 2))
			showAlarm(context.getString(AppResources.StringRes.alarma_FueraMargen), distance);
	}

	/**
	 * Averages the last 10 raw fixes before the distance check; samples receives the raw fix
	 * before current is replaced.
	 */
	private void checkFiltered() {
		if (samples.size() >= 10)
			samples.remove(0);

		samples.add(current);

		Log.i("Sailsafe", "Entro chequeo");

		// Media ponderada: las muestras recientes y precisas pesan más
		int peso = samples.size() - 1;
		double latNumerador = 0;
		double longNumerador = 0;
		double denominador = 0;

		for (Location muestra : samples) {
			// peso runs from size - 1 for the oldest down to 0 for the newest, so three fixes of
			// accuracy 5 weigh 1/14, 1/10 and 1/6.
			double k = 1 / (muestra.getAccuracy() + 1 + 4 * peso);
			Log.i("Peso: ", String.valueOf(k));
			latNumerador += muestra.getLatitude() * k;
			longNumerador += muestra.getLongitude() * k;
			denominador += k;
			peso--;
		}

		// Only latitude and longitude are set on the averaged location.
		current = new Location("manual");
		current.setLatitude(latNumerador / denominador);
		current.setLongitude(longNumerador / denominador);

		int computed = computeDistance();

		// 2. Espera a que el punto esté intentando alejarse de la boya 2
		// muestras:

		if (mode == FondeoApplication.Mode.FINO) {
			if (computed == 0) {
				distanceHistory.clear();
				if (stopped)
					app.restartAlarm();

			} else if (!isDistanceShrinking(computed, 2)) {
				showAlarm(context.getString(AppResources.StringRes.alarma_FueraMargen),
						computed);
				return;
			}
		} else {
			// Other modes, CONTINUO when dispatched from onReceive, alarm on the first fix outside
			// and never consult distanceHistory.
			if (computed == 0) {
				if (stopped)
					app.restartAlarm();

			} else {
				showAlarm(context.getString(AppResources.StringRes.alarma_FueraMargen),
						computed);
				return;
			}
		}

	}

	/**
	 * Smooths noisy fixes in two stages: an accuracy-dependent step toward the fix, then a
	 * weighted average of recent estimates. The distance check afterwards uses a five-fix window.
	 */
	private void checkBadGps() {
		if (origin == null)
			return;

		// samples, estimates and smoothedSamples are trimmed together with the three histories,
		// keeping at most 10 entries on this path.
		if (samples.size() >= 10) {
			samples.remove(0);
			estimates.remove(0);
			smoothedSamples.remove(0);
			rawSamples.remove(0);
			estimateHistory.remove(0);
			filteredHistory.remove(0);
		}

		// The previous raw fix and estimate seed the step; on the first fix both are the origin.
		newEstimate = new Location("");
		if (samples.size() > 0) {
			prevSample = samples.get(samples.size() - 1);
			prevEstimate = estimates.get(estimates.size() - 1);
		} else {
			prevSample = origin;
			prevEstimate = origin;
		}

		samples.add(current);
		rawSamples.add(current);

		// Factor de suavizado según la precisión de la muestra
		double smoothingFactor;
		if (current.getAccuracy() < 10)
			smoothingFactor = 1;
		else if (current.getAccuracy() < 20)
			smoothingFactor = 2;
		else {
			// Poor fixes move the estimate 1/factor of the way, with factor log2(jump/5 + 0.001) +
			// 1 floored at 1: a 40 m jump gives about 4, a quarter step, while jumps of 5 m or
			// less take the full step.
			smoothingFactor = Math.max(1,
					((Math.log(current.distanceTo(prevSample) / 5 + 0.001) / Math
							.log(2)) + 1));
		}

		newEstimate.setLatitude(prevEstimate.getLatitude()
				+ ((current.getLatitude() - prevEstimate.getLatitude()) / smoothingFactor));
		newEstimate.setLongitude(prevEstimate.getLongitude()
				+ ((current.getLongitude() - prevEstimate.getLongitude()) / smoothingFactor));
		newEstimate.setAccuracy(current.getAccuracy());

		estimates.add(newEstimate);
		estimateHistory.add(newEstimate);

		int peso = estimates.size() - 1;
		double latNumerador = 0;
		double longNumerador = 0;
		double denominador = 0;

		for (Location muestra : estimates) {
			// Accuracy counts threefold and age 2 per step: accuracy 10, two steps old, gives
			// 1/(30 + 1 + 4) = 1/35.
			double k = 1 / (muestra.getAccuracy() * 3 + 1 + peso * 2);
			latNumerador += muestra.getLatitude() * k;
			longNumerador += muestra.getLongitude() * k;
			denominador += k;
			peso--;
		}

		current = new Location("manual");
		current.setLatitude(latNumerador / denominador);
		current.setLongitude(longNumerador / denominador);

		smoothedSamples.add(current);
		filteredHistory.add(current);

		int computed = computeDistance();

		// intentando alejarse 5 muestras
		if (computed == 0) {
			distanceHistory.clear();
			if (stopped)
				app.restartAlarm();

		} else if (!isDistanceShrinking(computed, 5)) {
			// The window compares only the first two stored distances, so this fires on the fifth
			// or sixth consecutive fix outside.
			showAlarm(context.getString(AppResources.StringRes.alarma_FueraMargen), computed);
			return;
		}
	}

	/**
	 * peekService only finds a service that is already running and does not start one; all
	 * settings come from its extras, so changes apply at the next fix.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;

		Bundle b = intent.getExtras();

		IBinder server = peekService(this.context, new Intent(context,
				SailsafeService.class));
		service = ((SailsafeService.LocalBinder) server).getService();
		Bundle bb = service.getExtras();
		app = ((FondeoApplication) service.getApplication()
				.getApplicationContext());

        // A providerEnabled extra of false raises the GPS-disabled alarm at once; any fix in the
        // same broadcast is still processed below.
        if (b.containsKey("providerEnabled")) {
				providerEnabled = ((Boolean) b.get("providerEnabled")).booleanValue();
				if (!providerEnabled) {
					showAlarm(this.context.getString(AppResources.StringRes.alarma_GPSDeshabilitado), 0);
				}
		}

		current = (Location) intent.getExtras().get("location");

		lostTimeout = bb.getInt("GPS_LOST_TIME", 0);
		if (lostTimeout == 0)
			lostTimeout = 60000;

		stopSoundAfter = bb.getInt("STOP_SOUND_AFTER", 0);

		if (current != null) {
			// Each fix re-arms the watchdog: pending callbacks are dropped and a fresh runnable is
			// posted for lostTimeout ms.
			if (handler == null)
				handler = new Handler();
			else
				handler.removeCallbacksAndMessages(null);

			// Si no llega otra posición a tiempo, se avisa de que no hay GPS
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (active) {
						// Marking the provider disabled makes the alarm's intent carry the
						// no-signal extra.
						providerEnabled = false;
						showAlarm(LocChangedIntentReceiver.this.context.getString(AppResources.StringRes.alarma_GPSNoDisponible), 0);
					}
				}
			}, lostTimeout);

			updateCount++;
			updateCount %= 1000000;

			origin = (Location) bb.getParcelable("ORIGEN");
			margin = bb.getInt("MARGEN");
			marginInt = bb.getInt("MARGENINT");
			sector = bb.getInt("SECTOR");
			bearing = bb.getInt("GIRO");
			maxVolume = bb.getBoolean("INCVOL");
			autoReactivate = bb.getBoolean("AUTOREACTIVATE");
			phone = bb.getString("TELEFONO", "");
			if (phone == null)
				phone = "";
			mode = (FondeoApplication.Mode) bb.getSerializable("MODO");

			// FINO and CONTINUO both go through checkFiltered, which tells them apart by mode.
			switch (mode) {
			case FINO:
				checkFiltered();
				break;

			case CONTINUO:
				checkFiltered();
				break;

			case BADGPS:
				checkBadGps();
				break;

			case NORMAL:
				checkSimple();
				break;
			}
		}
	}

}
