/*
 * Collects the problematic phone and a contact phone for a failed test and texts them, with the
 * test name, to the support number held in resources. onCreate finds the test through TestManager
 * by the intent's id, shows its name and info, and prefills both phone fields from the stored
 * phone-number preference. onResume registers the sent and delivered receivers and onPause
 * unregisters them, so the two calls stay paired. A valid form sends one text whose pending
 * intents fire those broadcasts, and the receivers then toast the outcome and close the screen.
 */
package com.callarix.android.soportemovistar.es.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.callarix.android.soportemovistar.es.R;
import com.callarix.android.soportemovistar.es.managers.TestManager;
import com.callarix.android.soportemovistar.es.model.Test;
import com.callarix.android.soportemovistar.es.utils.DialogUtils;

public class SelftestKOSendSmsActivity extends Activity {
    public static final String TEST_ID_KEY = "com.mitecnico.androidapp.test_id";
    private Test mTest;
    private String mDestinationSmsNumber;
    /**
     * One builder is reused for every form error; each call overwrites the message, title and
     * button set by the previous one.
     */
    protected AlertDialog.Builder mDialogBuilder;
    private String mTestName;
    /**
     * True while an error dialog is open and cleared by its button, so a second error cannot stack
     * another dialog on top.
     */
    private boolean mIsDialogShow;
    /**
     * True only between onResume and onPause, so no dialog is built while the activity is not in
     * the foreground.
     */
    private boolean mCanDisplayDialog = false;

    private String mTestHelp;
    private EditText mProblematicPhone;
    private EditText mContactPhone;
    private TextView mProblemDescription;

    /**
     * These action strings name both the broadcasts the pending intents fire and the receivers'
     * filters, so each pair must match.
     */
    private static final String SMS_SENT = "SMS_SENT";
    private static final String SMS_DELIVERED = "SMS_DELIVERED";

    private String mUserPhoneNumber;

