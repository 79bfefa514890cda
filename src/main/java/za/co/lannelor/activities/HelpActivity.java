/*
 * Shows a static help screen, choosing the tablet or phone help layout once at creation from the
 * device type.
 */
package za.co.lannelor.activities;

import android.app.Activity;
import android.os.Bundle;

import za.co.lannelor.tajweedquran.R;
import za.co.lannelor.util.DeviceType;

public class HelpActivity extends Activity {

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DeviceType.isTabletDevice(this)) {
            setContentView(R.layout.help_tablet);
       } else {
            setContentView(R.layout.help_phone);
        }
    }
}
