package com.brabedex.notebook;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's one database. Its tables are made by the screens themselves: book_outline by
 * SplashActivity, each book's note table by AddbookActivity.
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "notebook.db";

    public DBHelper(Context context) {
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
