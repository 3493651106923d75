/*
 * Collects a new user's photo, nickname, email, password, country and phone number, checks them,
 * and sends a registration request. The photo comes from the camera or the gallery and is kept as
 * UserDataManager's temporary icon. The country comes either from typing a dialling code, which a
 * text watcher looks up in the loaded country list, or from CountryListActivity's result. Both
 * paths set the country name field and mNumberLength, which sign-up uses to check the phone
 * number's length. On a successful "auth.deviceLogin" reply, the user data is stored, login is
 * flagged, and the activity finishes with RESULT_OK.
 */
package com.solbemex.fleetpro.common.teamchat.register;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solbemex.fleetpro.common.MobileNowApp;
import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.log.FlurryLog;
import com.solbemex.fleetpro.common.login.LoginManager;
import com.solbemex.fleetpro.common.network.Proxyer;
import com.solbemex.fleetpro.common.request.UserSyncRequest;
import com.solbemex.fleetpro.common.tasks.model.User;
import com.solbemex.fleetpro.common.type.BaseActivity;
import com.solbemex.fleetpro.common.type.NetworkListener;
import com.solbemex.fleetpro.common.util.Util;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {

    protected static final String TAG = "com.solbemex.fleetpro.common.login.teamchat.p2talk.register.RegisterActivity";
    /**
     * Request codes that tell onActivityResult which of the three started activities is answering.
     */
    public final int    REQUEST_CAMERA_CODE = 1000;
    public final int    REQUEST_IMAGE_CODE = 1001;
    public final int    REQUEST_COUNTRY_CODE = 1002;
    Vector<String>      mCountries;
    /**
     * Comma-separated accepted phone number lengths for the selected country, for example "9,10".
     */
    String              mNumberLength; 

    /**
     * The launching intent carries the flag under the first key; the second key keeps it in the
     * saved state across recreation.
     */
    final static public String  KEY_JUMP_FROM_FLAG = "KEY_JUMP_FROM_FLAG";
    final static public String  KEY_JUMP_FROM_FLAG_BACKUP = "KEY_JUMP_FROM_FLAG_BACKUP";
    
    final static public int     FLAG_LOGIN = 0;
    final static public int     FLAG_INTRODUCTION = 1;
    
    private int mJumpFromFlag;
    
    /**
     * Created along with the activity, so posted runnables run on the activity's thread; the
     * network listener uses it for UI work.
     */
    private Handler handler = new Handler();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Window features must be requested before setContentView.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register1);
        
        Button signUpButton = (Button)findViewById(R.id.register_btn);
        signUpButton.setOnClickListener(mRegisterListner);
        
        LinearLayout picButton = (LinearLayout)findViewById(R.id.register_pic);
        picButton.setOnClickListener(mPicListner);
        
        // The email field is filled only when the stored email is longer than one character.
        String email = Util.getEmailAccount();
        if (email != null && email.length() > 1) {
            EditText accounEdit = (EditText)findViewById(R.id.register_account);
            accounEdit.setText(email);
        } 
        
        ImageView userIcon = (ImageView)findViewById(R.id.register_usericon);
        // A temporary icon from an earlier visit is shown with rounded corners; otherwise a
        // placeholder image is shown on a blue background.
        Bitmap image = UserDataManager.getInstance().getTempUserIcon();
        if (image != null) {
            userIcon.setBackgroundColor(Color.TRANSPARENT);
        	image = Util.getRoundedCornerBitmap(image, 10.0f);
            ((ImageView)findViewById(R.id.register_usericon)).setImageBitmap(image);
        } else {
            userIcon.setBackgroundColor(getResources().getColor(R.color.contact_blue));
            userIcon.setImageResource(R.drawable.no_profile_image_filler);
        }
        
        EditText countryEdit = (EditText)findViewById(R.id.country_code_list);
        countryEdit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(RegisterActivity.this, CountryListActivity.class), REQUEST_COUNTRY_CODE);
			}
		});
        
        View rootView = findViewById(R.id.root_layout);
        rootView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Util.hideKeySoftInput(RegisterActivity.this);
			}
		});
        
        EditText countryCode = (EditText)findViewById(R.id.country_code);
        countryCode.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// An empty code clears the country name and the accepted lengths.
				if (s == null || s.length() == 0) {
                    ((EditText)findViewById(R.id.country_code_list)).setText("");
                    mNumberLength = "";
                    return;
                }
                boolean bValid = false;
                String[] items = null;
                // Takes the first record whose code equals the text. For "1" it skips every code-1
                // record not named "United States", so "1" selects only that entry, while "44"
                // takes the first record with code 44.
                for (int i=0; i<mCountries.size(); i++) {
                    String item = mCountries.get(i);
                    items = item.split(CountryListActivity.COUNTRY_INFO_SEPERATOR);
                     if ((s.toString().contentEquals("1") && !items[CountryListActivity.INDEX_COUNTRY_NAME].contentEquals("United States")) || !items[CountryListActivity.INDEX_COUNTRY_CODE].equals(s.toString()))
                        continue;
                     bValid = true;
                     mNumberLength = items[CountryListActivity.INDEX_PHONE_LENGTH];
                     break;
                }
                
                // On a match, items is the matched record; otherwise the name field shows the
                // invalid-country string, which sign-up rejects.
                if (bValid) {
                    if (items != null && items.length > 1)
                        ((EditText)findViewById(R.id.country_code_list)).setText(items[CountryListActivity.INDEX_COUNTRY_NAME]);
                } else {
                    ((EditText)findViewById(R.id.country_code_list)).setText(R.string.invalid_country);
                }
			}

        	@Override
        	public void beforeTextChanged(CharSequence s,
        			int start, int count, int after) {
        	}
        	@Override
        	public void afterTextChanged(Editable s) {
        	}
        });
        
        setTitle(R.string.register_user);
        // The list must be loaded before initCountryCode, because setText("1") fires the code
        // watcher, which walks mCountries.
        mCountries = Util.loadCountrylist();
        
        initCountryCode();
        
        Intent intent = getIntent();
        if (intent != null) {
            // Without the extra, the flag defaults to FLAG_INTRODUCTION.
            mJumpFromFlag = intent.getIntExtra(KEY_JUMP_FROM_FLAG, FLAG_INTRODUCTION);
        }
        
        if (savedInstanceState != null) {
            // restore the flag kept by onSaveInstanceState
            mJumpFromFlag = savedInstanceState.getInt(KEY_JUMP_FROM_FLAG_BACKUP);
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_JUMP_FROM_FLAG_BACKUP, mJumpFromFlag);
        super.onSaveInstanceState(outState);
    }
    
    private void initCountryCode() {
        ((EditText)findViewById(R.id.country_code)).setText("1");
    }
    
    /**
     * The camera writes into the temporary icon file, which the REQUEST_CAMERA_CODE case reads
     * back.
     */
    private void startCamera() {
        Util.captureImage(RegisterActivity.this, UserDataManager.getInstance().getTempUserIconFile(), REQUEST_CAMERA_CODE); 
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
         switch (requestCode) {
            case REQUEST_CAMERA_CODE:
                if (resultCode != RESULT_CANCELED) {
                    // The photo is read from the temporary file, turned by the rotation recorded
                    // in that file, rounded and saved back; a null bitmap leaves the view
                    // unchanged.
                    Bitmap bitmap = UserDataManager.getInstance().getTempUserIcon();
                    bitmap = Util.checkRotateImage(bitmap, UserDataManager.getInstance().getTempUserIconFile());
                    if(bitmap != null) {
                    	bitmap = Util.getRoundedCornerBitmap(bitmap, 10.0f);
                        UserDataManager.getInstance().saveTempUserIcon(bitmap);
                        ((ImageView)findViewById(R.id.register_usericon)).setBackgroundResource(R.color.base_start_color_default);
                        ((ImageView)findViewById(R.id.register_usericon)).setImageBitmap(bitmap);
                    }
                }
                break;
            case REQUEST_IMAGE_CODE:
                if (resultCode != RESULT_CANCELED) {
                    Uri imageUri = intent.getData();
                    // The picked image is decoded within 96 by 96 pixels before rounding and
                    // saving as the temporary icon.
                    Bitmap bitmap = Util.loadImage(imageUri, 96, 96);
                    if(bitmap != null) {
		                bitmap = Util.getRoundedCornerBitmap(bitmap, 10.0f);
                        UserDataManager.getInstance().saveTempUserIcon(bitmap);
                        ((ImageView)findViewById(R.id.register_usericon)).setBackgroundResource(R.color.base_start_color_default);
                        ((ImageView)findViewById(R.id.register_usericon)).setImageBitmap(bitmap);
                    }
                }
                break;
            case REQUEST_COUNTRY_CODE:
                if (resultCode != RESULT_CANCELED && intent != null) {
                	String countryCode = intent.getStringExtra(CountryListActivity.COUNTRY_CODE_KEY);
                	String countryName = intent.getStringExtra(CountryListActivity.COUNTRY_NAME_KEY);
                	String numberLength = intent.getStringExtra(CountryListActivity.COUNTRY_LENGTH_KEY);
                	
                	EditText codeEdit = (EditText)findViewById(R.id.country_code);
                	EditText nameEdit = (EditText)findViewById(R.id.country_code_list);
                	
                	// setText fires the code watcher, which sets the name and mNumberLength from
                	// the first matching record in mCountries. The name and lengths are then set
                	// afterwards, so the picked entry's values are what stay in effect.
                	codeEdit.setText(countryCode);
                	nameEdit.setText(countryName);
                	mNumberLength = numberLength;
                }
                break;
        }
    }
    
    private void startImageLib() {
        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(i, REQUEST_IMAGE_CODE);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                 break;
             default:
                 retValue = false;
                 break;
        }
        return retValue;
    }

    @Override    
    public void onBackPressed() {
        super.onBackPressed();
        // Discards the temporary icon when the user backs out, so a later visit starts without a
        // photo.
        UserDataManager.getInstance().deleteTempUserIcon();
    }

    /**
     * Checks are made in this order, and only the first failure's message is shown. Nickname,
     * number and account are trimmed, but the password is not.
     */
    private View.OnClickListener mRegisterListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String nickName = null;
            String account = null;
            String ptn = null;
            String password = null;
            String countryCode = null;
            EditText nickNameEdit = (EditText)findViewById(R.id.register_nickname);
            EditText ptnEdit = (EditText)findViewById(R.id.register_ptn);
            EditText accountEdit = (EditText)findViewById(R.id.register_account);
            EditText passwordEdit = (EditText)findViewById(R.id.register_password);
            EditText countryCodeEdit = (EditText)findViewById(R.id.country_code_list);

            nickName = nickNameEdit.getText().toString();
            ptn = ptnEdit.getText().toString();
            account = accountEdit.getText().toString();
            password = passwordEdit.getText().toString();
            // Reads the country name field, not the code field, so the invalid-country text set by
            // the code watcher fails the check below.
            countryCode = countryCodeEdit.getText().toString();
            
            if (nickName != null) {
                nickName = nickName.trim();
            }
            if (ptn != null) {
                ptn = ptn.trim();
            }
            if (account != null) {
                account = account.trim();
            }
            if (Util.isOutOfCoverage()) {
            	showError(getString(R.string.no_network));

            } else if (!MobileNowApp.getInstance().isRegister2GCM()) {
                showInfo(getString(R.string.no_register));
            } else if (UserDataManager.getInstance().getTempUserIcon() == null) {
                showInfo(getString(R.string.no_provide_user_icon));
            } else if (nickName == null || nickName.length() < 3) {
                showInfo(getString(R.string.no_user_name));
            } else if (account == null || account.length() <= 1 || !Util.isEmailValid(account)) {
                showInfo(getString(R.string.invalid_email));
            } else if (password == null || password.length() < 3) {
                showInfo(getString(R.string.invalid_password));
            } else if (countryCode == null || countryCode.length() < 1 || countryCode.contentEquals(getString(R.string.invalid_country))) {
                showError(getString(R.string.invalid_country_prompt));
            } else if (ptn != null) {
                boolean bRight = false;
                // The number must have one of the listed lengths. With "9,10", numbers of 9 or 10
                // digits pass and an 8-digit one fails.
                String[] allLength = mNumberLength.split(",");
                for (int i=0; i<allLength.length; i++) {
                    if (ptn.length() == Integer.parseInt(allLength[i])) {
                        bRight = true;
                        break;
                    }
                }
                
                if (!bRight) {
                    showInfo(getString(R.string.invalid_phone_number) + countryCode);
                    return;
                }
                
                // Nickname, number and password are stored in UserDataManager; only the account is
                // passed into the request.
                UserDataManager.getInstance().setNickname(nickName);
                UserDataManager.getInstance().setPTN(ptn);
                UserDataManager.getInstance().setPassword(password);
                
                showProgress("Sign up...", false);
                Proxyer.getInstance().sendRegisterRequest(listener, account, false);
            } else {
                showInfo(getString(R.string.invalid_phone_number) + countryCode);
            }
        }
    };
    
    private View.OnClickListener mPicListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Util.hideKeySoftInput(RegisterActivity.this);
            // Item 0 starts the camera and item 1 the gallery, matching the switch below.
            final CharSequence[] items = { getString(R.string.camera), getString(R.string.gallery)};
            AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
            builder.setTitle(R.string.select_from);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    switch (item) {
                        case 0:
                            startCamera();
                            break;
                        case 1:
                            startImageLib();
                            break;
                    }
                }
            });
            
            AlertDialog alert = builder.create();
            alert.show();
        }
    };
    
    NetworkListener listener = new NetworkListener() {
        @Override
        public void onSuccessed(String method, JSONObject item) {
            try {
                Log.v(TAG, MobileNowApp.TAG + method);

                // Only the "auth.deviceLogin" reply is handled; other methods return without
                // dismissing the progress dialog.
                if (!method.contentEquals("auth.deviceLogin")) {
                    return;
                }
                if (item.has("user")) {
                    JSONObject userInfo = item.getJSONObject("user");
                    
                    String preAccount = UserDataManager.getInstance().getAccount();
                    String currentAccount = userInfo.getString("email");
                    // If the reply is for a different account than the one stored, all local data
                    // is cleared before the new user is stored.
                    if (preAccount == null || !preAccount.contentEquals(currentAccount)) {
                        MobileNowApp.getInstance().clearAllData();
                    }
                    LoginManager.getInstance().setLoginFlag(true);
                    com.solbemex.unmclocator.UNMCLocatorApp.getInstance().addContactListener();
                    MobileNowApp.getInstance().startTrackingService();
                    // A missing JSON field throws here, leaving later fields unset. The reply is
                    // then reported as failed.
                    UserDataManager.getInstance().setSessionID(item.getString("sessionId"));
                    UserDataManager.getInstance().setUserID(userInfo.getString("id"));
                    UserDataManager.getInstance().verifyAccount(userInfo.getBoolean("emailVerified"));
                    UserDataManager.getInstance().setPTN(userInfo.getString("ptn"));
                    UserDataManager.getInstance().setAccount(userInfo.getString("email"));
                    UserDataManager.getInstance().setNickname(userInfo.getString("userName"));
                    // getUserID() reads the stored User, so it is stored too.
                    UserDataManager.getInstance().setUser(User.fromJson(userInfo.toString()));
                    UserSyncRequest.getInstance().sync();
                    
                    
                    LoginManager.getInstance().saveSelfImage(userInfo);
                    UserDataManager.getInstance().deleteTempUserIcon();
                }
            } catch (JSONException e) {
                // A JSON error clears the login flag and reports through onFailed, which shows the
                // error message to the user.
                e.printStackTrace();
                LoginManager.getInstance().setLoginFlag(false);
                onFailed(method, e.getMessage());
                return;
            }
            
            // This is also reached when the reply has no "user" object; the dialog is then
            // dismissed and the activity still finishes.
            dismiss();
            handler.post(new Runnable() {
				@Override
				public void run() {
					loginSuccessed();
				}
            });
        }

        private void loginSuccessed() {
        	// Both known flags set RESULT_OK; any other flag value finishes without a result,
        	// which the caller receives as RESULT_CANCELED.
        	if (mJumpFromFlag == FLAG_LOGIN) {
                setResult(RESULT_OK);
            } else if (mJumpFromFlag == FLAG_INTRODUCTION) {
                setResult(RESULT_OK);
            } 
            finish();
		}

		@Override
        public void onFailed(String signature, final String failedInfo) {
            // Failure handling is posted to the activity's thread: the dialog is dismissed, the
            // failure is logged and recorded, and the message is shown while the form stays open.
            handler.post(new Runnable() {

				@Override
				public void run() {
		            dismiss();
		            Log.v(TAG, MobileNowApp.TAG + failedInfo);
		            FlurryLog.addLog("ACTION_SIGNUP_RESULT", 
		            		"REGISTER_RESULT_TYPE", "FAIL");
		            showInfo(failedInfo);
				}

            });
        }
    };
}
