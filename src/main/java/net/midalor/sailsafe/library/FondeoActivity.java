/*
 * Runs the main anchoring screen. It shows the current position, the measured drift distance and
 * the margin the user types, and it arms or disarms the drag alarm whose state lives in the
 * FondeoApplication object. onCreate looks up the views, checks the fine location permission,
 * builds the listeners and wires the buttons. onResume restores saved settings, registers the
 * listeners with the application and redraws the screen from its state. onPause saves preferences
 * to FondeoPrefs and stops the GPS watch, and onDestroy unregisters only the listeners that are
 * still this screen's own. Permission requests come back through onRequestPermissionsResult, where
 * each request code resumes the action that asked for it.
 */
package net.midalor.sailsafe.library;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import net.midalor.common.help.HelpBubble;
import net.midalor.common.help.HelpManager;
import net.midalor.common.util.DialogUtils;
import net.midalor.sailsafe.library.utils.MyResultReceiver;
import net.midalor.sailsafe.library.utils.PermissionHelper;
import net.midalor.sailsafe.library.utils.TickListener;
import net.midalor.sailsafe.library.utils.ValueListener;

/**
 * Pantalla principal de fondeo: margen, garreo, posicion y alarma.
 */
public class FondeoActivity extends AppCompatActivity implements MyResultReceiver.ResultListener
{
    //Application object
    private FondeoApplication app;

    //Casillas y etiquetas
    private EditText marginInput;
    private TextView marginLabel;
    private TextView garreoLabel;
    private TextView garreoValue;
    private TextView latitudeView;
    private TextView longitudeView;
    private TextView precisionView;
    private CheckBox callCheckBox;
    private Button mapButton;
    private Button configButton;
    private ImageView optionsButton;

    //Solo se usa ToggleButton en el interface para alarma.
    private ToggleButton alarmToggle;

    private MyResultReceiver resultReceiver; //receptor de resultados

    //Receptores de eventos
    private LocationEventListener locationListener;
    /**
     * Receives drift distances from the application and writes them, converted to display units
     * and followed by the unit label, into garreoValue. It is registered in onResume and released
     * in onDestroy.
     */
    private ValueListener garreoCallback;
    /**
     * Registered with the application as its first-fix listener. When it ticks, it replaces the
     * waiting text that startAlarm and onResume put on the toggle with the alarm-off label.
     */
    private TickListener alarmCallback;

