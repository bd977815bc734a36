/*
 * Abstract AppCompatActivity base whose onCreate only defers to the superclass, adding no
 * behavior.
 */
package com.app.tca.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
