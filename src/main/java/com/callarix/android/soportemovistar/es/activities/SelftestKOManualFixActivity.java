/*
 * Shows a failed test that the user has to resolve by hand. onCreate looks up the test in the
 * TestManager singleton by the id in the launching intent's extras and fills the name, info,
 * extra-info and fix-info views. Each time the screen comes to the front, the
 * manual-action-executed preference is reset to false. Pressing the fix button sets it to true
 * before control passes to the test's manual action, so the flag tells whether that action was
 * started since the screen last resumed.
 */
package com.callarix.android.soportemovistar.es.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.callarix.android.soportemovistar.es.R;
import com.callarix.android.soportemovistar.es.managers.TestManager;
import com.callarix.android.soportemovistar.es.model.Test;

/**
 * Muestra al usuario que ha fallado un test que se puede resolver manualmente.
 * Desde esta actividad se lanza la accion manual del test correspondiente.
 *
 */
public class SelftestKOManualFixActivity extends Activity {
	public static final String TEST_ID_KEY = "com.mitecnico.androidapp.test_id";
    private Test mTest;
    private TextView mFixInfoTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selftest_ko_manualfix);

        Intent intent = getIntent();
    	// The launching intent must carry extras holding TEST_ID_KEY, because getExtras() is used
    	// without a check.
    	String testId = intent.getExtras().getString(TEST_ID_KEY);
    	mTest = TestManager.getInstance().getTest(testId);

    	TextView nameTextView = (TextView)findViewById(R.id.testNameTextView);
    	nameTextView.setText(mTest.getName());

    	TextView problemDescriptionTextView = (TextView)findViewById(R.id.problem_description);
    	problemDescriptionTextView.setText(mTest.getInfo());

    	TextView extraInfoTextView = (TextView)findViewById(R.id.extraInfoTextView);
    	extraInfoTextView.setText(mTest.getExtraInfo());

    	mFixInfoTextView = (TextView)findViewById(R.id.fixInfo);
    	mFixInfoTextView.setText(mTest.getFixInfo());
    }

    @Override
    public void onResume() {
    	super.onResume();

    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	// commit() writes synchronously, so the false value is stored before the user can press
    	// the fix button.
    	prefs.edit()
    	.putBoolean(getString(R.string.pref_manual_action_executed), false)
    	.commit();
    }

	public void onDoFixClick(View view) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putBoolean(getString(R.string.pref_manual_action_executed), true);

    	// The true flag is committed before manualAction runs, so it is already persisted when the
    	// test's own action takes over.
    	editor.commit();

    	mTest.getItest().manualAction(this);
	}

	public void onCancelClick(View view) {
    	// Cancelling only closes the screen; the flag keeps the false value written in onResume.
    	finish();
	}
}
