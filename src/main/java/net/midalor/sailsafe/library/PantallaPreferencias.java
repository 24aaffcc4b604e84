/*
 * Builds the settings screen from a preference XML resource, then in onCreate looks up preferences
 * by key and attaches behavior to them. Numeric text fields get input filters that veto keystrokes
 * producing out-of-range values. Change listeners either warn, play a test tone or, when the
 * application's isGpsReady() returns true, refuse the change and show the dialog from
 * buildProDialog. The phone and SMS options request runtime permissions, and
 * onRequestPermissionsResult matches the request codes used there to undo or explain a denial.
 */
package net.midalor.sailsafe.library;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;

import net.midalor.common.util.DialogUtils;
import net.midalor.sailsafe.library.utils.MiscUtils;

public class PantallaPreferencias extends PreferenceActivity {

	/**
	 * Kept as fields because click listeners and onRequestPermissionsResult enable, disable or
	 * uncheck these preferences after onCreate returns.
	 */
	private EditTextPreference		phonePreference;
	private CheckBoxPreference		usePhonePreference;
	private CheckBoxPreference		resetByPhonePreference;
    private CheckBoxPreference      respondToCmdPreference;

	// Offers to open the store page of the Pro version
	private AlertDialog buildProDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so back does not dismiss it. Yes launches a view intent for the store
		// URI and No just cancels the dialog.
		builder.setMessage(this.getString(AppResources.StringRes.app_SoloPro))
				.setCancelable(false)
				.setPositiveButton(this.getString(AppResources.StringRes.app_Si),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse("market://details?id=net.midalor.sailsafePro"));
						startActivity(i);
					}
				})
				.setNegativeButton(this.getString(AppResources.StringRes.app_No),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
	
		return builder.create();
	}


	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The XML must define every key looked up below, since findPreference returns null for an
		// unknown key and the calls that follow would then fail.
		addPreferencesFromResource(AppResources.XmlRes.preferencias);

		EditTextPreference etpBatt = (EditTextPreference)findPreference("opc_BattLevel");
		
		etpBatt.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		// Only accept values between 1 and 99
		etpBatt.getEditText().setFilters(new InputFilter[]{new InputFilter(){
			@Override
			public CharSequence filter(CharSequence source, int start,	int end, Spanned dest, int dstart, int dend) {
				// end > start means text is being inserted or replaced. Pure deletions skip the
				// check, so deleting the leading 1 from 10 leaves 0 in the field.
				if (end > start) {
                    String destTxt = dest.toString();
                    // Splices the new text into the current text to get the value the field would
                    // hold. Example: dest 9 plus a typed 9 at the end gives 99, which is kept;
                    // another 9 gives 999, which is over 99, so returning an empty string drops
                    // the keystroke.
                    String resultingTxt = destTxt.substring(0, dstart)
                            + source.subSequence(start, end)
                            + destTxt.substring(dend);
					try {
						if ((Integer.valueOf(resultingTxt)>99)||(Integer.valueOf(resultingTxt)<1)) return "";
					} catch (Exception e) {
						return null;
					}
				}
				return null;
			}
		}});

		EditTextPreference etpGPSlost = (EditTextPreference)findPreference("opc_GPS_lost_time");

		etpGPSlost.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		// Selecting all on focus makes the first digit typed replace the whole value, so the
		// filter sees just that digit; for example, typing 0 over 15 is refused as below 1.
		etpGPSlost.getEditText().setSelectAllOnFocus(true);
		etpGPSlost.getEditText().setFilters(new InputFilter[]{new InputFilter(){
			@Override
			public CharSequence filter(CharSequence source, int start,	int end, Spanned dest, int dstart, int dend) {
				if (end > start) {
                    String destTxt = dest.toString();
                    String resultingTxt = destTxt.substring(0, dstart)
                            + source.subSequence(start, end)
                            + destTxt.substring(dend);
					try {
						// Only a lower bound here: 1 and above are accepted and 0 is refused.
						if ((Integer.valueOf(resultingTxt)<1)) return "";
					} catch (Exception e) {
						return null;
					}
				}
				return null;
			}
		}});

		EditTextPreference etpTimeStop = (EditTextPreference)findPreference("opc_silent_alarm_after");
		
		etpTimeStop.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		etpTimeStop.getEditText().setSelectAllOnFocus(true);
		etpTimeStop.getEditText().setFilters(new InputFilter[]{new InputFilter(){
			@Override
			public CharSequence filter(CharSequence source, int start,	int end, Spanned dest, int dstart, int dend) {
				if (end > start) {
                    String destTxt = dest.toString();
                    String resultingTxt = destTxt.substring(0, dstart)
                            + source.subSequence(start, end)
                            + destTxt.substring(dend);
					try {
						// Zero is allowed here; only negative results are refused.
						if ((Integer.valueOf(resultingTxt)<0)) return "";
					} catch (Exception e) {
						return null;
					}
				}
				return null;
			}
		}});

		ListPreference lpTone = (ListPreference)findPreference("opc_Tono");
		// Both tone lists share soundChangeListener, but it plays a preview only for opc_Tono.
		lpTone.setOnPreferenceChangeListener(soundChangeListener);
		lpTone = (ListPreference)findPreference("opc_M_FT");
		lpTone.setOnPreferenceChangeListener(soundChangeListener);

		ListPreference lpMode = (ListPreference)findPreference("opc_Mode");
		lpMode.setOnPreferenceChangeListener(modeChangeListener);

		usePhonePreference = (CheckBoxPreference)findPreference("opc_Use_Phone");

		phonePreference = (EditTextPreference)findPreference("opc_Telefono");
		phonePreference.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
		// The number field starts enabled only while the use-phone box is checked, and the
		// use-phone click listener keeps the two in step.
		phonePreference.setEnabled(usePhonePreference.isChecked());
		phonePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String texto = (String)newValue;
				// Empty is allowed so the number can be cleared. One to four characters are
				// refused with a warning, and returning false leaves the stored value unchanged.
				// Example: 1234 is refused, 12345 is kept.
				if (texto.length()<5 && texto.length()!=0) {
					MiscUtils.showDialog(PantallaPreferencias.this, getString(AppResources.StringRes.txt_Aviso), getString(AppResources.StringRes.pref_tel_min_char));
					return false;
				}

				return true;
			}
		});
		
		CheckBoxPreference cp = (CheckBoxPreference)findPreference("opc_AutoReactivation");
		cp.setOnPreferenceChangeListener(restrictedChangeListener);
		// When isGpsReady() returns true, this box is forced off each time the screen opens, and
		// restrictedChangeListener blocks turning it back on.
		if (((FondeoApplication)getApplicationContext()).isGpsReady()) cp.setChecked(false);
		
		resetByPhonePreference = (CheckBoxPreference)findPreference("opc_resetByPhone");
		resetByPhonePreference.setEnabled(usePhonePreference.isChecked());
        resetByPhonePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				// Same gate as restrictedChangeListener, but the box is also unchecked explicitly
				// before the change is refused.
				if (((FondeoApplication)getApplicationContext()).isGpsReady()) {
					buildProDialog().show();
					resetByPhonePreference.setChecked(false);
					return false;
				}
				
				return true;
			}
		});



        respondToCmdPreference = (CheckBoxPreference)findPreference("opc_respondToCmd");
        respondToCmdPreference.setEnabled(false);
        respondToCmdPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                if (((FondeoApplication)getApplicationContext()).isGpsReady()) {
                    return false;
                }

                // The box has already toggled when this click listener runs, so isChecked is the
                // new state. SMS permission is requested only when the box is now on and SEND_SMS
                // is missing; code 10001 is handled in onRequestPermissionsResult.
                if (((CheckBoxPreference)preference).isChecked() && (ContextCompat.checkSelfPermission(PantallaPreferencias.this, Manifest.permission.SEND_SMS)!= PackageManager.PERMISSION_GRANTED))  {
                    ActivityCompat.requestPermissions(PantallaPreferencias.this,new String[]{Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS},
                            10001);
                }

                return false;
            }
        });

        respondToCmdPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (((FondeoApplication)getApplicationContext()).isGpsReady()) {
                    buildProDialog().show();
                    respondToCmdPreference.setChecked(false);
                    return false;
                }

                return true;
            }
        });

		usePhonePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				CheckBoxPreference cbp = (CheckBoxPreference)preference;
				// The number and reset-by-phone options follow the use-phone box, which has
				// already toggled when this runs.
				phonePreference.setEnabled(cbp.isChecked());
				resetByPhonePreference.setEnabled(cbp.isChecked());

                // Only CALL_PHONE is checked, but both it and READ_PHONE_STATE are requested under
                // code 10000.
                if (cbp.isChecked() && (ContextCompat.checkSelfPermission(PantallaPreferencias.this,Manifest.permission.CALL_PHONE)!= PackageManager.PERMISSION_GRANTED)) {
                    ActivityCompat.requestPermissions(PantallaPreferencias.this,new String[]{Manifest.permission.CALL_PHONE,Manifest.permission.READ_PHONE_STATE}, 10000);
				}

				return true;
			}
		});
		
		// The variable is reused for a different numeric field, which gets no range filter and is
		// only gated by restrictedChangeListener.
		etpGPSlost = (EditTextPreference)findPreference("opc_MinWindSectorWarn");
		etpGPSlost.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		etpGPSlost.setOnPreferenceChangeListener(restrictedChangeListener);

    }
	
	Preference.OnPreferenceChangeListener modeChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// The list entry value is a string holding a position in Mode.values(), so "2" selects
			// the third constant. The list's entry values must therefore be valid indices of that
			// enum.
			FondeoApplication.Mode target = FondeoApplication.Mode.values()[Integer.parseInt((String)newValue)];
			
			if (target.equals(FondeoApplication.Mode.BADGPS)) {
				DialogUtils.showAlert(PantallaPreferencias.this, AppResources.StringRes.txt_Aviso, AppResources.StringRes.pref_aviso_modoBadGPS);
			}
			// The BADGPS warning is only informational; the change is always accepted.
			return true;
		}
	};
	
	Preference.OnPreferenceChangeListener restrictedChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			FondeoApplication app = (FondeoApplication)getApplicationContext();
			
			// Only these two keys are gated; a change to any other preference using this listener
			// is accepted.
			if ((preference.getKey().equals("opc_MinWindSectorWarn")||preference.getKey().equals("opc_AutoReactivation"))&&app.isGpsReady()) {
				buildProDialog().show();
				return false;
			}
			return true;
		}
	};

	// Plays the selected tone until the dialog is closed
	Preference.OnPreferenceChangeListener soundChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			FondeoApplication app = (FondeoApplication)getApplicationContext();
			
			if (preference.getKey().equals("opc_Tono")) {
				// newValue is the list entry string, parsed as the index passed to
				// getSoundResource.
				final MediaPlayer mp = MediaPlayer.create(app, app.getSoundResource(Integer.parseInt((String)newValue)));
				
				// Looping keeps the preview playing until one of the dialog handlers below stops
				// and releases the player.
				mp.setLooping(true);
				mp.start();
				
				AlertDialog.Builder builder = new AlertDialog.Builder(PantallaPreferencias.this);
				// The dialog is cancelable, so OK and cancel (back or touching outside) both need
				// the stop and release. This frees the player whichever way the dialog closes.
				builder.setMessage(getString(AppResources.StringRes.pref_msg_test_sound))
					   .setCancelable(true)
					   .setPositiveButton(getString(AppResources.StringRes.txt_Aceptar),
							   new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						                mp.stop();
						                mp.release();
						           }
						       })
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
					           public void onCancel(DialogInterface dialog) {
					                mp.stop();
					                mp.release();
					           }
					       });

				AlertDialog dlg=builder.create();

				dlg.show();
			}
			// The new tone is saved whether or not a preview played.
			return true;
		}
	};

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The codes match those passed to requestPermissions in the click listeners. Only the
		// first result is examined, and an empty result array, as from an interrupted request,
		// changes nothing.
		switch (requestCode) {
			case 10000: {
				if ((grantResults.length > 0) && (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
					// A refused phone permission turns the feature back off and disables the
					// options that depend on it, the same state the click listener sets when the
					// box is unchecked.
					usePhonePreference.setChecked(false);
					phonePreference.setEnabled(false);
					resetByPhonePreference.setEnabled(false);

					DialogUtils.showAlert(PantallaPreferencias.this,AppResources.StringRes.txt_Aviso,AppResources.StringRes.permisos_explicaUsePhone);

				}
				return;
			}

			case 10001: {
				if ((grantResults.length > 0) && (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {

					// For SMS the box is left as it is; only an explanation is shown.
					DialogUtils.showAlert(PantallaPreferencias.this,AppResources.StringRes.txt_Aviso,AppResources.StringRes.permisos_explicaSMS);
				}
				return;
			}
		}
	}
}
