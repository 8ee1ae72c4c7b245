package com.norvalix.spotla;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Static page with the terms and conditions.
 */
public class TermsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
    }
}
