/*
 * Robolectric tests of the app's start and login. A first start makes the Notebook/bookphoto
 * folder and the book_outline table, then lands on LoginActivity until a user name is kept, and on
 * MainActivity after that. The login form refuses an empty name, or else stores it in shared
 * preferences before moving on.
 */
package com.brabedex.notebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void startMakesFolderAndTableThenGoesToLoginUntilANameIsKept() {
        // No name has been kept yet in this test, so the start must land on LoginActivity.
        assertEquals(LoginActivity.class, startApp().getClass());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Notebook/bookphoto").isDirectory());
        Cursor c = db().rawQuery("SELECT name FROM sqlite_master WHERE name = 'book_outline'", null);
        assertEquals(1, c.getCount());
        c.close();

        keepUserName("reader");
        assertEquals(MainActivity.class, startApp().getClass());
    }

    @Test
    public void tapOnWelcomeImageGoesOnBeforeTheAdAnswers() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        // Nothing has started right after create, so the later LoginActivity comes from the tap
        // alone, not from the ad's answer.
        assertEquals(null, shadowOf(splash).peekNextStartedActivity());
        splash.findViewById(R.id.imageView_welcome).performClick();
        next(splash, LoginActivity.class);
    }

    @Test
    public void loginKeepsTheNameAndRefusesAnEmptyOne() {
        LoginActivity login = (LoginActivity) startApp();
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());

        ((EditText) login.findViewById(R.id.et_username)).setText("reader");
        login.findViewById(R.id.btn_login).performClick();
        Context app = RuntimeEnvironment.getApplication();
        // Mode 0 is Context.MODE_PRIVATE. The flag is read with a default of 0, so only a stored 1
        // passes.
        assertEquals("reader", app.getSharedPreferences("UserInfo", 0).getString("username", null));
        assertEquals(1, app.getSharedPreferences("IfUserInfo", 0).getInt("IfUserInfo", 0));
        assertTrue(login.isFinishing());
        next(login, MainActivity.class);
    }
}
