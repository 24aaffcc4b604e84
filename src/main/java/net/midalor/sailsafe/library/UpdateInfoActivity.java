/*
 * Shows update notes rendered from HTML, with a button that returns to FondeoActivity, and records
 * the installed version code whenever the screen is paused.
 */
package net.midalor.sailsafe.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class UpdateInfoActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setContentView(AppResources.LayoutRes.actualizaciones);
		 
		TextView tv = (TextView)findViewById(AppResources.IdRes.textoActualiza);
		 tv.setText(Html.fromHtml(getString(AppResources.StringRes.actualiza_Texto)));
		 
		 Button boton = (Button)findViewById(AppResources.IdRes.btnActualizaOK);

		 boton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View base) {
				Intent intent = new Intent(UpdateInfoActivity.this, FondeoActivity.class);
				// If FondeoActivity is already in the task, CLEAR_TOP closes the activities above
				// it, this one included.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				UpdateInfoActivity.this.startActivity(intent);
			}
		});
	}

	// Remembers the installed version so this screen is not shown again
	@Override 
	protected void onPause() {
		SharedPreferences.Editor et = getSharedPreferences("FondeoPrefs",Context.MODE_PRIVATE).edit();
		
		try {
			// This runs on every pause, not only after the button is pressed. If the package
			// lookup fails nothing is put, but commit still runs.
			et.putInt("LastVersion", getPackageManager().getPackageInfo(getPackageName(),0).versionCode);
		}
		catch (PackageManager.NameNotFoundException nmnf) {}

		et.commit();
		super.onPause();
	}
}
