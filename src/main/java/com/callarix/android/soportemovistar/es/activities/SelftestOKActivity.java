/*
 * Shows the self-test success layout; its return button handler only finishes the activity, which
 * brings back the previous screen.
 */
package com.callarix.android.soportemovistar.es.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.callarix.android.soportemovistar.es.R;

public class SelftestOKActivity extends Activity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selftest_ok);
    }
    
    public void onReturnClick(View view) {
    	finish();
	}
}