    //Metodos intermedios, conveniencias y helpers (metodos ayudantes)
    private boolean startActivitySafely(Intent intent)
    {
        // Returns false instead of throwing when no installed activity can handle the intent. The
        // rate menu item relies on this to fall back from the market URI to the web URL.
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * A null location leaves the previous text in place. Location.convert with FORMAT_MINUTES
     * gives degrees and decimal minutes separated by a colon, and the colon becomes a degree sign
     * and a space. A leading minus sign is then swapped for a hemisphere letter. For example, a
     * latitude of -36.5 converts to -36:30, becomes -36º 30 and is shown as 36º 30 S.
     */
    private void showLocation(Location loc)
    {
        //Update UI with the given position
        if (loc != null)
        {
            //Exibicion latitud
            String exibeLatitud = Location.convert(loc.getLatitude(), Location.FORMAT_MINUTES).replace(":","\u00ba ");
            // A negative latitude is south, so the sign is dropped and S is appended; otherwise N
            // is appended.
            if (exibeLatitud.startsWith("-"))
                latitudeView.setText(exibeLatitud.substring(1) + " S");
            else
                latitudeView.setText(exibeLatitud + " N");

            //Update precision
            precisionView.setText(String.valueOf(app.toDisplaySpeed(loc.getAccuracy())) + " " + app.getUnitLabel());

            //Exibiicion de la longitud
            String exibeLongitud = Location.convert(loc.getLongitude(), Location.FORMAT_MINUTES).replace(":","\u00ba ");
            // The same sign handling applies to longitude: negative becomes W and anything else
            // becomes E.
            if (exibeLongitud.startsWith("-"))
                longitudeView.setText(exibeLongitud.substring(1) + " W");
            else
                longitudeView.setText(exibeLongitud + " E");
        }
    }

    /**
     * Opens the sector screen with the typed margin as the integer extra MARGEN.
     */
    private void launchSector2()
    {
        //Launch new activity
        Intent sector2Przs = new Intent(this, Sector2Activity.class);
        try
        {
            // Integer.valueOf accepts only whole numbers. A typed 12.5 or an empty field throws
            // here and falls to the catch, which sends 0; startAlarm and restoreSettings round
            // such text instead.
            sector2Przs.putExtra("MARGEN", Integer.valueOf(marginInput.getText().toString()));
        } catch (NumberFormatException e)
        {
            sector2Przs.putExtra("MARGEN", 0);
        }
        startActivity(sector2Przs);
    }

    /**
     * Undoes startAlarm. It shows zero drift, marks the alarm inactive, re-enables the config
     * button and margin field, cancels the notification and tells the service. The keep-screen-on
     * flag is left to onResume, which clears it whenever the alarm is inactive.
     */
    private void resetAlarm()
    {
        //Reset display and cancel alarm
        garreoValue.setText("0 " + app.getUnitLabel());
        app.setAlarmActive(false);
        configButton.setEnabled(true);

        //Cancelamos cualquier notificacion previa
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Only the notification with id 1000 is cancelled; any other ids stay.
        notificationManager.cancel(1000);

        //Avisamos al servicio para que resetee alarmas
        app.refreshService();
        marginInput.setEnabled(true);
    }

    private void startAlarm()
    {
        // The waiting label stays until alarmCallback ticks and replaces it.
        alarmToggle.setText(getString(R.string.main_AlarmaWait));
        // Read as restoreSettings reads it: empty text gives 0 and a decimal such as "12.6" gives 13.
        String marginText = marginInput.getText().toString();
        app.getAlarmSettings().setMargin(marginText.equals("") ? 0 : Math.round(Float.valueOf(marginText)));
        // Copies the checkbox into the application at arming time, in addition to the checkbox
        // listener that keeps it in step afterwards.
        app.setPhoneNotified(callCheckBox.isChecked());
        configButton.setEnabled(false);
        app.setAlarmActive(true);
        // Locking the margin field and the config button keeps the margin from changing while the
        // alarm is armed. resetAlarm and onResume unlock them.
        marginInput.setEnabled(false);//Actualizamos "estados"

        // The alarm was just set active, so in practice only the keep-screen-on preference decides
        // this.
        if (app.isKeepScreenOn() && app.isAlarmActive())
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Decides whether to keep the stored previous location before arming. If the last GPS fix is
     * under 150 metres from it, the user is asked; both answers arm the alarm, and No first clears
     * the stored location. A farther fix clears the stored location and arms at once. For example,
     * a fix 120 m away shows the dialog, while one 200 m away clears it silently.
     */
    private void checkOriginAndArm()
    {
        boolean cercaOrigen = true;
        Location posAleatoria = app.getLastKnownGpsLocation();
        try
        {
            //Check we are somewhat close from the starting point
            cercaOrigen = posAleatoria.distanceTo(app.getPreviousLocation()) < 150.0f;
            if (cercaOrigen)
            {
                //ask for confirmation to use previous perimeter
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The dialog cannot be cancelled, so the only way out is Yes or No, and both of
                // them arm.
                builder.setMessage(getString(R.string.main_Pregunta_Origen))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.app_Si), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                startAlarm();
                            }
                        })
                        .setNegativeButton(getString(R.string.app_No), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                //discard old perimeter
                                app.setPreviousLocation(null);
                                startAlarm();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
            else
            {
                app.setPreviousLocation(null);
                startAlarm();
            }
        } catch(Exception err)
        {
            //posAleatoria not always is present
            app.setPreviousLocation(null);
            startAlarm();
        }
    }