    /**
     * The result code is the one the SMS service sets on the sent PendingIntent; a code outside
     * these cases leaves s empty, and the toast and finish still happen.
     */
    private BroadcastReceiver mSendReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String s = "";
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    s = context.getString(R.string.send_successful);
                break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    s = context.getString(R.string.send_failed_generic_failure);
                break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    s = context.getString(R.string.send_failed_radio_is_off);
                break;
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    s = context.getString(R.string.send_failed_null_pdu);
                break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    s = context.getString(R.string.send_failed_no_service);
                break;
            }
            Toast.makeText(getBaseContext(), s, Toast.LENGTH_SHORT).show();
            finish(); // Borro la actividad de la pila de actividades
        }
    };

    /**
     * Whichever of the two receivers fires first finishes the activity; the delivery report also
     * closes it if it arrives while the screen is still open.
     */
    private BroadcastReceiver mDeliveredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String s = "Delivery information: ";
            switch (getResultCode()){
                case Activity.RESULT_OK:
                    s += "delivered";
                break;
                case Activity.RESULT_CANCELED:
                    s += "not delivered";
                break;
            }
            Toast.makeText(getBaseContext(), s, Toast.LENGTH_SHORT).show();
            finish(); // Borro la actividad de la pila de actividades
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selftest_ko_send_sms);

        Intent intent = getIntent();
    	// The launching intent must carry extras with TEST_ID_KEY, as getExtras() is not checked.
    	String testId = intent.getExtras().getString(TEST_ID_KEY);
    	mTest = TestManager.getInstance().getTest(testId);

    	mTestName = mTest.getName();
    	mTestHelp = mTest.getInfo();

    	TextView nameTextView = (TextView)findViewById(R.id.testNameTextView);
    	nameTextView.setText(mTestName);

    	TextView problemDescriptionTextView = (TextView)findViewById(R.id.problem_description);
    	problemDescriptionTextView.setText(mTestHelp);

        mDestinationSmsNumber = getString(R.string.smsNumber); // Obtengo el numero de la aplicacion desde el fuente de datos de mi aplicacion
        mIsDialogShow = false;
        mDialogBuilder = new AlertDialog.Builder(this);

        // Obtengo las informacion del formulario para enviar el SMS
        mProblematicPhone = (EditText) findViewById(R.id.problematic_phone);
        mContactPhone = (EditText)  findViewById(R.id.contact_phone);
        mProblemDescription = (TextView) findViewById(R.id.problem_description);

        mProblemDescription.setText(mTestHelp);
        // Disabled so the description always shows the test's info; it must be non-empty for the
        // form to pass.
        mProblemDescription.setEnabled(false);

        // Leo el numero de telefono desde las preferencias si lo hay
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored number falls back to the resource default when the preference has never been
        // saved.
        mUserPhoneNumber = prefs.getString(this.getString(R.string.pref_phone_number), this.getString(R.string.pref_phone_number_default));

        mProblematicPhone.setText(mUserPhoneNumber);
        mContactPhone.setText(mUserPhoneNumber);
    }

    /**
     * Removing the key listener and focus makes the field read-only while keeping its text
     * readable; the transparent background hides the edit-field look.
     */
    private void disableEditText(EditText editText) {
        editText.setKeyListener(null);
        editText.setFocusable(false);
        editText.setBackgroundColor(Color.TRANSPARENT);
      }

    @Override
    protected void onPause() {
        // The flag is cleared before unregistering, so no error dialog is attempted once the
        // screen has left the foreground.
        mCanDisplayDialog = false;
        unregisterReceiver(mSendReceiver);
        unregisterReceiver(mDeliveredReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mCanDisplayDialog = true;

        // Registration here pairs with the unregistration in onPause; unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        registerReceiver(mSendReceiver, new IntentFilter(SMS_SENT));
        registerReceiver(mDeliveredReceiver, new IntentFilter(SMS_DELIVERED));

        // Only the contact field is locked, and only when a stored number exists; the problematic
        // phone always stays editable.
        if (mUserPhoneNumber != null && mUserPhoneNumber.length() > 0) {
            disableEditText(mContactPhone);
        }
    }

	public void onCancelClick(View view) {
    	finish();
	}

    /**
     * Metodo que se ejecuta cuando se pulsa en el boton enviar SMS
     * @param view View.
     */
	public void onSendSmsClick(View view) {
	    // Obtengo los valores del formulario
        String problematicPhone = mProblematicPhone.getText().toString();
        String contactPhone = mContactPhone.getText().toString();
        String problemDescription = mProblemDescription.getText().toString();

        // Both numbers must be exactly 9 characters. The contact phone is checked before the
        // problematic one, so only the first bad field is reported; for example, contact
        // "512345678" fails on its first digit even if the other number is also wrong.
        if (problematicPhone.length() == 9 && contactPhone.length() == 9 && problemDescription.length() > 0) {

            // comprobamos el campo del telefono de contacto si es valido
            if (!validMobileNumber(contactPhone)) {
                displayFormError(getString(R.string.form_error_invalid_phone_title), getString(R.string.form_error_contact_phone_message));
                mContactPhone.requestFocus();
            // comprobamos el campo del telefono problematico si es valido
            } else if (!validMobileNumber(problematicPhone)) {
                displayFormError(getString(R.string.form_error_invalid_phone_title), getString(R.string.form_error_problematic_phone_message));
                mProblematicPhone.requestFocus();
            }
            else {
                // Creo el mensaje del SMS
                String msg = getString(R.string.sms_header) + " " + problematicPhone + " " + contactPhone + " " +  mTestName;

                // The message is the header, problematic phone, contact phone and test name joined
                // by spaces; the description is checked but not sent.
                try {
                    // Both pending intents use request code 0 and no flags; their different
                    // actions keep them apart.
                    PendingIntent sentPIntent = PendingIntent.getBroadcast(this, 0, new Intent(SMS_SENT), 0);
                    PendingIntent deliveredPIntent = PendingIntent.getBroadcast(this, 0, new Intent(SMS_DELIVERED), 0);

                    SmsManager smsManager = SmsManager.getDefault();
                    smsManager.sendTextMessage(mDestinationSmsNumber, null, msg, sentPIntent, deliveredPIntent);


                    // The status is set as soon as the send is handed off, before any sent report.
                    // SelftestKOAutofixActivity checks this value and does not open this screen
                    // again once it is set.
                    mTest.setStatus(Test.Status.COMPLETED_KO_SMS_SENT);
                    Toast.makeText(this, R.string.sending_sms, Toast.LENGTH_LONG).show();


                } catch (Exception e) {
                    Toast.makeText(this, R.string.sms_failed, Toast.LENGTH_LONG).show();
                    finish(); // Borro la actividad de la pila de actividades
                }
            }
        } else {
            displayFormError(getString(R.string.form_error_title), getString(R.string.form_error_message));
        }
	}

    /**
     * Comprueba si el numero comienza por 6, 7, 8 o 9.
     * @param phone Telefono.
     * @return Devuelve true si empieza por 6, 7, 8 o 9. False en otro caso
     */
    private boolean validMobileNumber(String phone) {
        // Callers only pass 9-character strings, so charAt(0) exists; "612345678" gives index 0
        // and passes, while "512345678" gives -1 and fails.
        return "6789".indexOf(phone.charAt(0)) != -1;
    }

    /**
     * En el caso de que el formulario tenga errores muestra con un mensaje de error por pantalla.
     * @param title Titulo del mensaje de error
     * @param message Informacion del mensaje de error
     */
    protected void displayFormError(String title, String message) {
        mDialogBuilder.setMessage(message)
                      .setTitle(title)
                      .setCancelable(false);
        mDialogBuilder.setPositiveButton(R.string.error_dialog_button_text,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        mIsDialogShow = false;
                    }
                });

        // compruebo si estamos customizando los dialogos
        if (getResources().getBoolean(R.bool.customizeDialogs))
        {
            // Si estamos customizando metemos el titulo y el icono
            mDialogBuilder.setTitle(getString(R.string.app_name));
            // When customizing is on, the app name replaces the title passed in and the icon is
            // added.
            mDialogBuilder.setIcon(R.drawable.icon);
        }
        // If a dialog is already open or the activity is paused, the error is dropped without
        // being shown.
        if (!mIsDialogShow && mCanDisplayDialog) {
        	AlertDialog alertDialog = mDialogBuilder.create();
            alertDialog.show();
            // Customization runs after show(), once the dialog's views exist.
            DialogUtils.customizeAlertDialog(alertDialog);
            mIsDialogShow = true;
        }
    }
}
