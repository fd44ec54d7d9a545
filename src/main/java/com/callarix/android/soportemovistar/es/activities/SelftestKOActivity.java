/*
 * Lists the tests that failed the self-test and lets the user act on each one. On every resume, a
 * manual-action flag in preferences decides between rerunning the tests and checking the current
 * failures. decideNextActionOnTestResults shows the failed tests while any is not COMPLETED_FIXED;
 * otherwise it ends the TestManager run and moves to SelftestOKActivity. Tapping a failed row
 * opens the autofix, manual fix or SMS screen, or a dialog with the test's actions. The list is
 * rebuilt from TestManager.getTestsKO after a rerun completes and after a fix completes.
 */
package com.callarix.android.soportemovistar.es.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.backelite.bkdroid.util.BkLog;
import com.callarix.android.soportemovistar.es.R;
import com.callarix.android.soportemovistar.es.managers.TestManager;
import com.callarix.android.soportemovistar.es.model.Test;
import com.callarix.android.soportemovistar.es.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts both as the fix listener, through onFixCompleted, and as the test listener for the reruns
 * started in onResume.
 */
public class SelftestKOActivity extends Activity implements TestManager.FixListener, TestManager.Listener {
    private static final String TAG = "SelftestKOActivity";

	private ProgressBar mProgressBar;
	private TextView mTextView;
    private ImageButton mButton;
    private ListView mListView;
    