    /**
     * Asks whether to open the system location settings. It is shown from the toggle click when
     * GPS is off and on every resume while the GPS provider is disabled.
     */
    private void showGpsDisabledDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.main_NoGPS))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.app_Si), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // The settings screen opens as a separate activity, and onResume runs
                        // again on return, which rechecks the provider.
                        Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(i);
                    }
                })
                .setNegativeButton(getString(R.string.app_No), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows the configured phone number, or an undefined marker when none is set.
     */
    private void updateCallCheckBox()
    {
        callCheckBox.setText(getString(R.string.main_LlamarA)
                + ": " + (app.getPhoneNumber().equals("") ?
                "(" + getString(R.string.txt_sin_definir) + ")" :
                app.getPhoneNumber()));
        // The checkbox is usable only when phone use is on and a number exists.
        callCheckBox.setEnabled(app.isUsePhone() && !app.getPhoneNumber().equals(""));
        // Unchecking a disabled box fires the checkbox listener, which turns phone notification
        // off in the application as well.
        if (!callCheckBox.isEnabled())
            callCheckBox.setChecked(false);
    }

    /**
     * Stores the margin exactly as typed, as a string, together with the rated flag, the checkbox
     * state and the current version code. commit writes synchronously and returns whether it
     * succeeded.
     */
    private boolean savePreferences()
    {
        SharedPreferences.Editor Opciones = getSharedPreferences("FondeoPrefs", MODE_PRIVATE).edit();
        Opciones.putString("Margen", marginInput.getText().toString());
        // The "isRated" key holds the rated flag; restoreSettings reads it back into setRated.
        Opciones.putBoolean("isRated", app.isRated());
        Opciones.putBoolean("tfnActivo", callCheckBox.isChecked());

        try
        {
            // If the package lookup fails, LastVersion is left as it was, so the change-log check
            // keeps comparing against the older value.
            Opciones.putInt("LastVersion", getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException err)
        {
        }

        return Opciones.commit();
    }

    /**
     * Starts the help screen until HelpRead is stored as true. It then compares the stored
     * LastVersion with the installed version code to decide on the change log. Both screens can be
     * started on the same launch.
     */
    private void showHelpOrUpdateInfo()
    {
        SharedPreferences App_Prefs = getSharedPreferences("FondeoPrefs", MODE_PRIVATE);
        if (!App_Prefs.getBoolean("HelpRead", false))
        {
            Intent needHelpPrzs = new Intent(this, HelpActivity.class);
            startActivity(needHelpPrzs);
        }

        int version;
        try
        {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException err)
        {
            // With a failed lookup, version 0 differs from any stored nonzero version, so the
            // change log is shown.
            version = 0;
        }

        //Comprobar si existe version anterior o es primera ejecucion
        if (App_Prefs.getInt("LastVersion", 0) == 0) return; //no hace falta siguiente
        // For example, a stored 5 with an installed 6 opens the change log. The next onPause
        // stores 6, so it appears only once per update.
        if (App_Prefs.getInt("LastVersion", 0) != version)
        {
            Intent changeLogPrzs = new Intent(this, UpdateInfoActivity.class);
            startActivity(changeLogPrzs);
        }
    }

    /* ================================================================
                    Tratamiento de resultados recibidos
    ================================================================ */

    /**
     * Callback for the result codes delivered through the result receiver.
     */

    @Override
    public void onResult(int resultCode, Bundle resultData)
    {
        // Only result code 1 is handled, by redrawing the phone checkbox; other codes are ignored.
        // The receiver was built with a Handler created in onCreate, so this runs on the main
        // thread.
        switch (resultCode)
        {
            case 1:
                updateCallCheckBox();
                break;
        }
    }

    /**
     * Relee las preferencias guardadas en FondeoPrefs y desactiva las opciones
     * cuyos permisos no estan concedidos. Devuelve si existe un margen guardado.
     */

    public boolean restoreSettings()
    {
        SharedPreferences App_Prefs = getSharedPreferences("FondeoPrefs", MODE_PRIVATE);
        //Deshabilitar consultar configuracion de opciones
        try
        {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            // Whenever the command option is found on, it is switched off, the user is warned, and
            // the application's muted flag is cleared.
            if (settings.getBoolean("opc_respondToCmd", false))
            {
                //Aviso de que deshabilitamos la opcion
                DialogUtils.showAlert(this,R.string.txt_Aviso,R.string.aviso_SMS_Deshabilitado);

                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("opc_respondToCmd", false);
                editor.commit();
                app.setPhoneMuted(false);
            }

            // A missing key defaults to "20". The return value uses contains, so this default does
            // not count as a saved margin.
            String marginText = App_Prefs.getString("Margen", "20");
            // Rounds as startAlarm does: empty gives 0 and "12.6" gives 13. Non-numeric text
            // throws and lands in the catch.
            int margin = marginText.equals("") ? 0 : Math.round(Float.valueOf(marginText));
            marginInput.setText(String.valueOf(margin));
            app.setRated(App_Prefs.getBoolean("isRated", false));
            callCheckBox.setChecked(App_Prefs.getBoolean("tfnActivo", false));

        } catch (Exception err) //No fichero preferencias
        {
            // Any failure above, such as unparsable margin text, leaves the margin blank and turns
            // the rated flag on, which hides the rate menu item.
            marginInput.setText("");
            // The margin field is left blank after a failure; startAlarm reads blank as 0, and
            // launchSector2 sends 0 for it.
            app.setRated(true);
        }

        // Runs after the command option may have been rewritten above, so the application loads
        // preferences that include that change.
        app.loadPreferences();

        // Both SMS permissions are required. If either is missing, the command option is turned
        // off and saved instead of requesting permission here.
        if (app.isPhoneMuted())
        {
            //Si no tenemos permisos de SMS, en lugar de forzar nos reseteamos.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED)
            {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("opc_respondToCmd", false);
                editor.commit();
                app.setPhoneMuted(false);
                Toast.makeText(this, R.string.txt_SMS_CMD_desactivado, Toast.LENGTH_LONG).show();
            }
        }

        //Si no tenemos permisos de READS_PHONE_STATE o CALL_PHONE, desactivamos a la fuerza.
        if (app.isUsePhone())
        {
            //Si no tenemos permisos de telefono, en lugar de forzar nos reseteamos.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            {
                // Turns phone use off in the stored preferences and in the application when either
                // the call or the phone-state permission is missing.
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("opc_Use_Phone", false);
                editor.commit();
                // Unchecking here fires the checkbox listener, which also clears phone
                // notification in the application.
                callCheckBox.setChecked(false);
                app.setUsePhone(false);
                Toast.makeText(this, R.string.txt_Use_Phone_desactivado, Toast.LENGTH_LONG).show();
            }
        }

        // True whenever a Margen entry exists, even an empty string.
        return App_Prefs.contains("Margen");
    }

    /* ================================================================
                        Metodos propios del Activity
    ================================================================ */

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The layout must be set before any findViewById call below.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fondeo);
        // Help and change-log screens are started before the views are wired; they open over this
        // activity.
        showHelpOrUpdateInfo();

        //Obtener objetos del interface
        alarmToggle = (ToggleButton) findViewById(R.id.BtnActualizar);
        marginLabel = (TextView) findViewById(R.id.lb_Margen);
        marginInput = (EditText) findViewById(R.id.TxtMargen);
        garreoLabel = (TextView) findViewById(R.id.lb_Garreo);
        garreoValue = (TextView) findViewById(R.id.edGarreo);
        latitudeView = (TextView) findViewById(R.id.edLatitud);
        longitudeView = (TextView) findViewById(R.id.edLongitud);
        precisionView = (TextView) findViewById(R.id.edPrecision);
        callCheckBox = (CheckBox) findViewById(R.id.cbLlamarA);

        mapButton = (Button) findViewById(R.id.btnGoMap);
        configButton = (Button) findViewById(R.id.btnGoConfig);
        optionsButton = (ImageView) findViewById(R.id.fondeo_btn_options);

        //Persistent objects
        //Declarado en la clase "FondeoApplication"
        app = (FondeoApplication) getApplicationContext();

        // --------------------- Runtime permissions (Android 6.0 or later) ---------------------- //

        PermissionHelper.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION,
                new PermissionHelper.PermissionCallback()
                {
                    // Records the grant in the application only if it is not already recorded.
                    @Override
                    public void onGranted ()
                    {
                        if (!app.isLocationPermitted()) app.setLocationPermitted(true);
                    }
                    @Override
                    public void onDenied ()
                    {
                        // Request code 10000 is answered in onRequestPermissionsResult, which
                        // shows the GPS explanation if the permission is refused.
                        ActivityCompat.requestPermissions(FondeoActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10000);
                    }
                    @Override
                    public void onRationale ()
                    {
                        // Keeps a reference to this callback so that dismissing the explanation
                        // dialog can go on to onDenied and make the actual request.
                        final PermissionHelper.PermissionCallback callback = this;
                        DialogUtils.showAlertDialog(FondeoActivity.this,
                            getString(R.string.txt_Aviso),
                            getString(R.string.permisos_explicaGPS),
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    callback.onDenied();
                                }
                            }
                        );
                    }
                }
        );

        // ---------------------------------------------------------------------------------------//

        // Listeners / Receivers
        // Location events
        locationListener = new LocationEventListener()
        {
            @Override
            public void onLocationChanged(Location loc)
            {
                // Only position changes update the screen; provider and status events are ignored.
                showLocation(loc);
            }
            @Override
            public void onProviderDisabled(String provider)
            {}
            @Override
            public void onProviderEnabled(String provider)
            {}
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras)
            {}
        };

        garreoCallback = new ValueListener()
        {
            @Override
            public void onValue(int distance)
            {
                // distance is converted for display before the unit label is added.
                garreoValue.setText(String.valueOf(app.toDisplayUnits(distance)) + " " + app.getUnitLabel());
            }
        };

        //Alarm events
        alarmCallback = new TickListener()
        {
            @Override
            public void onTick()
            {
                // Replaces the waiting text set by startAlarm or onResume.
                alarmToggle.setText(getString(R.string.main_AlarmaOff));
            }
        };

        // Listeners for the UI
        alarmToggle.setOnClickListener(new View.OnClickListener()
        {
            // A ToggleButton has already flipped its checked state when onClick runs, so isChecked
            // gives the state the user asked for. With GPS off or no known location, the flip is
            // undone at the end by forcing the toggle unchecked.
            public void onClick(View v)
            {
                boolean lastStateIsOn;
                if (!app.getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER))
                    showGpsDisabledDialog();
                else if (app.getLastLocation() != null)
                {
                    // If the new state is off, the alarm is reset and the toggle stays off. If it
                    // is on, arming waits for the permission check.
                    lastStateIsOn = alarmToggle.isChecked(); //marcamos la ultima actualizacion conocida
                    //Si el boton cambia a estado NO
                    if (!lastStateIsOn) { resetAlarm(); return;}

                    //Comprobar permisos de localizacion antes de armar la alarma
                    PermissionHelper.checkPermission(FondeoActivity.this, Manifest.permission.ACCESS_FINE_LOCATION,
                            new PermissionHelper.PermissionCallback()
                            {
                                @Override
                                public void onGranted()
                                {
                                    checkOriginAndArm();
                                }
                                @Override
                                public void onDenied()
                                {
                                    // Request code 10003 resumes arming through checkOriginAndArm
                                    // once the permission is granted.
                                    ActivityCompat.requestPermissions(FondeoActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10003);
                                }
                                @Override
                                public void onRationale()
                                {
                                    DialogUtils.showAlert(FondeoActivity.this,R.string.txt_Aviso,R.string.permisos_explicaGPS);
                                }
                            }
                    );
                    // Returning here skips the forced uncheck below, so the toggle stays on while
                    // the permission check and the origin dialog proceed.
                    return;
                }
                else
                {
                    Toast toast = Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.main_NoLocation),Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                alarmToggle.setChecked(false); //Forzamos para que alarmToggle no cambie
            }
        });

        // The map opens only when the application has a last location and fine location is
        // granted; otherwise request code 10001 retries after the grant.
        mapButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                //Comprobamos si tenemos info de localizacion guardada anteriormente
                if (app.getLastLocation() == null)
                {
                    Toast toast = Toast.makeText(getApplicationContext(),getApplicationContext().getString(R.string.main_NoLocation),Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER,0,0);
                    toast.show();
                    return;
                }

                // ----------------------- Runtime permissions (Android 6.0 or later) ---------- //

                //Comprobar permisos de localizacion y abrir el mapa
                PermissionHelper.checkPermission(FondeoActivity.this, Manifest.permission.ACCESS_FINE_LOCATION,
                        new PermissionHelper.PermissionCallback()
                        {
                            @Override
                            public void onGranted ()
                            {
                                //Launch new activity
                                Intent mapsPrzs = new Intent(FondeoActivity.this, Maps2Activity.class);
                                startActivity(mapsPrzs);
                            }
                            @Override
                            public void onDenied ()
                            {
                                ActivityCompat.requestPermissions(FondeoActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10001);
                            }
                            @Override
                            public void onRationale()
                            {
                                DialogUtils.showAlert(FondeoActivity.this,R.string.txt_Aviso,R.string.permisos_explicaGPS);
                            }
                        }
                );
                // ---------------------------------------------------------------------------- //
            }
        });

        // Opens the sector screen under the same conditions as the map button, using request code
        // 10002. The button is disabled while the alarm is armed.
        configButton.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v)
            {
                //Comprobamos si tenemos info de localizacion guardada anteriormente
                if (app.getLastLocation() == null)
                {
                    Toast toast = Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.main_NoLocation), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }

                // ----------------------- Runtime permissions (Android 6.0 or later) ---------- //

                //Comprobar permisos de localizacion y lanzar activity. ---------- //
                PermissionHelper.checkPermission(FondeoActivity.this, Manifest.permission.ACCESS_FINE_LOCATION,
                    new PermissionHelper.PermissionCallback()
                    {
                        @Override
                        public void onGranted ()
                        {
                            launchSector2();
                        }
                        @Override
                        public void onDenied ()
                        {
                            ActivityCompat.requestPermissions(FondeoActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10002);
                        }
                        @Override
                        public void onRationale()
                        {
                            DialogUtils.showAlert(FondeoActivity.this,R.string.txt_Aviso,R.string.permisos_explicaGPS);
                        }
                    }
                );
                // ---------------------------------------------------------------------------- //
            }
        });

        optionsButton.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v)
            {
                //Launch new activity
                Intent confPrefPrzs = new Intent(FondeoActivity.this, PantallaPreferencias.class);
                startActivity(confPrefPrzs);
            }
        });

        // Every change is mirrored into the application, including programmatic ones from
        // updateCallCheckBox and restoreSettings.
        callCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                app.setPhoneNotified(b);
            }
        });

        // The Handler is created on the main thread here, so results reach onResult on that
        // thread.
        resultReceiver = new MyResultReceiver(new Handler());
        resultReceiver.setListener(this);

        ViewTreeObserver vto;
        android.view.ViewTreeObserver.OnGlobalLayoutListener obs;

        // Both branches wait for the first layout pass so that the bubbles can be anchored to
        // measured views, and both use the same help tag. With GPS ready there are two bubbles,
        // the toggle and then the options label; otherwise only the options label gets one.
        if (app.isGpsReady())
        {
            //Show help bubbles once the layout is ready
            vto = alarmToggle.getViewTreeObserver();
            obs = new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    TextView OpcResetAlarma = (TextView) findViewById(R.id.LblOpciones);
                    HelpManager helpManager = new HelpManager(FondeoActivity.this, "help_fondeo_freeversion");
                    // HelpManager decides whether this help has to be shown; when it is inactive,
                    // no bubbles are built.
                    if (helpManager.isActive())
                    {
                        HelpBubble bulleBtnTimbre = new HelpBubble(FondeoActivity.this, alarmToggle,
                                HelpBubble.Placement.HELP_CENTER_BOTTOM, getString(R.string.help_Fondeo_FreeVersion));
                        HelpBubble bulleOpciones = new HelpBubble(FondeoActivity.this, OpcResetAlarma,
                                HelpBubble.Placement.HELP_CENTER_BOTTOM, getString(R.string.help_opc_AutoAlarmReset));
                        helpManager.addBubble(bulleBtnTimbre);
                        helpManager.addBubble(bulleOpciones);
                        helpManager.showNextBubble();
                    }
                    // Ensure we call this only once
                    alarmToggle.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            };
            // The listener removes itself after its first call, so the bubbles are built once per
            // onCreate.
            vto.addOnGlobalLayoutListener(obs);
        }
        else
        {
            //Show help bubbles once the layout is ready
            vto = alarmToggle.getViewTreeObserver();
            obs = new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    TextView OpcResetAlarma = (TextView) findViewById(R.id.LblOpciones);
                    HelpManager helpManager = new HelpManager(FondeoActivity.this, "help_fondeo_freeversion");
                    if (helpManager.isActive())
                    {
                        HelpBubble bulleOpciones = new HelpBubble(FondeoActivity.this, OpcResetAlarma,
                                HelpBubble.Placement.HELP_CENTER_BOTTOM, getString(R.string.help_opc_AutoAlarmReset));
                        helpManager.addBubble(bulleOpciones);
                        helpManager.showNextBubble();
                    }
                    // Ensure we call this only once
                    alarmToggle.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            };
            // Same single-shot registration as above, but with only the options bubble.
            vto.addOnGlobalLayoutListener(obs);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // With no GPS provider, the three action buttons are disabled and the method returns
        // early. Settings are then not restored and no listeners are registered on this resume.
        if (app.isNoGpsProvider())
        {
            alarmToggle.setEnabled(false);
            mapButton.setEnabled(false);
            configButton.setEnabled(false);
            String errorGPS = this.getString(R.string.err_No_GPS);
            Toast.makeText(this, errorGPS, Toast.LENGTH_LONG).show();
            return;
        }

        // Reapplied on each resume, so the flag follows the current alarm state and the
        // preference, and it is cleared once the alarm is off.
        if (app.isKeepScreenOn() && app.isAlarmActive())
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //Leer preferencias de configuracion
        restoreSettings();
        // The watch is active while this screen is visible and inactive again after onPause.
        app.setGpsWatchActive(true);

        // REGISTER EVENTs
        app.setGpsCallback(locationListener);
        // The listeners are registered before the screen is redrawn, so updates arriving from now
        // on land in this activity's views.
        app.setFirstFixListener(alarmCallback);
        app.setDistanceListener(garreoCallback);
        app.setResultReceiver(resultReceiver);

        // Restaurar el UI
        marginLabel.setText(getString(R.string.main_Margen) + "(" + app.getUnitLabel() + ")");
        garreoLabel.setText(getString(R.string.main_Garreo));
        // Shows the application's stored distance right away instead of waiting for the next
        // distance callback.
        garreoValue.setText(String.valueOf(app.toDisplayUnits(app.getDistance())) + " " + app.getUnitLabel());
        updateCallCheckBox();
        // Sets the toggle from application state; setChecked does not fire the click listener.
        alarmToggle.setChecked(app.isAlarmActive());
        marginInput.setEnabled(!app.isAlarmActive());

        if (app.isAlarmActive())
        {
            // An armed alarm with no current fix shows the waiting label until the first-fix tick.
            if (app.getCurrentLocation() == null) alarmToggle.setText(getString(R.string.main_AlarmaWait));
        }

        // Reads the toggle that was set from alarm state just above, so config is usable only
        // while disarmed.
        configButton.setEnabled(!alarmToggle.isChecked());

        if (!app.getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER))
            showGpsDisabledDialog();

        //Ultima posicion conocida, si existe
        showLocation(app.getLastLocation());
    }

    @Override
    protected void onPause()
    {
        // Saves before the watch is stopped. The commit result is not checked.
        savePreferences();
        // Pairs with the activation in onResume, so the watch runs only while this screen is in
        // the foreground.
        app.setGpsWatchActive(false);
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // Releases what the application holds of this screen, unless a newer main screen has
        // registered its own listeners already.
        if (app.gpsCallback == locationListener) app.setGpsCallback(null);
        if (app.firstFixListener == alarmCallback) app.setFirstFixListener(null);
        if (app.distanceListener == garreoCallback) app.setDistanceListener(null);
        // The receiver belongs to this activity alone, so its listener is cleared unconditionally
        // and no result reaches a destroyed screen.
        resultReceiver.setListener(null);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Each code matches one requestPermissions call: 10000 from startup, 10001 from the map
        // button, 10002 from the config button, 10003 from arming the alarm. The last three go on
        // only when the permission was granted. Android may deliver an empty grantResults array,
        // so the length is checked before reading the first entry.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        switch (requestCode)
        {
            // Only the startup request explains a refusal; the other codes simply drop it.
            case 10000:
                if (granted) //Permission granted
                {
                    if (!app.isLocationPermitted()) app.setLocationPermitted(true);
                }
                else
                    DialogUtils.showAlert(this, R.string.txt_Aviso, R.string.permisos_explicaGPS);
                break;
            case 10001:
                if (!granted) break;
                //Launch new activity
                Intent mapsPrzs = new Intent(this, Maps2Activity.class);
                startActivity(mapsPrzs);
                break;
            case 10002:
                if (!granted) break;
                launchSector2();
                break;
            case 10003:
                if (!granted) break;
                // Goes straight to the origin check, because GPS and the last location were
                // checked before the permission was requested.
                checkOriginAndArm();
                break;
        }
    }

    /* ================================================================
                        Metodos para el Menu Principal
    ================================================================ */

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_principal, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Hides the rate item once the rated flag is set, which includes after restoreSettings
        // fails.
        MenuItem item = menu.findItem(R.id.MenuRateApp);

        //Si ya hemos votado o puntuado deshabilitamos el item
        if (app.isRated()) item.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        // Preferences and help fall through to the shared startActivity at the end, the rate item
        // is handled inline, and anything else goes to the superclass.
        if (item.getItemId() == R.id.MenuConfig)
            intent = new Intent(this, PantallaPreferencias.class);
        else if (item.getItemId() == R.id.MenuAyuda)
            intent = new Intent(this, HelpActivity.class);
        else if (item.getItemId() == R.id.MenuRateApp)
        {
            // Tries the store app's market URI first, then the store web page, and shows a toast
            // only when both fail.
            Intent goMarket = new Intent(Intent.ACTION_VIEW);
            goMarket.setData(Uri.parse("market://details?id=" + this.getPackageName()));
            if (!startActivitySafely(goMarket))
            {
                goMarket.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + this.getPackageName()));
                if (!startActivitySafely(goMarket))
                    Toast.makeText(this, getString(R.string.error_no_google_play), Toast.LENGTH_LONG).show();
            }
            // Marks the app as rated whether or not a store page opened, so the item is hidden the
            // next time the menu is prepared.
            app.setRated(true);
            return super.onOptionsItemSelected(item);
        }

        else return super.onOptionsItemSelected(item);

        startActivity(intent);
        return true;
    }

}
