package com.velsarel.android.app.gpxviewer.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;

/**
 * A splash screen {@code Activity}.
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize AppSettings and AppState
        AppState.getInstance();
        AppSettings.getInstance();

        // Start "MainActivity" and finish this activity
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
