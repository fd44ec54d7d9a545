/*
 * Exercises the two SMS forms against Robolectric's SmsManager shadow. The failed-check form is
 * prefilled from the check and the stored phone number; the free form is filled by hand. After
 * onSendSmsClick, the helpers read what the shadow recorded. Result broadcasts for the sent or
 * delivered message are sent by hand to show the form closing. The form-check test walks one form
 * through a chain of bad inputs, reading and dismissing each error dialog before the next attempt.
 */
package com.callarix.android.soportemovistar.es.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.android.internal.telephony.ISmsImplBase;
import com.callarix.android.soportemovistar.es.Phone;
import com.callarix.android.soportemovistar.es.R;
import com.callarix.android.soportemovistar.es.managers.TestManager;
import com.callarix.android.soportemovistar.es.model.Test;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The SMS report for a failed check and the free SMS report: prefilled form, form checks, the
 * SMS sent, and the sent and delivered reports.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsReportTest {

	/**
	 * The failed-check form fills both its contact and problematic phone fields from this
	 * preference.
	 */
	private static void storedNumber(String number) {
		PreferenceManager.getDefaultSharedPreferences(Phone.context()).edit()
				.putString(Phone.context().getString(R.string.pref_phone_number), number).commit();
	}

	/**
	 * The last single-part SMS recorded by the shadow, which is where the failed-check report is
	 * read.
	 */
	private static ShadowSmsManager.TextSmsParams sent() {
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	/** The free report's SMS, its parts joined again. */
	private static String sentParts() {
		// The free form sends through the multipart call even for a short text, so its parts are
		// read here, with one sent intent required per part.
		ShadowSmsManager.TextMultipartParams params = shadowOf(SmsManager.getDefault())
				.getLastSentMultipartTextMessageParams();
		assertEquals(params.getParts().size(), params.getSentIntents().size());
		// The parts are joined with no separator, so they must split the text without dropping or
		// adding characters.
		return String.join("", params.getParts());
	}

	private static void fill(Activity form, int id, String text) {
		((EditText) form.findViewById(id)).setText(text);
	}

	/** The radio's report for the sent or delivered SMS, with its result code. */
	private static void report(String action, int resultCode) {
		// An ordered broadcast carries a result code, which a plain sendBroadcast does not; idling
		// the main looper delivers it to the form's receiver before the caller checks.
		Phone.context().sendOrderedBroadcast(new Intent(action), null, null, null, resultCode, null, null);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Gives the latest alert's message, or null if none was shown. It presses the alert's positive
	 * button so the form can show another, then resets the shadow so a later call does not find
	 * the same dialog.
	 */
	private static String formError() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = dialog == null ? null : shadowOf(dialog).getMessage().toString();
		if (dialog != null) {
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
		}
		ShadowAlertDialog.reset();
		return message;
	}

	@org.junit.Test
	public void failedCheckReportSendsTheCheckNameAndClosesOnTheSentReport() {
		storedNumber(Phone.NUMBER);
		Test check = TestManager.getInstance().getTest("TestBatteryStatus");
		Intent open = new Intent(Phone.context(), SelftestKOSendSmsActivity.class)
				.putExtra(SelftestKOSendSmsActivity.TEST_ID_KEY, "TestBatteryStatus");
		SelftestKOSendSmsActivity form = Robolectric.buildActivity(SelftestKOSendSmsActivity.class, open).setup().get();

		assertEquals(check.getName(), ((TextView) form.findViewById(R.id.testNameTextView)).getText().toString());
		assertEquals(check.getInfo(), ((TextView) form.findViewById(R.id.problem_description)).getText().toString());
		// The description is disabled and the contact field has no key listener, so neither can be
		// edited on this form.
		assertFalse(form.findViewById(R.id.problem_description).isEnabled());
		EditText contact = (EditText) form.findViewById(R.id.contact_phone);
		assertEquals(Phone.NUMBER, contact.getText().toString());
		assertNull(contact.getKeyListener());
		assertEquals(Phone.NUMBER, ((EditText) form.findViewById(R.id.problematic_phone)).getText().toString());

		form.onSendSmsClick(null);

		assertEquals(form.getString(R.string.smsNumber), sent().getDestinationAddress());
		// The text is the header, then the two phone numbers, then the check's name, all separated
		// by single spaces.
		assertEquals(form.getString(R.string.sms_header) + " " + Phone.NUMBER + " " + Phone.NUMBER + " "
				+ check.getName(), sent().getText());
		// The status changes when the SMS is handed over, before any sent report arrives.
		assertEquals(Test.Status.COMPLETED_KO_SMS_SENT, check.getStatus());
		assertEquals(form.getString(R.string.sending_sms), ShadowToast.getTextOfLatestToast());
		// Only SMS_SENT with RESULT_OK is reported here; the toast moves from sending to
		// successful and the form closes.
		report("SMS_SENT", Activity.RESULT_OK);
		assertEquals(form.getString(R.string.send_successful), ShadowToast.getTextOfLatestToast());
		assertTrue(form.isFinishing());
	}

	@org.junit.Test
	public void freeReportSendsTheDescriptionAndClosesOnTheDeliveredReport() {
		// The phone's SMS service, which SmsManager asks for the subscription when it divides a text.
		ShadowServiceManager.addBinderService("isms", ISms.class, new ISmsImplBase() {
			@Override
			public int getPreferredSmsSubscription() {
				return 1;
			}

			@Override
			public boolean isImsSmsSupportedForSubscriber(int subId) {
				return false;
			}
		});
		SendSmsActivity form = Robolectric.setupActivity(SendSmsActivity.class);
		// The contact field starts empty because no number is stored in this test.
		assertEquals("", ((EditText) form.findViewById(R.id.contact_phone)).getText().toString());
		fill(form, R.id.problematic_phone, "912345678");
		fill(form, R.id.contact_phone, "698765432");
		fill(form, R.id.problem_description, "Sin cobertura en casa");

		form.onSendSmsClick(null);

		assertEquals(form.getString(R.string.smsNumber), shadowOf(SmsManager.getDefault())
				.getLastSentMultipartTextMessageParams().getDestinationAddress());
		// The problematic phone comes before the contact phone in the text.
		assertEquals(form.getString(R.string.sms_header) + " 912345678 698765432 Sin cobertura en casa",
				sentParts());

		// A description longer than one SMS goes out whole, in parts.
		String longText = "Sin cobertura en casa desde ayer. ".repeat(6);
		// Six copies of the 34-character sentence give 204 characters, more than the 160 GSM
		// characters of one SMS.
		fill(form, R.id.problem_description, longText);
		form.onSendSmsClick(null);
		assertTrue(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts().size() > 1);
		assertEquals(form.getString(R.string.sms_header) + " 912345678 698765432 " + longText, sentParts());
		// The delivered report also closes the form, here the free one.
		report("SMS_DELIVERED", Activity.RESULT_OK);
		assertTrue(form.isFinishing());
	}

	@org.junit.Test
	public void formChecksLengthDescriptionAndFirstDigitInOrder() {
		ActivityController<SendSmsActivity> controller = Robolectric.buildActivity(SendSmsActivity.class).setup();
		SendSmsActivity form = controller.get();
		fill(form, R.id.problematic_phone, "612345678");
		// An eight-digit contact number is rejected with the general form error.
		fill(form, R.id.contact_phone, "61234567");
		fill(form, R.id.problem_description, "Sin datos");
		form.onSendSmsClick(null);
		assertEquals(form.getString(R.string.form_error_message), formError());

		fill(form, R.id.contact_phone, "612345678");
		// An empty description gets the same general error.
		fill(form, R.id.problem_description, "");
		form.onSendSmsClick(null);
		assertEquals(form.getString(R.string.form_error_message), formError());

		fill(form, R.id.problem_description, "Sin datos");
		// With the length and description right, the contact number starting with 5 is reported
		// before the problematic one starting with 1.
		fill(form, R.id.contact_phone, "512345678");
		fill(form, R.id.problematic_phone, "112345678");
		form.onSendSmsClick(null);
		assertEquals(form.getString(R.string.form_error_contact_phone_message), formError());

		fill(form, R.id.contact_phone, "912345678");
		// Counted first, so the assertion below measures only the dialogs from these two clicks.
		int shown = ShadowDialog.getShownDialogs().size();
		form.onSendSmsClick(null);
		// One dialog at a time: a second error while the first is up shows nothing more.
		form.onSendSmsClick(null);
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
		assertEquals(form.getString(R.string.form_error_problematic_phone_message), formError());

		// While paused, the form shows no dialog at all.
		controller.pause();
		form.onSendSmsClick(null);
		assertNull(formError());

		controller.resume();
		form.onCancelClick(null);
		assertTrue(form.isFinishing());
	}
}
