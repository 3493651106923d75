/*
 * Drives team-chat registration under Robolectric. One test walks the whole sign-up from the main
 * menu's team chat entry: a photo from the camera screen, a country picked from the searchable
 * list, then the form is sent and waited on. It then hands the result back to the main activity
 * and checks the contacts fragment and the stored user id. The other test fills a valid form,
 * breaks one field at a time and checks the alert that stops sending. State lives in the
 * LoginManager and UserDataManager singletons and survives between calls, so the first test resets
 * the login flag and the temporary icon before it starts.
 */
package com.solbemex.fleetpro.common.teamchat.register;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.solbemex.fleetpro.common.BaseSlideMainActivity;
import com.solbemex.fleetpro.common.R;
import com.solbemex.fleetpro.common.TeamChatSignUp;
import com.solbemex.fleetpro.common.login.LoginManager;
import com.solbemex.fleetpro.common.teamchat.contact.ContactsFragment;
import com.solbemex.fleetpro.common.teamchat.contact.MemberManager;
import com.solbemex.fleetpro.common.teamchat.talk.CameraPVActivity;
import com.solbemex.unmclocator.SlideMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Team-chat sign-up (menu entries 2, 3, 4, 7 while nobody is signed in) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TeamChatRegisterTest {

    /**
     * The cast throws ClassCastException if the id is not an EditText, and findViewById gives null
     * for an id that is not in the layout.
     */
    static void set(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    /** Chooses an entry of the photo dialog (0 camera, 1 gallery); returns the screen it asks for. */
    static ShadowActivity.IntentForResult pickPhoto(RegisterActivity reg, int item) {
        // The click opens the photo-source dialog. The item is then chosen on the latest alert,
        // and the screen it asked for comes back as the intent to build and to answer later
        // through receiveResult.
        reg.findViewById(R.id.register_pic).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return shadowOf(reg).getNextStartedActivityForResult();
    }

    @Test
    public void signUpFromTheTeamChatEntryOpensIt() throws Exception {
        // With nobody signed in, the team chat entry leads to sign-up. Deleting the icon first
        // means the file check after the capture shows that this run wrote it.
        LoginManager.getInstance().setLoginFlag(false);
        UserDataManager.getInstance().deleteTempUserIcon();
        SlideMainActivity main = Robolectric.buildActivity(SlideMainActivity.class).setup().get();
        // RegisterActivity is started for a result; start keeps that request so the same intent
        // can carry the result back to main at the end.
        main.onFragmentChanged(BaseSlideMainActivity.MENU_ITEM_TEAMCHAT);
        ShadowActivity.IntentForResult start = shadowOf(main).getNextStartedActivityForResult();
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, start.intent).setup().get();

        // The photo from the camera screen (Robolectric's camera, once the device has one).
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // Item 0 is the camera.
        ShadowActivity.IntentForResult camera = pickPhoto(reg, 0);
        CameraPVActivity shot = Robolectric.buildActivity(CameraPVActivity.class, camera.intent).setup().get();
        // The capture finishes the camera screen with RESULT_OK. The result is passed on with null
        // data, so the form has to find the photo at the temporary icon path.
        shot.findViewById(R.id.capture_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(shot).getResultCode());
        shadowOf(reg).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertTrue(new File(UserDataManager.getInstance().getTempUserIconFile()).exists());

        // The country comes from the list that ships with the app: Austria takes 10 or 11 digits.
        reg.findViewById(R.id.country_code_list).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(reg).getNextStartedActivityForResult();
        CountryListActivity countries = Robolectric.buildActivity(CountryListActivity.class, pick.intent).setup().get();
        set(countries, R.id.search, "austria");
        // Typing into search filters the list, so position 0 is the first match.
        ListView list = (ListView) countries.findViewById(R.id.country_list);
        list.performItemClick(null, 0, 0);
        // The country screen's own result code and intent go back to the form unchanged.
        shadowOf(reg).receiveResult(pick.intent, shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());
        assertEquals("Austria", text(reg, R.id.country_code_list));

        // The nanoTime suffix makes the account new on each run, so the server sees no duplicate.
        long n = System.nanoTime();
        String email = "new" + n + "@example.test";
        set(reg, R.id.register_nickname, "Newbie");
        set(reg, R.id.register_account, email);
        set(reg, R.id.register_password, "secret");
        set(reg, R.id.register_ptn, "6" + String.format("%010d", n % 10000000000L));
        // The phone number set above is "6" plus n mod 10^10 padded to ten digits, always 11
        // digits: for example, n=123456789012345 gives "66789012345", which falls inside Austria's
        // range of 10 or 11.
        reg.findViewById(R.id.register_btn).performClick();
        TeamChatSignUp.waitFor(reg);
        // The result is only read after TeamChatSignUp.waitFor has returned for this form.
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
        assertTrue(LoginManager.getInstance().isLogined());
        assertEquals(email, UserDataManager.getInstance().getUser().getEmail());
        // parseLong throws if the stored id is not numeric.
        assertTrue(Long.parseLong(UserDataManager.getInstance().getUserID()) > 1000);

        // Idling the main looper lets the fragment change that the result triggers run before
        // content_frame is inspected.
        shadowOf(main).receiveResult(start.intent, shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(com.solbemex.unmclocator.R.id.content_frame) instanceof ContactsFragment);
        // The own user is the first member, read under the id the sign-up stored.
        assertEquals(UserDataManager.getInstance().getUserID(), MemberManager.getInstance().getMember(0).getUserId());
    }

    /** Sends the form and returns the message shown (a message means nothing was sent). */
    static String send(RegisterActivity reg) {
        // Idling runs whatever the click posted. A ProgressDialog is also an AlertDialog, so it is
        // excluded: its presence would mean the request went out. String.valueOf turns a null
        // message into "null" rather than throwing.
        reg.findViewById(R.id.register_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing());
        return String.valueOf(shadowOf((AlertDialog) d).getMessage());
    }

    @Test
    public void eachBadFieldShowsItsMessage() {
        // The form is started with no intent here, unlike in the first test.
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Code 1 is shared by Canada and the United States; the form takes the United States.
        assertEquals("United States", text(reg, R.id.country_code_list));
        set(reg, R.id.register_nickname, "Val");
        set(reg, R.id.register_account, "val@example.test");
        set(reg, R.id.register_password, "pw1");
        set(reg, R.id.register_ptn, "512555");
        // A 16x16 temporary icon gives the form a photo before any case is sent.
        UserDataManager.getInstance().saveTempUserIcon(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));

        // Each row holds a view id name, a bad value and the expected message. The last row is 11
        // digits, which the United States refuses, and the message ends with the country's name.
        String[][] cases = {
                {"register_nickname", " ab ", reg.getString(R.string.no_user_name)},
                {"register_account", "val@", reg.getString(R.string.invalid_email)},
                {"register_password", "pw", reg.getString(R.string.invalid_password)},
                {"country_code", "999", reg.getString(R.string.invalid_country_prompt)},
                {"country_code", "", reg.getString(R.string.invalid_country_prompt)},
                {"register_ptn", "51255501234", reg.getString(R.string.invalid_phone_number) + "United States"},
        };
        for (String[] c : cases) {
            // getIdentifier resolves the name at run time and returns 0 if it is unknown; text()
            // would then throw on the null view.
            int id = reg.getResources().getIdentifier(c[0], "id", reg.getPackageName());
            // The good value is restored after each case, so exactly one field is bad per send,
            // and the field's name labels a failing assertion.
            String good = text(reg, id);
            set(reg, id, c[1]);
            assertEquals(c[0], c[2], send(reg));
            set(reg, id, good);
        }
        // Austria takes 10 or 11 digits: 12 are refused with its name.
        set(reg, R.id.country_code, "43");
        set(reg, R.id.register_ptn, "123456789012");
        // Entering code 43 switches the shown country to Austria, which appears at the end of the
        // message.
        assertEquals(reg.getString(R.string.invalid_phone_number) + "Austria", send(reg));
    }
}
