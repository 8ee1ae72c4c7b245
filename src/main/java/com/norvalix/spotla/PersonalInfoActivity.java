/*
 * Fills three fields from the stored user, checks them on save and writes them back through a
 * UserStore opened in onCreate and closed in onDestroy. The user is updated and the screen
 * finished only when all three checks pass.
 */
package com.norvalix.spotla;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.norvalix.spotla.database.UserStore;
import com.norvalix.spotla.model.User;
import com.norvalix.spotla.util.Validator;

/**
 * Edits the stored user's first and last name and home country (a two-letter code).
 */
public class PersonalInfoActivity extends AppCompatActivity {

    private UserStore userStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_info);

        userStore = new UserStore(this);
        userStore.open();
        User user = userStore.getUser();

        final EditText firstName = findViewById(R.id.et_first_name);
        final EditText lastName = findViewById(R.id.et_last_name);
        final EditText homeCountry = findViewById(R.id.et_home_country);
        firstName.setText(user.getFirstName());
        lastName.setText(user.getLastName());
        homeCountry.setText(user.getHomeCountry());

        findViewById(R.id.btn_save_personal_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String first = firstName.getText().toString().trim();
                String last = lastName.getText().toString().trim();
                // The code is upper-cased before validation, so a typed gb is checked and stored
                // as GB.
                String country = homeCountry.getText().toString().trim().toUpperCase();
                // All three checks run, so each bad field shows its own error after one tap.
                boolean valid = true;
                if (!Validator.validateName(first)) {
                    firstName.setError(getString(R.string.error_name));
                    valid = false;
                }
                if (!Validator.validateName(last)) {
                    lastName.setError(getString(R.string.error_name));
                    valid = false;
                }
                if (!Validator.validateHomeCountry(country)) {
                    homeCountry.setError(getString(R.string.error_country));
                    valid = false;
                }
                // Saving and leaving happen only when every check passes; any error keeps the
                // screen open with the values as typed.
                if (valid) {
                    userStore.updateUser(first, last, country);
                    Toast.makeText(PersonalInfoActivity.this, R.string.personal_info_saved, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        userStore.close();
    }
}
