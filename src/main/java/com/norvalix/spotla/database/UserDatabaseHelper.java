/*
 * Opens the local SQLite file at schema version 1 and creates a single users table matching
 * UserColumns. On any version upgrade, all rows are discarded and the table is rebuilt.
 */
package com.norvalix.spotla.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UserDatabaseHelper extends SQLiteOpenHelper {

    public UserDatabaseHelper(Context context) {
        super(context, "local.fna.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column is NOT NULL, so an insert whose values leave out any field, or set it to
        // null, is rejected.
        db.execSQL("CREATE TABLE users(id INTEGER NOT NULL PRIMARY KEY, first_name TEXT NOT NULL, last_name TEXT NOT NULL, email TEXT NOT NULL, username TEXT NOT NULL, active INTEGER NOT NULL, password TEXT NOT NULL, ipass_pwd TEXT NOT NULL, home_country TEXT NOT NULL, stripe_id TEXT NOT NULL, default_card TEXT NOT NULL, created_at TEXT NOT NULL);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE users");
        onCreate(db);
    }
}
