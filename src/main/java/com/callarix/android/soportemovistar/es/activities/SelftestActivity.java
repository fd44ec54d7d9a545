/*
 * Runs the TestManager self-test suite and shows its progress as a list with one row per test,
 * plus a disabled SeekBar that serves as a progress bar. TestManager reports back through
 * onTestCompleted after each test and through onSelftestCompleted at the end. The final callback
 * records that the autotest ran, both in shared preferences and as a cookie, then opens
 * SelftestOKActivity or SelftestKOActivity and finishes. Listeners are registered in onResume and
 * unregistered in onPause, and pressing back asks for confirmation before cancelling the run.
 */
package com.callarix.android.soportemovistar.es.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.backelite.bkdroid.util.BkLog;
import com.callarix.android.soportemovistar.es.R;
import com.callarix.android.soportemovistar.es.managers.TestManager;
import com.callarix.android.soportemovistar.es.model.Test;
import com.callarix.android.soportemovistar.es.utils.DialogUtils;

import java.util.List;

public class SelftestActivity extends Activity implements TestManager.Listener {
	private static final String TAG = "SelftestActivity.java";

	private SeekBar mSeekBar;
	private ListView mListView;
	/**
	 * Set to null in onDestroy; the callbacks check it, so results that arrive after destruction
	 * are ignored.
	 */
	private TestAdapter mTestAdapter;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selftest);

        mSeekBar = (SeekBar) findViewById(R.id.seekBar);
        mListView = (ListView) findViewById(R.id.listView);

        BkLog.d("", "------- SelfTestActivity CREATED -------");
        
        // init must come before getAllTests, because the adapter is built from that list.
        TestManager.getInstance().init(this);
        mTestAdapter = new TestAdapter(this, TestManager.getInstance().getAllTests());

        mListView.setAdapter(mTestAdapter);

        mSeekBar.setEnabled(false);
        // The maximum equals the number of tests, so each completed position moves the bar one
        // step; for example, with 8 tests, position 4 fills half the bar.
        mSeekBar.setMax(mTestAdapter.getCount());

        // Start executing tests
        TestManager.getInstance().executeTests(800, this);

    }
	
    /**
     * Listener registration is limited to the time the screen is in the foreground, and is paired
     * with the unregister call in onPause.
     */
    protected void onResume() {
		super.onResume();
        BkLog.d("", "------- SelfTestActivity RESUMED -------");
		TestManager.getInstance().registerListeners();
	}

	protected void onPause() {
		super.onPause();
        BkLog.d("", "------- SelfTestActivity PAUSED -------");
        TestManager.getInstance().unregisterListeners();
	}
	
	protected void onStop() {
		super.onStop();
        BkLog.d("", "------- SelfTestActivity STOPPED -------");
	}
	
	/**
	 * Synchronized on the activity, like both test callbacks, so the adapter cannot become null
	 * while a callback is using it.
	 */
	@Override
	protected synchronized void onDestroy() {
		super.onDestroy();
	    mTestAdapter=null;
	    BkLog.d("", "------- SelfTestActivity DESTROYED -------");
	}
	
	@Override
	public synchronized void onTestCompleted(int position) {
		// Refreshes every row, then scrolls only when the completed row is at or below the last
		// visible one.
		mSeekBar.setProgress(position);
		if (mTestAdapter != null) {
			mTestAdapter.notifyDataSetChanged();
			//Indicar que al completar la prueba se scrolle
			if(mListView.getLastVisiblePosition() <= position)
				mListView.setSelection(position);
		}
		BkLog.d(TAG, "onTestCompleted( " + position + " )");
	}

	/**
	 * Stores the localized yes or no string under pref_autotest_executed, then sets a cookie of
	 * the form name=value so that web pages can read the same flag.
	 */
	private void saveAutotestExecuted(boolean executed) {
		BkLog.d(TAG, "saveAutotestExecuted executed=" + executed);
		String exec;
		if (executed) {
			exec = getString(R.string.yes);
		} else {
			exec = getString(R.string.no);
		}
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		prefs.edit().putString(getString(R.string.pref_autotest_executed), exec)
				.commit();
		CookieSyncManager.createInstance(this);
		CookieManager mgr = CookieManager.getInstance();
		final String cookieAutotest = String.format("%s=%s",
				getString(R.string.cookie_autotest), exec);
		// productionRelease selects baseUrl in production and baseUrlPRE otherwise.
		boolean prodRel = getResources().getBoolean(R.bool.productionRelease);
		// The cookie is set against the bare host of the base URL; in production it is also set
		// against the full baseUrl3G string.
		String baseHost = prodRel ? getHost(R.string.baseUrl) : getHost(R.string.baseUrlPRE);
		if(prodRel){
			mgr.setCookie(getString(R.string.baseUrl3G), cookieAutotest);
		}
		mgr.setCookie(baseHost, cookieAutotest);
	}

	/**
	 * Same host extraction as in InfoActivity: a URL string resource goes in, its host comes out,
	 * or null when there is no authority.
	 */
	public String getHost(int resId) {
		String host = null;
		try {
			host = Uri.parse(getString(resId)).getHost();
		} catch (NullPointerException n) {
			host = null;
		}
		return host;
	}

	/**
	 * Runs only while the activity is alive: it marks the autotest as executed, opens the OK or KO
	 * screen depending on allOK, and finishes so that back does not return to the run.
	 */
	@Override
	public synchronized void onSelftestCompleted(boolean allOK) {
		if (mTestAdapter != null) {
			mTestAdapter.notifyDataSetChanged();
            saveAutotestExecuted(true);
			Intent intent = new Intent(SelftestActivity.this,
					(allOK ? SelftestOKActivity.class : SelftestKOActivity.class));
			startActivity(intent);
			finish();
		}
	}

    /**
     * Back opens a confirmation dialog; the key event is still passed on to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Ask for confirmation before cancelling selftest execution
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage(R.string.selftest_cancel)
	               .setPositiveButton(R.string.general_dialog_yes, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	               		// Yes cancels the running tests, calls fini with the caller's name and
	               		// closes the screen; No only closes the dialog.
	               		TestManager.cancelTests();
	               		TestManager.getInstance().fini("onKeyDown");
	            		finish();
	                   }
	               })
	               .setNegativeButton(R.string.general_dialog_no, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                       dialog.cancel();
	                   }
	               });
	        // When the customizeDialogs flag is set, the app name and icon are added to the
	        // dialog.
	        if (getResources().getBoolean(R.bool.customizeDialogs)) {
	    		builder.setTitle(getString(R.string.app_name));
	    		builder.setIcon(R.drawable.icon);
	        }
	        AlertDialog cancelTestDialog = builder.create();
	        cancelTestDialog.show();
	        DialogUtils.customizeAlertDialog(cancelTestDialog);
        }
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Static row adapter that uses the view-holder pattern: findViewById runs only when a new row
	 * is inflated, and recycled rows reuse the cached views.
	 */
	public static class TestAdapter extends ArrayAdapter<Test> {
	    private final String TAG = "SelfTestActivity.TestAdapter";
	    private Context mContext;

	    public TestAdapter(Context context, List<Test> values) {
	        super(context, R.layout.item_list_selftest, values);
	        mContext = context;
	    }
	    
	    static class ViewHolder {
	        TextView testName;
	        ImageView testIco;
	        ProgressBar progressBar;
	    }	    

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View view = convertView;
	        if (view == null) {
	            LayoutInflater inflater = LayoutInflater.from(mContext);
	            view = inflater.inflate(R.layout.item_list_selftest, parent, false);
	            ViewHolder viewHolder = new ViewHolder();
	            viewHolder.testName = (TextView) view.findViewById(R.id.testNameTextView);
	            viewHolder.testIco = (ImageView) view.findViewById(R.id.testResultImageView);
	            viewHolder.progressBar= (ProgressBar) view.findViewById(R.id.testProgressBar);
	            view.setTag(viewHolder);
	        }

	        ViewHolder holder = (ViewHolder) view.getTag();
	        Test test = getItem(position);

	        holder.testName.setText(test.getName());
	        // Each status sets the text color, the icon and the loader, so a recycled row drops
	        // the look of the test it showed before.
	        switch (test.getStatus()) {
	          case NOT_STARTED:
	        	holder.testName.setTextColor(mContext.getResources().getColor(R.color.Gris));
	        	holder.testIco.setVisibility(View.INVISIBLE);
	        	holder.progressBar.setVisibility(View.INVISIBLE);
	            break;
              case STARTED:
	        	holder.testName.setTextColor(mContext.getResources().getColor(R.color.blueLight));
            	holder.testIco.setVisibility(View.INVISIBLE);
            	holder.progressBar.setVisibility(View.VISIBLE);
                break;
	          // A test fixed during the run shows the same green check as one that passed.
	          case COMPLETED_OK:
	          case COMPLETED_FIXED:
	        	holder.testName.setTextColor(mContext.getResources().getColor(R.color.blueLight));
	            holder.testIco.setImageResource(R.drawable.ico_check_green);
            	holder.testIco.setVisibility(View.VISIBLE);
            	holder.progressBar.setVisibility(View.INVISIBLE);
                break;
	          case COMPLETED_KO:
	        	holder.testName.setTextColor(mContext.getResources().getColor(R.color.blueLight));
            	// A failed TestNetworkType test shows a question mark instead of the red cross.
            	holder.testIco.setImageResource(test.getId().equals("TestNetworkType") ? R.drawable.question_mark:R.drawable.ico_cross_red);
                holder.testIco.setVisibility(View.VISIBLE);
            	holder.progressBar.setVisibility(View.INVISIBLE);
	            break;
	          // This case and the default change no view, so the row keeps the look from its last
	          // binding.
	          case COMPLETED_KO_SMS_SENT:
	            BkLog.e(TAG, "COMPLETED_KO_SMS_SENT");
	            break;
	          default:
	            break;
	        }
	        return view;
	    }
	}
}
