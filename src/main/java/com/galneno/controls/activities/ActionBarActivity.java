package com.galneno.controls.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base activity with the support action bar and the support fragment manager of AppCompat.
 */
public class ActionBarActivity extends AppCompatActivity {
}
