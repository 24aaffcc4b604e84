/*
 * Shows the help text under a heading with the installed version name. Its button returns to
 * FondeoActivity. Leaving the screen records in "FondeoPrefs" that help was read.
 */
package net.midalor.sailsafe.library;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class HelpActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);

        TextView tv=(TextView)findViewById(R.id.textoAyuda);
        String mensage = "";
        // If the package lookup fails, the heading stays empty and only the help text is shown.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            mensage = "<h1>Sailsafe V"+pInfo.versionName+"</h1>";
        } catch (Exception e) {
            
        }
        tv.setText(Html.fromHtml(mensage+getString(R.string.help_Texto)));
        Button btn=(Button)findViewById(R.id.btnAyudaOK);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(HelpActivity.this,FondeoActivity.class);
                // CLEAR_TOP returns to an existing FondeoActivity in the task and finishes the
                // activities above it, including this one.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });
    }

    @Override
    protected void onPause() {
        // onPause runs on every exit, including the button, so merely opening help marks it as
        // read. commit writes synchronously.
        SharedPreferences prefs = getSharedPreferences("FondeoPrefs", MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("HelpRead", true);
        ed.commit();
        super.onPause();
    }
}
