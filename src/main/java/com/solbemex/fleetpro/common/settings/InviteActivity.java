/*
 * Lets a manager build a list of invite rows, each with a phone number and/or email and a worker
 * or manager role, then preview the invite messages and send the rows to the server as new company
 * users. onCreate adds one empty row and asks SettingsManager to fetch the invite templates, which
 * the preview later reads. A single onClick routes every button, including the ones inside each
 * inflated row, by view id. fillUserData validates the rows into userList, createCompanyUsers
 * sends that list, and createComUserslistener shows the outcome. ptnField and emailField record
 * which row's field a contact pick should fill; they are set before startActivityForResult and
 * read in onActivityResult.
 */
package com.solbemex.fleetpro.common.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.solbemex.fleetpro.common.MobileNowApp;
import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.network.Proxyer;
import com.solbemex.fleetpro.common.network.RequestManager;
import com.solbemex.fleetpro.common.tasks.model.LoginCredentials;
import com.solbemex.fleetpro.common.tasks.model.User;
import com.solbemex.fleetpro.common.teamchat.register.UserDataManager;
import com.solbemex.fleetpro.common.type.BaseActivity;
import com.solbemex.fleetpro.common.type.NetworkProListener;
import com.solbemex.fleetpro.common.util.Util;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class InviteActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Request code for the phone contact picker, matched again in onActivityResult.
	 */
	public static final int REQUEST_CODE_PICK_CONTACT = 1000;
	public static final int REQUST_CODE_PICK_CONTACT_MAIL = 1001;
	private LinearLayout inviteLayout;
	/**
	 * Phone field of the row whose picker was opened last; it stays null until a row's picker
	 * button is tapped, so a pick with no target is only logged.
	 */
	private EditText ptnField;
	private EditText emailField;
	/**
	 * Rebuilt from the rows on every send attempt, then passed to the server request.
	 */
	private Vector<User> userList = new Vector<User>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.invites);
		setContentView(R.layout.invites);
		inviteLayout = (LinearLayout) findViewById(R.id.invite_list);
		findViewById(R.id.send_invite).setOnClickListener(this);
		// The screen starts with one empty row; more come from addInviteItem.
		addInviteItem();
		initShowPreviewLink();
		// request invite template
		SettingsManager.getInstance().getInviteTemplate();
	}

	

	/**
	 * Styles the "show preview" text as an underlined, clickable link whose taps go through
	 * onClick.
	 */
	private void initShowPreviewLink() {
		TextView previewLink = (TextView) findViewById(R.id.show_preview);
		previewLink.setPadding(0, 15, 0, 0);
		previewLink.setText(Util.addUnderLine(getString(R.string.show_preview)));
		previewLink.setClickable(true);
		previewLink.setTextSize(15);
		previewLink.setOnClickListener(this);
	}

	

	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		// The home button finishes the screen, and the item is still passed to the base class.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		// Row buttons are wired to this same listener in addInviteItem, so one dispatch by id
		// serves the whole screen.
		if (v.getId() == R.id.add_invite) {
			addInviteItem();
		} else if (v.getId() == R.id.show_preview) {
			showPreview();
		}  else if (v.getId() == R.id.send_invite) {
			// Sends only when fillUserData accepted every filled row and found at least one.
			if (fillUserData())
				createCompanyUsers(userList);
		} else if (v.getId() == R.id.invite_delete) {
			// The delete button sits directly in the row layout, so its parent is the whole row
			// removed from the list.
			ViewGroup item = (ViewGroup) v.getParent();
			inviteLayout.removeView(item);
		} else if (v.getId() == R.id.invite_select_ptn) {
			try {
				ViewGroup item = (ViewGroup) v.getParent();
				// Remembers this row's phone field so the picked number lands in the row whose
				// button was tapped.
				ptnField = (EditText) item.findViewById(R.id.invite_via_ptn);
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				// Asks for a single phone data row from the contacts; the chosen row comes back as
				// a content Uri in onActivityResult.
				intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
				startActivityForResult(intent, REQUEST_CODE_PICK_CONTACT);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (v.getId() == R.id.invite_select_email) {
			try {
				ViewGroup item = (ViewGroup) v.getParent();
				emailField = (EditText) item.findViewById(R.id.invite_via_email);
				startActivityForResult(new Intent(this, EmailContactsActivity.class), REQUST_CODE_PICK_CONTACT_MAIL);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void createCompanyUsers(Vector<User> list) {
		// The progress dialog stays up until the listener dismisses it on success or failure.
		showProgress(R.string.waiting, false);
		Proxyer.getInstance().createCompanyUsers(list, createComUserslistener);
	}

	

	RequestManager.RequestListener createComUserslistener = new NetworkProListener() {

		@Override
		public void onFailed(String error) {
			dismiss();
			showError(error);

			Log.v(MobileNowApp.TAG, MobileNowApp.TAG_ERROR + error);
		}

		@Override
		public void onSuccessed(String response) {
			dismiss();

			try {
				// Expects {"result":{"success":...}}; a missing key throws, and the catch below
				// shows the generic error.
				JSONObject responseObj = new JSONObject(response);
				JSONObject result = responseObj.getJSONObject("result");
				boolean success = result.getBoolean("success");
				if (success) {
					showInfo(getString(R.string.info), getString(R.string.invite_successed),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The screen closes only after the user confirms the success
									// dialog.
									finish();
								}
							});
				} else {
					if (result.has("error")) {
						JSONObject error = result.getJSONObject("error");
						// Stays empty when there are no details, giving " " plus the server
						// message.
						String errorAccount = new String();
						if(error.has("details")){
							JSONObject details = error.getJSONObject("details");
							errorAccount = parseErrorDetail(details);
						}
						// Example: details listing invalidEmails ["a@b"] and message "Invalid"
						// give "["a@b"]  Invalid", with two spaces because each list ends in one.
						String errorMsg = errorAccount + " " + error.getString("message");
						showError(errorMsg);
					} else {
						String errorMsg = getResources().getString(R.string.serviceErrorGenericMsg);
						showError(errorMsg);
						Log.v(MobileNowApp.TAG, MobileNowApp.TAG_ERROR + errorMsg);
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
				showError(getResources().getString(R.string.serviceErrorGenericMsg));
			}

		}
		
		// Joins four lists from details as JSON text, each followed by a space. All four keys must
		// exist: a missing one throws before result is set, so the method returns "" and
		// everything parsed so far is dropped.
		private String parseErrorDetail(JSONObject details){
			String result = "";
			try {
				StringBuffer invalidAccount = new StringBuffer();
				StringBuffer existingAccount = new StringBuffer();
				
				JSONArray errorAcountArray = details.getJSONArray("invalidEmails");
				if (errorAcountArray.length() > 0) {
					invalidAccount.append(errorAcountArray.toString());
					invalidAccount.append(" ");
				}
				errorAcountArray = details.getJSONArray("invalidPtns");
				if (errorAcountArray.length() > 0) {
					invalidAccount.append(errorAcountArray.toString());
					invalidAccount.append(" ");
				}
				errorAcountArray = details.getJSONArray("existingPtns");
				if (errorAcountArray.length() > 0) {
					existingAccount.append(errorAcountArray.toString());
					existingAccount.append(" ");
				}
				errorAcountArray = details.getJSONArray("existedCompanyUserEmails");
				if (errorAcountArray.length() > 0) {
					existingAccount.append(errorAcountArray.toString());
					existingAccount.append(" ");
				}
				
				// Invalid accounts come first, then accounts that already exist.
				result = invalidAccount.append(existingAccount).toString();
			} catch (Exception e) {
			}
			return result;
		}
	};
	
	/**
	 * Offers phone or email picking in a dialog. Unlike the row buttons, it does not set ptnField
	 * or emailField, so the result fills whichever field was remembered last, or none.
	 */
	private void selectContact() {
		final CharSequence select[] = getResources().getStringArray(R.array.settings_invite_friends);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Invite via:");
		builder.setItems(select, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0: { // Friend in PTN

					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
					startActivityForResult(intent, REQUEST_CODE_PICK_CONTACT);
				}
					break;
				case 1: {
					startActivityForResult(new Intent(InviteActivity.this,EmailContactsActivity.class), REQUST_CODE_PICK_CONTACT_MAIL);
				}
					break;
				default:
					break;
				}
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Only checks that data is present, not resultCode, before reading the picked row.
		case REQUEST_CODE_PICK_CONTACT: {
			if (data != null) {
				Cursor cursor = null;
				try {
					Uri result = data.getData();
					// Queries all columns of the picked row; the cursor is managed by the
					// activity.
					cursor = managedQuery(result, null, null, null, null);
					if (cursor.moveToFirst()) {
						String number = cursor.getString(cursor
								.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
						if (ptnField != null)
							ptnField.setText(Util.getUSPhoneNumber(number));
						Log.v(MobileNowApp.TAG, MobileNowApp.TAG_LOG + " " + number);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
			break;
		case REQUST_CODE_PICK_CONTACT_MAIL:
			// The email picker must return RESULT_OK and put the address under KEY_CONTACT_EMAIL.
			if (data != null && resultCode == RESULT_OK) {
				String email = data.getStringExtra("KEY_CONTACT_EMAIL");
				if (emailField != null)
					emailField.setText(email);
				Log.v(MobileNowApp.TAG, MobileNowApp.TAG_LOG + " " + email);
			}
			break;

		default:
			// Request codes this screen did not start go to the base class.
			super.onActivityResult(requestCode, resultCode, data);

			break;
		}
	}

	private void showPreview() {
		// findViewById returns the first match in the tree, so the preview uses only the first
		// row.
		EditText inviteViaPtn = (EditText) inviteLayout.findViewById(R.id.invite_via_ptn);
		EditText inviteViaEmail = (EditText) inviteLayout.findViewById(R.id.invite_via_email);
		// Both are null once every row has been deleted.
		if (inviteViaPtn == null || inviteViaEmail == null) {
			showInfo(getString(R.string.invite_empty));
			return;
		}
		String ptn = inviteViaPtn.getText().toString();
		String email = inviteViaEmail.getText().toString();

		if ((ptn == null || ptn.length() == 0) && (email == null || email.length() == 0)) {
			showInfo(getString(R.string.invite_empty));
			return;
		}
		
		// The email is checked before the phone, so only the first bad value is reported.
		if (email != null && email.length() > 0 && !Util.isEmailValid(email)) {
			showInfo(email + " " + getString(R.string.invite_info_warning));
			return;
		} else if (ptn != null && ptn.length() > 0 && !Util.isPhoneNumberValid(ptn)) {
			showInfo(ptn + " " + getString(R.string.invite_info_warning));
			return;
		}
		// getText().toString() is never null, so the non-empty field decides. Example: email ""
		// and ptn "5551234567" fail the first test and pass the second, so only the SMS section is
		// shown.
		if (email != null && (ptn == null || ptn.length() == 0))
			showPreviewMsgDialog(false, true, email, null);
		else if (ptn != null && (email == null || email.length() == 0))
			showPreviewMsgDialog(true, false, null, ptn);
		else
			showPreviewMsgDialog(true, true, email, ptn);
	}

	/**
	 * Fills the cached templates with the entered login values and shows them in a dialog. It
	 * returns silently when no SMS template has been stored yet.
	 */
	private void showPreviewMsgDialog(boolean bShowSMS, boolean bShowEmail, String email, String ptn) {
		View view = View.inflate(this, R.layout.invite_preview, null);

		String SMSInviteTemplate = SettingsManager.getInstance().getSMSInviteTemplate();
		String emailInviteTemplate = SettingsManager.getInstance().getEmailInviteTemplate();
		if (SMSInviteTemplate == null)
			return;

		
		if (ptn != null)
			SMSInviteTemplate = SMSInviteTemplate.replace(SettingsManager.LOGIN_NAME_PTN, ptn);
		if (email != null)
			emailInviteTemplate = emailInviteTemplate.replace(SettingsManager.LOGIN_NAME_EMAIL, email);

		if (SMSInviteTemplate != null && bShowSMS)
			((TextView) view.findViewById(R.id.invite_message_sms)).setText(SMSInviteTemplate);
		if (emailInviteTemplate != null && bShowEmail)
			((TextView) view.findViewById(R.id.invite_message_email)).setText(emailInviteTemplate);
		
		// Hides both the message and its heading for a channel that was not requested.
		if(!bShowSMS){
			view.findViewById(R.id.invite_message_sms_layout).setVisibility(View.GONE);
			view.findViewById(R.id.message_preview_sms).setVisibility(View.GONE);
		}
		if(!bShowEmail){
			view.findViewById(R.id.invite_message_email_layout).setVisibility(View.GONE);
			view.findViewById(R.id.message_preview_email).setVisibility(View.GONE);
		}

		// Not cancelable, so only OK closes it.
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.info).setView(view).setCancelable(false)
				.setPositiveButton(R.string.ok, null).create();
		dialog.show();
	}

	/**
	 * Rebuilds userList from every row and skips rows with both fields empty. The first invalid
	 * value shows a warning and returns false. If no row was usable, it shows the empty-invite
	 * error and returns false.
	 */
	private boolean fillUserData() {
		int itemCount = inviteLayout.getChildCount();
		userList.removeAllElements();
		User myUser = UserDataManager.getInstance().getUser();
		for (int i = 0; i < itemCount; i++) {
			// Every child of inviteLayout is taken to be a row inflated from invite_item.
			LinearLayout itemLayout = (LinearLayout) inviteLayout.getChildAt(i);
			EditText inviteViaPtn = (EditText) itemLayout.findViewById(R.id.invite_via_ptn);
			EditText inviteViaEmail = (EditText) itemLayout.findViewById(R.id.invite_via_email);
			RadioGroup accountType = (RadioGroup) itemLayout.findViewById(R.id.invite_account_type);

			int checkID = accountType.getCheckedRadioButtonId();
			// The role defaults to WORKER and becomes ADMIN only when the manager radio button is
			// checked.
			String[] roles = {"WORKER"};
			if (checkID == R.id.type_manager)
				roles[0] = "ADMIN";

			String ptn = inviteViaPtn.getText().toString();
			String eamil = inviteViaEmail.getText().toString();

			if ((ptn == null || ptn.length() == 0) && (eamil == null || eamil.length() == 0)) {
				continue;
			}

			User user = new User();

			if (eamil != null && eamil.length() > 0 && !Util.isEmailValid(eamil)) {
				showInfo(eamil + " " + getString(R.string.invite_info_warning));
				return false;
			} else if (ptn != null && ptn.length() > 0 && !Util.isPhoneNumberValid(ptn)) {
				showInfo(ptn + " " + getString(R.string.invite_info_warning));
				return false;
			}
			
			LoginCredentials[] loginCredentials = null;

			// The array has one slot per valid value. Email goes in slot 0; the phone goes in slot
			// 1 when an email is present, else in slot 0. Example: both valid gives [EMAIL, PTN],
			// and a phone alone gives [PTN].
			if (Util.isEmailValid(eamil) && Util.isPhoneNumberValid(ptn))
				loginCredentials = new LoginCredentials[2];
			else
				loginCredentials = new LoginCredentials[1];

			if (Util.isEmailValid(eamil)) {
				user.setEmail(eamil);
				loginCredentials[0] = new LoginCredentials(eamil, "EMAIL");
			}

			if (Util.isPhoneNumberValid(ptn) && !Util.isEmailValid(eamil)) {
				user.setPtn(ptn);
				loginCredentials[0] = new LoginCredentials(ptn, "PTN");
			} else if (Util.isPhoneNumberValid(ptn)) {
				user.setPtn(ptn);
				loginCredentials[1] = new LoginCredentials(ptn, "PTN");
			}

			// New users join the company of the logged-in user.
			user.setCompanyId(myUser.getCompanyId());
			user.setRole(roles);
			user.setLoginCredentials(loginCredentials);
			userList.add(user);
		}

		boolean bOk = true;
		if (userList.size() == 0) {
			showError(getString(R.string.invite_empty));
			bOk = false;
		}

		return bOk;
	}

	/**
	 * Inflates one invite row and wires its delete and picker buttons to onClick before appending
	 * it to the list.
	 */
	private void addInviteItem() {
		View inviteItem = View.inflate(this, R.layout.invite_item, null);

		inviteItem.findViewById(R.id.invite_delete).setOnClickListener(this);
		inviteItem.findViewById(R.id.invite_select_ptn).setOnClickListener(this);
		inviteItem.findViewById(R.id.invite_select_email).setOnClickListener(this);

		inviteLayout.addView(inviteItem);
	}
}
