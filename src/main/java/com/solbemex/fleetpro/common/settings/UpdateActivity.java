/*
 * Lets the user edit their nickname and profile picture, then sends the change to the server.
 * onCreate fills the nickname field and the icon view, preferring a pending temp icon over the
 * saved icon. The picture button offers camera or gallery, and onActivityResult stores the chosen
 * image as the temp icon in UserDataManager. Submit checks the nickname, stores it locally and
 * calls Proxyer.updateUser with listener; on success the listener refreshes the user icon and the
 * member record, then finishes. Leaving by home or back deletes the temp icon, so a picture that
 * was never submitted is dropped.
 */
package com.solbemex.fleetpro.common.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.log.FlurryLog;
import com.solbemex.fleetpro.common.network.Proxyer;
import com.solbemex.fleetpro.common.teamchat.contact.MemberManager;
import com.solbemex.fleetpro.common.teamchat.register.UserDataManager;
import com.solbemex.fleetpro.common.type.BaseActivity;
import com.solbemex.fleetpro.common.type.NetworkListener;
import com.solbemex.fleetpro.common.util.Util;

import org.json.JSONObject;

import java.io.File;

public class UpdateActivity extends BaseActivity {

    /**
     * Request codes that tell camera results from gallery results in onActivityResult.
     */
    public final int REQUEST_CAMERA_CODE = 1000;
    public final int REQUEST_IMAGE_CODE = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.update);

        setTitle(R.string.update_title);

        ((EditText)findViewById(R.id.account)).setText(UserDataManager.getInstance().getNickname());

        (findViewById(R.id.submit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Coverage is checked first, so nothing is stored or sent while offline.
                if (Util.isOutOfCoverage()) {
                    showError(getString(R.string.no_network));
                } else {
                    String nickname = ((EditText) findViewById(R.id.account)).getText().toString();
                    // Nicknames shorter than three characters are rejected, e.g. "ab" only shows
                    // the info message and is neither stored nor sent.
                    if (nickname == null || nickname.length() < 3) {
                        showInfo(getString(R.string.no_user_name));
                    } else {
                        UserDataManager.getInstance().setNickname(nickname);
                        FlurryLog.addLog("ACTION_SETTING_SET_PROFILE");

                        // The request's outcome arrives through listener, which dismisses the
                        // progress dialog shown on the next line.
                        Proxyer.getInstance().updateUser(Util.getLocalPtnString(), listener);
                        showProgress(R.string.waiting, false);
                    }
                }
            }
        });

        (findViewById(R.id.root_layout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.hideKeySoftInput(UpdateActivity.this);
            }
        });

        Button picBtn = (Button)findViewById(R.id.btn_camera);
        picBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.hideKeySoftInput(UpdateActivity.this);

                final CharSequence[] items = {getString(R.string.camera), getString(R.string.gallery)};
                AlertDialog.Builder builder = new AlertDialog.Builder(UpdateActivity.this);
                builder.setTitle(R.string.select_from);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // The index follows the order of items: 0 is camera, 1 is gallery.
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
        });

        // A temp icon left by an earlier pick takes priority. Otherwise the saved icon is shown on
        // a transparent background, or the placeholder on blue when there is no saved icon.
        Bitmap bitmap = UserDataManager.getInstance().getTempUserIcon();
        if(bitmap == null) {
            bitmap = UserDataManager.getInstance().getUserIcon();
            if (bitmap != null) {
                ((ImageView) findViewById(R.id.update_usericon)).setBackgroundColor(0);
                ((ImageView) findViewById(R.id.update_usericon)).setImageBitmap(bitmap);
            } else {
                ((ImageView) findViewById(R.id.update_usericon)).setBackgroundColor(getResources().getColor(R.color.contact_blue));
                ((ImageView) findViewById(R.id.update_usericon)).setImageResource(R.drawable.no_profile_image_filler);
            }
        } else
            ((ImageView) findViewById(R.id.update_usericon)).setImageBitmap(bitmap);
    }

    private void startCamera() {
        // The camera writes to the temp icon file path, which onActivityResult later reads back
        // through getTempUserIcon.
        String file = UserDataManager.getInstance().getTempUserIconFile();
        Util.captureImage(UpdateActivity.this, file, REQUEST_CAMERA_CODE);
    }

    private void startImageLib() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, REQUEST_IMAGE_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQUEST_CAMERA_CODE:
                // Any result other than a cancel is handled as a capture.
                if (resultCode != RESULT_CANCELED) {
                    Bitmap bitmap = UserDataManager.getInstance().getTempUserIcon();
                    if (bitmap != null) {
                        // The bitmap from checkRotateImage replaces the temp icon; if it is null,
                        // the view keeps its previous image and the temp icon is left unchanged.
                        Bitmap newBitmap = Util.checkRotateImage(bitmap, UserDataManager.getInstance().getTempUserIconFile());
                        if (newBitmap != null) {
                            UserDataManager.getInstance().saveTempUserIcon(newBitmap);
                            ((ImageView) findViewById(R.id.update_usericon)).setImageBitmap(newBitmap);
                        }
                    }
                }
                break;
            case REQUEST_IMAGE_CODE:
                if (resultCode != RESULT_CANCELED) {
                    // The picked image is loaded at 96 by 96 from the content URI in data, then
                    // saved as the temp icon like a camera shot.
                    Bitmap bmp = Util.loadImage(data.getData(), 96, 96);
                    if (bmp != null) {
                        UserDataManager.getInstance().saveTempUserIcon(bmp);
                        ((ImageView) findViewById(R.id.update_usericon)).setImageBitmap(bmp);
                    }
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Discards any unsubmitted picture before closing, the same as onBackPressed.
                UserDataManager.getInstance().deleteTempUserIcon();
                finish();
                ret = true;
                break;
        }

        return ret;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed, so the temp icon is deleted even as the activity
        // finishes.
        UserDataManager.getInstance().deleteTempUserIcon();
    }

    /**
     * Callbacks for the updateUser request started by the submit button; both dismiss the progress
     * dialog first.
     */
    NetworkListener listener = new NetworkListener() {
        @Override
        public void onSuccessed(String command, JSONObject message) {
            dismiss();

            // The icon refresh, member refresh and finish are posted with runOnUiThread, so they
            // run on the main thread whichever thread delivers the callback.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UserDataManager.getInstance().updateUserIcon();
                    MemberManager.getInstance().updateSelf();
                    finish();
                }
            });
        }

        @Override
        public void onFailed(String command, String message) {
            // On failure the activity stays open with the temp icon kept, so the user can submit
            // again.
            dismiss();
            showToast(message, Toast.LENGTH_SHORT);
        }
    };
}
