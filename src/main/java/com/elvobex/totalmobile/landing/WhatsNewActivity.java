/*
 * Shows the What's New layout, which LandingActivity starts for result with request code 123, and
 * closes when the button is tapped.
 */
package com.elvobex.totalmobile.landing;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.TOTALMobilePreferences;

/**
 * The What's New Screen
 *
 */
public class WhatsNewActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.whatsnew);

        ((Button) findViewById(R.id.whats_new_letsgo)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Finishing returns to LandingActivity.onActivityResult. The seen flag below is
                // stored on creation, so leaving with the back key also counts as seen.
                finish();
            }
        });

        // Record that the What's New screen has been shown.
        TOTALMobilePreferences.getPreferences().setWhatsNew(true);
    }
}
