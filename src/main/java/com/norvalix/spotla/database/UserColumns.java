/*
 * Lists the users table's column names in schema order, used as the query projection when
 * UserStore reads the stored user back.
 */
package com.norvalix.spotla.database;

public class UserColumns {

    static final String columns[] = {
            "id",
            "first_name",
            "last_name",
            "email",
            "username",
            "active",
            "password",
            "ipass_pwd",
            "home_country",
            "stripe_id",
            "default_card",
            "created_at"
    };

}
