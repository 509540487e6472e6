/*
 * Shows a screen with one button that sends the user to the system accessibility settings page,
 * using the standard Settings.ACTION_ACCESSIBILITY_SETTINGS intent action.
 */
package com.jalrinia.cbtapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class TestActivity3 extends AppCompatActivity {

    private Button allowPermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test3);

        allowPermission = findViewById(R.id.allowPermission);
        allowPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the platform's own settings screen, so what the user can change there
                // depends on the device.
                startActivity(new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS));
            }
        });
    }
}
