package com.solbemex.fleetpro.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.EditText;

import com.solbemex.fleetpro.common.login.LoginManager;
import com.solbemex.fleetpro.common.teamchat.register.RegisterActivity;
import com.solbemex.fleetpro.common.teamchat.register.UserDataManager;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: signs a team-chat user up (or in again) through RegisterActivity against the
 * stand-in server, as the main activity's entries do. Seeded users (stubs/server/data.json):
 * dana@haulers.example / dana123 (manager), luis@haulers.example / luis123, mia@haulers.example /
 * mia123 (workers), sam@elsewhere.example / sam123.
 */
public final class TeamChatSignUp {

    private TeamChatSignUp() {
    }

    /** Fills the form, sends it and waits until the activity has stored the login and finished. */
    public static RegisterActivity signUp(String nickname, String email, String password, String phone) {
        UserDataManager.getInstance().saveTempUserIcon(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        Intent intent = new Intent(MobileNowApp.getInstance(), RegisterActivity.class)
                .putExtra(RegisterActivity.KEY_JUMP_FROM_FLAG, RegisterActivity.FLAG_LOGIN);
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.register_nickname)).setText(nickname);
        ((EditText) activity.findViewById(R.id.register_account)).setText(email);
        ((EditText) activity.findViewById(R.id.register_password)).setText(password);
        ((EditText) activity.findViewById(R.id.register_ptn)).setText(phone);
        activity.findViewById(R.id.register_btn).performClick();
        waitFor(activity);
        return activity;
    }

    /** Signs in as one of the seeded users: name is dana, luis, mia or sam. */
    public static void signIn(String name) {
        String domain = "sam".equals(name) ? "@elsewhere.example" : "@haulers.example";
        String phone = "51255501" + ("dana".equals(name) ? "01" : "luis".equals(name) ? "02" : "mia".equals(name) ? "03" : "04");
        signUp(name.substring(0, 1).toUpperCase() + name.substring(1), name + domain, name + "123", phone);
        if (!LoginManager.getInstance().isLogined()) {
            throw new AssertionError("the team-chat sign-in of " + name + " failed");
        }
    }

    /** Runs the main looper until the activity finishes, for at most 15 s. */
    public static void waitFor(android.app.Activity activity) {
        waitUntil(activity::isFinishing);
    }

    /** Runs the main looper until done, for at most 15 s. */
    public static void waitUntil(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