	@Override
     protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.activity_selftest_ko);
         mListView = (ListView) findViewById(R.id.listView);
         mProgressBar = (ProgressBar) findViewById(R.id.progressBarSelftest);
         mTextView = (TextView) findViewById(R.id.DescriptionTextView);
         mButton = (ImageButton) findViewById(R.id.button);
     }

    /**
     * Runs again on each return from the fix screens that the rows open, so results are rechecked
     * after every fix attempt.
     */
    public void onResume() {
         super.onResume();
         SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
         boolean manualActionExecuted = prefs.getBoolean(getString(R.string.pref_manual_action_executed), false);
         BkLog.d("--- ON RESUME ---", "manualActionExecuted="+manualActionExecuted);
         // While the rerun goes on, the list is emptied and the spinner replaces the description.
         if (manualActionExecuted) {
        	 // Reset listView meanwhile autotest is carried out
	     	 mListView.setAdapter(new TestKOAdapter(SelftestKOActivity.this, new ArrayList<Test>()));
             enableProgress(true);
         	 // This activity is the listener, so the rerun ends in onSelftestCompleted, which
         	 // decides what to show next.
         	 TestManager.getInstance().executeTests(10, this);
             // The flag is reset once the rerun starts, so a later resume does not start the tests
             // again.
             PreferenceManager.getDefaultSharedPreferences(this).edit()
             .putBoolean(getString(R.string.pref_manual_action_executed), false)
             .commit();
         } else {
        	 decideNextActionOnTestResults();
         }
    }

    /**
     * INVISIBLE keeps the description's space in the layout while the spinner shows; the button is
     * disabled for as long as the spinner is visible.
     */
    private void enableProgress(boolean enable) {
    	mProgressBar.setVisibility(enable ? View.VISIBLE : View.GONE);
    	mTextView.setVisibility(enable ? View.INVISIBLE : View.VISIBLE);
    	mButton.setEnabled(!enable);
    }

    /**
     * For example, with two failed tests of which only one is COMPLETED_FIXED, attention is needed
     * and both rows are listed; an empty failure list needs no attention and leads to the OK
     * screen.
     */
    private void decideNextActionOnTestResults() {
        // Check if we need to take action with the results of the execution of tests
        boolean attentionNeeded = false;
        ArrayList<Test> tests = TestManager.getInstance().getTestsKO();
        for (Test t : tests) {
        	if (t.getStatus() != Test.Status.COMPLETED_FIXED) {
        		attentionNeeded = true;
        	}
        }
        BkLog.d("onResume", "attentionNeeded=" + attentionNeeded);
        if (attentionNeeded) {
            // We need to take action with failed tests
            enableProgress(false);
	     	mListView.setAdapter(new TestKOAdapter(SelftestKOActivity.this, TestManager.getInstance().getTestsKO()));
        } else {
            // No action is required => finish Selftest activity
    		TestManager.getInstance().fini("decideNextActionOnTestResults");
    	    Intent intent = new Intent(SelftestKOActivity.this, SelftestOKActivity.class);
    		startActivity(intent);
    		finish();
        }
    }

	/**
	 * Per-test progress of a rerun is not shown on this screen.
	 */
	@Override
	public void onTestCompleted(int position) {
	}

	@Override
	public void onSelftestCompleted(boolean allOK) {
		BkLog.d("onSelftestCompleted","allOK="+allOK);
		decideNextActionOnTestResults();
	}

	/**
	 * Ends the run the same way the other exit paths do, by calling fini with the caller's name,
	 * then closes the screen.
	 */
	public void onReturnClick(View v) {
		TestManager.getInstance().fini("onReturnClick");
		finish();
	}

	/**
	 * A new adapter is used instead of a refresh, so the list reflects a fresh result of
	 * getTestsKO.
	 */
	@Override
	public void onFixCompleted() {
	 	BkLog.d(TAG, "onFixCompleted: reseting ListView with new TestKOAdapter");
     	mListView.setAdapter(new TestKOAdapter(SelftestKOActivity.this, TestManager.getInstance().getTestsKO()));
	 	BkLog.d(TAG, "onFixCompleted: done");
	}

	/**
	 * Inner class, so it can use the activity's resources and its title string.
	 */
	public class TestKOAdapter extends ArrayAdapter<Test> {
	    private final String TAG = "TestKOAdapter";
	    private Context mContext;

	    public TestKOAdapter(Context context, List<Test> values) {
	        super(context, R.layout.item_list_selftest_ko, values);
	        mContext = context;
	    }

	    class ViewHolder {
	        TextView testName;
	        ImageView testIco;
	    }

	    @Override
	    public View getView(final int position, View convertView, final ViewGroup parent) {
	    	BkLog.d(TAG, "getView position=" + position);
	        View view = convertView;
	        if (view == null) {
	            LayoutInflater inflater = LayoutInflater.from(mContext);
	            view = inflater.inflate(R.layout.item_list_selftest_ko, parent, false);
	            ViewHolder viewHolder = new ViewHolder();
	            viewHolder.testName = (TextView) view.findViewById(R.id.testNameTextView);
	            viewHolder.testIco = (ImageView) view.findViewById(R.id.testInfoImageView);
	            view.setTag(viewHolder);
	        }

	        ViewHolder holder = (ViewHolder) view.getTag();
	        final Test test = getItem(position);

	        holder.testName.setText(test.getName());
	        // Fixed tests show a green check and take no tap action; every other test shows a red
	        // info icon and gets a tap handler.
	        if (test.getStatus() == Test.Status.COMPLETED_FIXED) {
	            holder.testIco.setImageResource(R.drawable.ico_check_green);
	        	holder.testName.setTextColor(getResources().getColor(R.color.LightGreen));
	        	// A recycled row may still carry the handler of the failed test it showed before.
	        	view.setOnClickListener(null);
	        } else {
	            holder.testIco.setImageResource(R.drawable.ico_info_red);
	        	holder.testName.setTextColor(getResources().getColor(R.color.DarkRed));

	        	view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
				        // The first matching branch wins: a user fix not yet run, then a manual
				        // action, then an SMS that has not been sent with the SIM ready, and
				        // otherwise the actions dialog; a user fix that has already run falls
				        // through to the later checks.
				        if ((test.getFixType() == Test.FixType.USER) && !test.isFixRun()) {
				            BkLog.d("", "Ask user if we should attempt to fix the problem: "+test.getStatus());
				            Intent intent = new Intent(mContext, SelftestKOAutofixActivity.class);
				            intent.putExtra(SelftestKOAutofixActivity.TEST_ID, test.getId());
				            mContext.startActivity(intent);
				        } else if (test.getFixType() == Test.FixType.MANUAL && test.getItest().hasManualAction()) {
				            BkLog.d("", "Inform user that we send him to the corresponding system menu to fix the problem: "+test.getStatus());
				            Intent intent = new Intent(mContext, SelftestKOManualFixActivity.class);
				            // NO_HISTORY keeps the manual fix screen off the back stack once the
				            // user leaves it for the system menu.
				            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				            intent.putExtra(SelftestKOManualFixActivity.TEST_ID_KEY, test.getId());
				            mContext.startActivity(intent);
				        } else if (test.sendSMS() && test.getStatus()!= Test.Status.COMPLETED_KO_SMS_SENT &&
				        		((TelephonyManager) SelftestKOActivity.this
								.getSystemService(Context.TELEPHONY_SERVICE))
								.getSimState() == TelephonyManager.SIM_STATE_READY) {
				            // Ask user if we should attempt to send an SMS
				            Intent intent = new Intent(mContext, SelftestKOSendSmsActivity.class);
				            intent.putExtra(SelftestKOSendSmsActivity.TEST_ID_KEY, test.getId());
				            mContext.startActivity(intent);
				        } else {
				            // Show the user the actions to take for this test
					        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					        // The message is the test's own text of actions to take; OK only
					        // closes the dialog.
					        builder.setMessage(test.getActions())
					               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					                   public void onClick(DialogInterface dialog, int id) {
					                       dialog.cancel();
					                   }
					               });
					        if (getResources().getBoolean(R.bool.customizeDialogs)) {
					    		builder.setTitle(getString(R.string.app_name));
					    		builder.setIcon(R.drawable.icon);
					        }
				            AlertDialog infoDialog = builder.create();
				            infoDialog.show();
					        DialogUtils.customizeAlertDialog(infoDialog);
				        }
					}
				});
	        }
	        return view;
	    }
	}

}
