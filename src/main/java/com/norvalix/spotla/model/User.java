/*
 * Holds one account as plain fields set once through the full constructor, and turns them into a
 * ContentValues row for the local users table. The no-argument constructor leaves every String
 * field null and both ints at zero, so toValues then writes nulls and zeros.
 */
package com.norvalix.spotla.model;

import android.content.ContentValues;

/**
 * One row of the local "users" table (see database.UserColumns): the logged-in account.
 */
public class User {

    private int id;
    private String firstName;
    private String lastName;
    private String email;
    private String username;
    private int active;
    private String password;
    private String ipassPwd;
    private String homeCountry;
    private String stripeId;
    private String defaultCard;
    private String createdAt;

    public User() {}

    public User(int id, String firstName, String lastName, String email, String username, int active, String password,
                String ipassPwd, String homeCountry, String stripeId, String defaultCard, String createdAt) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.username = username;
        this.active = active;
        this.password = password;
        this.ipassPwd = ipassPwd;
        this.homeCountry = homeCountry;
        this.stripeId = stripeId;
        this.defaultCard = defaultCard;
        this.createdAt = createdAt;
    }

    /**
     * Builds a fresh ContentValues on every call, keyed by the snake_case column names. A null
     * field is put as a null value rather than skipped, so an insert or update writes SQL NULL
     * into that column. The id is included too, so an update with these values also writes the key
     * column.
     */
    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("first_name", firstName);
        values.put("last_name", lastName);
        values.put("email", email);
        values.put("username", username);
        values.put("active", active);
        values.put("password", password);
        values.put("ipass_pwd", ipassPwd);
        values.put("home_country", homeCountry);
        values.put("stripe_id", stripeId);
        values.put("default_card", defaultCard);
        values.put("created_at", createdAt);
        return values;
    }

    public int getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public int getActive() {
        return active;
    }

    public String getIpassPwd() {
        return ipassPwd;
    }

    public String getHomeCountry() {
        return homeCountry;
    }

    public String getStripeId() {
        return stripeId;
    }

    public String getDefaultCard() {
        return defaultCard;
    }

    public String getCreatedAt() {
        return createdAt;
    }
}
