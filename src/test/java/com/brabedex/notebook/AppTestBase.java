/*
 * Test helpers that drive the app through Robolectric. They start the splash screen and follow
 * each started intent to the next activity. They write the same preferences and tables as the
 * app's login and add-book screens, and they pump the main looper while the app's worker threads
 * finish. Tests seed data with keepUserName, addBook and addNote before starting screens, because
 * the shelf reads the database only when it is created.
 */
package com.brabedex.notebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts screens the way the app does and waits for their threads. */
abstract class AppTestBase {

    /** Launches SplashActivity, as the launcher does, and returns the screen it goes on to. */
    static Activity startApp() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return next(splash);
    }

    /** Starts the app and taps the shelf's first book. */
    static BookDetailActivity openBook() {
        MainActivity shelf = (MainActivity) startApp();
        ((ListView) shelf.findViewById(R.id.lv_books)).performItemClick(null, 0, 0);
        return next(shelf, BookDetailActivity.class);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Builds the activity that the given one started last. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from) {
        // Robolectric removes the intent it returns from its record, so each started intent is
        // handed out only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            fail("no activity started by " + from.getClass().getSimpleName());
        }
        try {
            // The class comes from the intent's component, so the result is whatever the app
            // really started; passing the intent gives the new activity its extras.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static <T extends Activity> T next(Activity from, Class<T> expected) {
        T activity = next(from);
        assertEquals(expected, activity.getClass());
        return activity;
    }

    static void keepUserName(String name) {
        Context context = RuntimeEnvironment.getApplication();
        // Uses the same files and keys that LoginActivity writes, so the app starts as though the
        // user had already logged in.
        context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit().putString("username", name).commit();
        context.getSharedPreferences("IfUserInfo", Context.MODE_PRIVATE).edit().putInt("IfUserInfo", 1).commit();
    }

    static SQLiteDatabase db() {
        // Opens the same database file that the app reaches through DBHelper, so rows written here
        // are the rows the screens read.
        return new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    /** Adds a book as AddbookActivity's confirm does: its note table and its book_outline row. */
    static void addBook(String table, String name, String author, String photo) {
        SQLiteDatabase db = db();
        // The table name is joined into the SQL text, so it must be a plain identifier such as
        // BOOK_1; the columns match what the app reads from a note table.
        db.execSQL("CREATE TABLE " + table + "(time CHAR(50),page CHAR(50),content CHAR(1000),ifupload CHAR(5));");
        ContentValues row = new ContentValues();
        row.put("book_name", name);
        row.put("book_author", author);
        row.put("book_photo_url", photo);
        row.put("table_bookname", table);
        row.put("book_addtime", "2026-12-17");
        db.insert("book_outline", null, row);
        db.close();
    }

    static void addNote(String table, String time, String page, String content, String ifupload) {
        SQLiteDatabase db = db();
        // Values are bound in column order time, page, content, ifupload, matching the CREATE
        // TABLE in addBook.
        db.execSQL("INSERT INTO " + table + " VALUES (?,?,?,?)", new Object[]{time, page, content, ifupload});
        db.close();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Each pass advances the main looper by 100 ms so that posted callbacks and delayed
            // messages run, then sleeps 20 ms of real time so the worker threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is wall-clock time, not looper time, because the work being waited on
            // runs on real threads.
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            SystemClock.sleep(20);
        }
    }

    /** A finger drag on the view from one height to another, then let go. */
    static void drag(View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        // All three events share x = 10, so only the height changes: from 300 to 50 is an upward
        // drag of 250 pixels, and from 50 to 300 is a downward one.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, toY, 0));
    }
}
