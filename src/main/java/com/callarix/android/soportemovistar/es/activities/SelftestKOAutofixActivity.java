package com.callarix.android.soportemovistar.es.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.callarix.android.soportemovistar.es.R;
import com.callarix.android.soportemovistar.es.managers.TestManager;
import com.callarix.android.soportemovistar.es.model.Test;

/**
 * Muestra al usuario que ha fallado un test que es posible autoresolverlo.
 * Desde esta actividad se debe llamar al metodo fix del test correspondiente.
 * Desde esta actividad se va a la actividad {@link SelftestKOSendSmsActivity} para que el usuario pueda enviar un SMS si el problema persiste.
 *
 */
public class SelftestKOAutofixActivity extends Activity implements TestManager.FixListener {
	/**
	 * The same key string is used as TEST_ID_KEY in SelftestKOSendSmsActivity and
	 * SelftestKOManualFixActivity, so one extra can carry the test id to any of these screens.
	 */
	public static final String TEST_ID = "com.mitecnico.androidapp.test_id";
    private Test mTest;
    private TextView mFixInfoTextView;
    private ProgressBar mProgressBar;
    private Button mButtonSi;
    private Button mButtonNo;
    private boolean mFixing = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selftest_ko_autofix);
        
        Intent intent = getIntent();
    	// The launching intent must carry extras. Without them getExtras() returns null and this
    	// line throws.
    	String testId = intent.getExtras().getString(TEST_ID);
    	mTest = TestManager.getInstance().getTest(testId);

    	TextView nameTextView = (TextView)findViewById(R.id.testNameTextView);
    	nameTextView.setText(mTest.getName());
    	
    	TextView problemDescriptionTextView = (TextView)findViewById(R.id.problem_description);
    	problemDescriptionTextView.setText(mTest.getInfo());
   	
    	mFixInfoTextView = (TextView)findViewById(R.id.fixInfo);
    	mFixInfoTextView.setText(mTest.getFixInfo());
    	
    	mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
    	mButtonSi = (Button) findViewById(R.id.buttonSi);
    	mButtonNo = (Button) findViewById(R.id.buttonNo);
    }

	/**
	 * Both answer buttons are disabled and hidden before the fix starts, so the fix cannot be
	 * started twice or cancelled midway.
	 */
	public void onDoFixClick(View view) {
		mButtonSi.setEnabled(false);
		mButtonNo.setEnabled(false);
		mButtonSi.setVisibility(View.INVISIBLE);
		mButtonNo.setVisibility(View.INVISIBLE);
		
		mFixInfoTextView.setText(R.string.fixing_test);
		
		mProgressBar.setVisibility(View.VISIBLE);
	
		TestManager.getInstance().fixTest(mTest, this);
		// From here on onKeyDown swallows the back key, so this screen closes only through
		// onFixCompleted.
		mFixing = true;
	}
	
	/**
	 * The SMS form is offered only if the test allows SMS and none has been sent for it yet. This
	 * screen closes either way.
	 */
	public void onCancelClick(View view) {
		if (mTest.sendSMS() && mTest.getStatus() != Test.Status.COMPLETED_KO_SMS_SENT) {
			Intent intent = new Intent(this, SelftestKOSendSmsActivity.class);
	    	intent.putExtra(SelftestKOSendSmsActivity.TEST_ID_KEY, mTest.getId());
	    	startActivity(intent);
		}
		
    	finish();    	
	}

	@Override
	public void onFixCompleted() {
		
		// A fixed or OK status ends quietly. Any other status gets the same SMS offer as
		// cancelling.
		if (mTest.getStatus() != Test.Status.COMPLETED_FIXED && mTest.getStatus() != Test.Status.COMPLETED_OK) {
			if (mTest.sendSMS() && mTest.getStatus() != Test.Status.COMPLETED_KO_SMS_SENT) {
	            Intent intent = new Intent(this, SelftestKOSendSmsActivity.class);
	        	intent.putExtra(SelftestKOSendSmsActivity.TEST_ID_KEY, mTest.getId());
	        	startActivity(intent);
			}
		}
		
		finish();
	}
	
	/**
	 * Back is blocked only after onDoFixClick has started the fix. Before that it behaves
	 * normally.
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Capturamos el boton de volver atras para evitar que se pueda volver atras cuando se haya iniciado el autofix
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && (mFixing)) {
      	  return true; 
        }
        return super.onKeyDown(keyCode, event);
    }
}
