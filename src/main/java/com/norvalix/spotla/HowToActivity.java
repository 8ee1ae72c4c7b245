/*
 * Inflates the how-to layout and nothing more; the page holds no state, reads no input and makes
 * no network calls.
 */
package com.norvalix.spotla;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Static page explaining how the app works.
 */
public class HowToActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_to);
    }
}
