/*
 * Every activity of the app extends this class, so Settings is set up in onCreate before subclass
 * code runs after super.onCreate and reads it.
 */
package com.quaratia.film.fuji.camera.main;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's activities: whichever opens first sets up Settings and the database.
 */
public abstract class absBaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Settings.initialize(this);
    }
}
