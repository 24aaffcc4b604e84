package net.midalor.sailsafeFree;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import net.midalor.sailsafe.library.FondeoActivity;
import net.midalor.sailsafe.library.FondeoApplication;

/**
 * Entry screen that flags GPS as ready without any check, then hands over to FondeoActivity.
 */
public class SailsafeFreeActivity extends Activity {
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The cast below throws ClassCastException unless the application context is a
        // FondeoApplication.
        super.onCreate(savedInstanceState);

        // Write always 'GPS ready'
        ((FondeoApplication) getApplicationContext()).setGpsReady(true);

        // Start the Fondeo activity
        startActivity(new Intent(this, FondeoActivity.class));
    }
}
