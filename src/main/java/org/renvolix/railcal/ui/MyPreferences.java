/*
 * Lets the user pick a network speed from a spinner and saves the choice as soon as it is
 * selected, so there is no separate save step; the Done button just closes the screen. Saved state
 * is never restored: the activity restarts MainActivity instead.
 */
package org.renvolix.railcal.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import org.renvolix.railcal.R;
import org.renvolix.railcal.utilities.GetNet;

public class MyPreferences extends Activity {

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        finish();
        startActivity(new Intent(this, MainActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);

        GetNet.setupToolbar(this, R.menu.main, getIntent(), null, true);

        Spinner spinner = (Spinner) findViewById(R.id.netspeed_spinner);

        ArrayAdapter<CharSequence> speed_adapter =
                ArrayAdapter.createFromResource(this,
                        R.array.network_speed_entries, R.layout.big_spinner_item);
        speed_adapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
        spinner.setOnItemSelectedListener(new NetSpeedChangeListener(this));
        spinner.setAdapter(speed_adapter);
        // The stored value is the spinner position, so the order of network_speed_entries decides
        // what each number means. The default is index 2. Setting the selection can call the
        // listener, which writes the same value back.
        spinner.setSelection(GetNet.getPrefInt(this, "netSpeed", 2));

        Button done = (Button) findViewById(R.id.btnDone);

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing needs no save, since every selection is already stored.
                finish();
            }
        });
    }

    class NetSpeedChangeListener implements AdapterView.OnItemSelectedListener {
        Activity act;

        NetSpeedChangeListener(Activity activity) {
            act = activity;
        }

        @Override
        public void onItemSelected(AdapterView<?> av, View v, int position, long id) {
            // Writes the position at once with key "netSpeed", the same key read back in onCreate.
            GetNet.setPrefInt(act, "netSpeed", position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> av) {
        }
    }

    //------------------ ACTIVITY CYCLE ----------------------------------------

    @Override
    public void onPause() {
        super.onPause();
    }
}
