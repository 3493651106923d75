/*
 * Singleton for app settings: a default-alert flag kept in SharedPreferences, and the SMS and
 * email invite templates fetched from the server and cached in DataManager. getInviteTemplate
 * starts the fetch. Its listener fills in the company name and stores the templates. The two
 * getters re-read the cache and fill in the manager name and password placeholders; InviteActivity
 * then replaces the login placeholders.
 */
package com.solbemex.fleetpro.common.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.solbemex.fleetpro.common.MobileNowApp;
import com.solbemex.fleetpro.common.database.DataManager;
import com.solbemex.fleetpro.common.network.Proxyer;
import com.solbemex.fleetpro.common.network.RequestManager;
import com.solbemex.fleetpro.common.request.ReplaceableAttribute;
import com.solbemex.fleetpro.common.request.TemplateList;
import com.solbemex.fleetpro.common.tasks.model.User;
import com.solbemex.fleetpro.common.teamchat.register.UserDataManager;
import com.solbemex.fleetpro.common.type.NetworkProListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsManager {
	public static final String PREFERENCE_NAME = "com.solbemex.fleetpro.common.settings";
	/**
	 * Created eagerly, so the constructor reads DataManager as soon as this class is first used.
	 */
	private static SettingsManager instance = new SettingsManager();
	public final static String MANAGER_USER = "${companyManager.userName}";
	public final static String RECEIVER_USER = "${receiverName}";
	public final static String COMPANY_NAME = "${company.companyName}";

	public final static String LOGIN_NAME_PTN = "${receiverUser.ptn}";
	public final static String LOGIN_NAME_EMAIL = "${receiverUser.email}";
	public final static String LOGIN_PASSWORD = "${receiverUser.password}";
	
	/**
	 * Text shown in place of the matching receiverUser placeholders.
	 */
	public final static String NEW_LOGIN_NAME_PTN = "[Your Phone Number]";
	public final static String NEW_LOGIN_NAME_EMAIL = "[Your Email]";
	public final static String NEW_LOGIN_PASSWORD = "[Your password]";

	public final static String KEY_SMS_INVITE_TEMPLATE = "KEY_SMS_INVITE_TEMPLATE";
	public final static String KEY_EMAIL_INVITE_TEMPLATE = "KEY_EMAIL_INVITE_TEMPLATE";
	
	public final static String KEY_TEMPLATE_ATTRI = "KEY_TEMPLATE_ATTRI";

	public final static String TEMPLATE_TYPE_SMS = "SMS";
	public final static String TEMPLATE_TYPE_EMAIL = "EMAIL";

	public final static String SMS_WELCOME_WORKER = "SMS_WELCOME_WORKER";
	public final static String EMAIL_WELCOME_WORKER = "EMAIL_WELCOME_WORKER";

	

	private String mSMSInviteTemplate;
	private String mEmailInviteTemplate;
	private ReplaceableAttribute replaceableAttr;

	private SettingsManager() {
		mSMSInviteTemplate = DataManager.getInstance().getString(KEY_SMS_INVITE_TEMPLATE);
		mEmailInviteTemplate = DataManager.getInstance().getString(KEY_EMAIL_INVITE_TEMPLATE);
		String attrString = (String) DataManager.getInstance().get(KEY_TEMPLATE_ATTRI);
		if (attrString != null)
			replaceableAttr = ReplaceableAttribute.fromJson(attrString);
	}

	public static SettingsManager getInstance() {
		return instance;
	}

	public boolean isDefualtAlertOn() {
		SharedPreferences sharedPreferences = MobileNowApp.getInstance().getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		// True when the flag has never been set.
		return sharedPreferences.getBoolean("task_preference_defualt_alert", true);
	}

	public void setDefualtAlertOn(boolean bOn) {
		SharedPreferences sharedPreferences = MobileNowApp.getInstance().getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
		sharedPreferencesEditor.putBoolean("task_preference_defualt_alert", bOn);
		// commit writes synchronously before returning.
		sharedPreferencesEditor.commit();
	}

	public String getSMSInviteTemplate() {
		// Re-reads the store on each call, so the latest fetched template is used.
		mSMSInviteTemplate = DataManager.getInstance().getString(KEY_SMS_INVITE_TEMPLATE);
		if (mSMSInviteTemplate == null)
			return null;
		User user = UserDataManager.getInstance().getUser();
		// Example: "Hi ${receiverName}, ${companyManager.userName} invited you; password
		// ${receiverUser.password}" with first name Ann gives "Hi , Ann invited you; password
		// [Your password]".
		String template = mSMSInviteTemplate.replace(SettingsManager.MANAGER_USER, user.getFirstName())
				.replace(SettingsManager.LOGIN_PASSWORD, NEW_LOGIN_PASSWORD)
				.replace(SettingsManager.RECEIVER_USER, "");

		return template;
	}

	public String getEmailInviteTemplate() {
		mEmailInviteTemplate = DataManager.getInstance().getString(KEY_EMAIL_INVITE_TEMPLATE);
		if (mEmailInviteTemplate == null)
			return null;
		User user = UserDataManager.getInstance().getUser();
		String template = mEmailInviteTemplate.replace(SettingsManager.MANAGER_USER, user.getFirstName())
				.replace(SettingsManager.LOGIN_PASSWORD, NEW_LOGIN_PASSWORD)
				.replace(SettingsManager.RECEIVER_USER, "");
		return template;
	}

	public void setInviteTemplate(String SMSTemplate, String emailTemplate) {

		// Skipped only when both are null; if one is null, null is stored for that template.
		if (SMSTemplate == null && emailTemplate == null)
			return;

		mSMSInviteTemplate = SMSTemplate;
		mEmailInviteTemplate = emailTemplate;
		DataManager.getInstance().put(KEY_SMS_INVITE_TEMPLATE, SMSTemplate);
		DataManager.getInstance().put(KEY_EMAIL_INVITE_TEMPLATE, emailTemplate);
	}

	/**
	 * Scans from the end, so the last match wins. Null input or no match returns 0, the same as a
	 * match at index 0.
	 */
	public int getIndexOfValue(String[] values, String value) {
		if (values == null || value == null)
			return 0;
		for (int i = values.length - 1; i >= 0; i--) {
			if (values[i].equals(value))
				return i;
		}
		return 0;
	}

	/**
	 * Requests the worker welcome template for both SMS and email; the reply arrives in
	 * getTemplateLstener.
	 */
	public void getInviteTemplate() {
		TemplateList SMSTemplate = new TemplateList(SMS_WELCOME_WORKER, TEMPLATE_TYPE_SMS);
		TemplateList EmailTemplate = new TemplateList(EMAIL_WELCOME_WORKER, TEMPLATE_TYPE_EMAIL);
		TemplateList[] templateList = { SMSTemplate, EmailTemplate };

		Proxyer.getInstance().getTemplteText(templateList, getTemplateLstener);
	}

	RequestManager.RequestListener getTemplateLstener = new NetworkProListener() {

		@Override
		public void onFailed(String error) {
			Log.v(MobileNowApp.TAG, MobileNowApp.TAG_ERROR + error);
		}

		@Override
		public void onSuccessed(String response) {
			try {
				JSONObject responseObj = new JSONObject(response);
				JSONObject result = responseObj.getJSONObject("result");
				boolean success = result.getBoolean("success");
				if (success) {
					JSONArray templateList = result.getJSONArray("templateList");
					// A missing replaceableAttribute throws, and the whole response is ignored.
					JSONObject templateAttri = result.getJSONObject("replaceableAttribute");
					replaceableAttr = ReplaceableAttribute.fromJson(templateAttri.toString());
					// Persisted so the constructor can restore it on the next launch.
					DataManager.getInstance().put(KEY_TEMPLATE_ATTRI, replaceableAttr.toJson());
					String SMSInviteTemplate = null;
					String emailInviteTemplate = null;
					for (int i = 0; i < templateList.length(); i++) {
						JSONObject template = templateList.getJSONObject(i);
						String type = template.getString("templateType");
						if (type != null && TEMPLATE_TYPE_SMS.equals(type)) {
							SMSInviteTemplate = template.getString("content");
							// The company name is filled in when the template is fetched, so the
							// stored text already contains it.
							SMSInviteTemplate = SMSInviteTemplate.replace(COMPANY_NAME, replaceableAttr.getCompanyName());
						} else if (type != null && TEMPLATE_TYPE_EMAIL.equals(type)) {
							emailInviteTemplate = template.getString("content");
							emailInviteTemplate = emailInviteTemplate.replace(COMPANY_NAME, replaceableAttr.getCompanyName());
						}
					}
					// Both templates must arrive; otherwise the previously cached pair is kept.
					if (SMSInviteTemplate != null && emailInviteTemplate != null)
						setInviteTemplate(SMSInviteTemplate, emailInviteTemplate);
				} else {
					if (result.has("error")) {
						JSONObject error = result.getJSONObject("error");
						String errorMsg = error.getString("message");
						Log.v(MobileNowApp.TAG, MobileNowApp.TAG_ERROR + errorMsg);
					} 

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			

		}

	};
}
