/*
 * Shows the activity_rakekey layout with a toolbar set up by GetNet.setupToolbar and keeps the
 * newest instance in the static sRakeKeyActivity.
 */
package org.renvolix.railcal.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.renvolix.railcal.R;
import org.renvolix.railcal.ui.mycontrols.MyRakeKeyView;
import org.renvolix.railcal.utilities.GetNet;

public class RakeKeyActivity extends Activity {

	public static RakeKeyActivity sRakeKeyActivity;

    @Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState(savedInstanceState);
		// A restore from saved state ends this screen and starts MainActivity instead of
		// rebuilding it.
		finish();
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		
	}
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rakekey);

		sRakeKeyActivity = this;
		GetNet.setupToolbar(this, R.menu.main, getIntent(), null, true);

	}

	@Override
	public void onPause(){
		super.onPause();
		// Called each time the activity leaves the foreground, not only when it is destroyed.
		MyRakeKeyView.recycleBmps();
	}

}
