package com.ralrovio.player;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts StationsFragment; the fragment sets the result and finishes this activity.
 */
public class ActivityHome extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
    }
}
