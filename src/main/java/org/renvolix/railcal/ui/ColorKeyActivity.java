/*
 * Shows the colour-key layout under the standard toolbar and keeps a static reference to itself.
 */
package org.renvolix.railcal.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.renvolix.railcal.R;
import org.renvolix.railcal.utilities.GetNet;

public class ColorKeyActivity extends Activity
{
	public static ColorKeyActivity sColorKeyActivity;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);		
		// A restored instance is never shown: it closes and relaunches MainActivity instead.
		finish();
		startActivity(new Intent(this, MainActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_colorkey);
		sColorKeyActivity = this;
		GetNet.setupToolbar(this, R.menu.main, getIntent(), null, true);
	}
}
