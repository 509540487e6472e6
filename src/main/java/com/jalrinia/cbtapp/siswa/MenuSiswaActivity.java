/*
 * Hosts the student's main screen, a bottom navigation bar bound to a navigation host, and closes
 * itself if opened in multi-window mode. A back press first pops the framework fragment back stack
 * when it has entries. Otherwise two presses within 2000 ms are needed to leave.
 */
package com.jalrinia.cbtapp.siswa;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.jalrinia.cbtapp.R;

public class MenuSiswaActivity extends AppCompatActivity {
    /**
     * Set in onCreate to the newest instance of this activity, so other code can reach it through
     * this static field.
     */
    public static Activity menusiswaactivity;
    boolean doubleBackToExitPressedOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        menusiswaactivity = this;

        setContentView(R.layout.activity_menu_siswa);

        BottomNavigationView navView = findViewById(R.id.nav_view);
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupWithNavController(navView, navController);

        // isInMultiWindowMode exists only from API 24 (N), so the version check must come first.
        // When both hold, the task is removed and the process exits.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()) {
            //Close App When Opened in Split or Resize Screen
            finishAndRemoveTask();
            System.exit(0);
        }
    }

    @Override
    public void onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
                return;
            }
            // The first press only sets the flag, and the delayed runnable clears it after 2000
            // ms. A second press inside that window reaches super.onBackPressed.
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Tekan sekali lagi untuk keluar", Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }
}
