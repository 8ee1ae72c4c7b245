/*
 * Treats the users table as storage for one local account. The constructor opens a writable
 * database, createUser inserts a row built by User.toValues, and getUser reads the first row back
 * into a User. The update methods overwrite chosen columns. getUser and every update ignore ids
 * and act on the whole table, so correct results depend on the table holding at most one row.
 * After close, open must be called before any further query or update.
 */
package com.norvalix.spotla.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norvalix.spotla.model.User;

public class UserStore {

    private SQLiteOpenHelper dbHelper;
    private SQLiteDatabase database;

    public UserStore(Context context) {
        this.dbHelper = new UserDatabaseHelper(context);
        // Opening here makes the store usable right after construction; on first use this also
        // runs UserDatabaseHelper.onCreate to build the table.
        this.database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public void createUser(User user) {
        ContentValues values = user.toValues();
        database.insert("users", null, values);
    }

    public void deleteUser(int id) {
        // The int id is concatenated into the where clause; if no row has that id, nothing is
        // deleted.
        database.delete("users", "id = " + id, null);
    }

    public User getUser() {
        Cursor cursor = database.query("users", UserColumns.columns, null, null, null, null, null);
        // The return value is not checked, so on an empty table the getters below throw; callers
        // can check getUsersCount first.
        cursor.moveToFirst();

        // Columns are looked up by name, so their order in UserColumns does not affect which value
        // lands in which User field.
        int id = cursor.getInt(cursor.getColumnIndex("id"));
        String firstName = cursor.getString(cursor.getColumnIndex("first_name"));
        String lastName = cursor.getString(cursor.getColumnIndex("last_name"));
        String email = cursor.getString(cursor.getColumnIndex("email"));
        String username = cursor.getString(cursor.getColumnIndex("username"));
        int active = cursor.getInt(cursor.getColumnIndex("active"));
        String password = cursor.getString(cursor.getColumnIndex("password"));
        String ipassPwd = cursor.getString(cursor.getColumnIndex("ipass_pwd"));
        String homeCountry = cursor.getString(cursor.getColumnIndex("home_country"));
        String stripeId = cursor.getString(cursor.getColumnIndex("stripe_id"));
        String defaultCard = cursor.getString(cursor.getColumnIndex("default_card"));
        String createdAt = cursor.getString(cursor.getColumnIndex("created_at"));

        cursor.close();

        return new User(id, firstName,  lastName, email, username, active, password, ipassPwd, homeCountry, stripeId, defaultCard, createdAt);
    }

    public long getUsersCount() {
        return DatabaseUtils.queryNumEntries(database, "users");
    }

    public void open() {
        // Reacquires a writable database from the same helper, for use after close.
        this.database = dbHelper.getWritableDatabase();
    }

    public void updateActive(int active) {

        ContentValues values = new ContentValues();
        values.put("active", active);

        // With a null where clause, the new active value is written to every row in the table.
        database.update("users", values, null, null);

    }

    /**
     * This overload changes only default_card; the two- and three-argument forms below set other
     * columns in the same unfiltered way.
     */
    public void updateUser(String defaultCard) {

        ContentValues values = new ContentValues();
        values.put("default_card", defaultCard);

        database.update("users", values, null, null);

    }

    public void updateUser(String stripeId, String defaultCard) {

        ContentValues values = new ContentValues();
        values.put("stripe_id", stripeId);
        values.put("default_card", defaultCard);

        database.update("users", values, null, null);

    }

    public void updateUser(String firstName, String lastName, String homeCountry) {

        ContentValues values = new ContentValues();
        values.put("first_name", firstName);
        values.put("last_name", lastName);
        values.put("home_country", homeCountry);

        database.update("users", values, null, null);

    }

    public void updateUserIpassPwd(String ipassPwd) {

        ContentValues values = new ContentValues();
        values.put("ipass_pwd", ipassPwd);

        // Like the other updates, this rewrites the column in every row rather than in one chosen
        // user.
        database.update("users", values, null, null);

    }

    public void updateUsername(String username) {

        ContentValues values = new ContentValues();
        values.put("username", username);

        database.update("users", values, null, null);

    }

}
