/*
 * Hosts the teacher area: a bottom navigation bar bound to a Navigation component host, a forced
 * exit in multi-window mode, and a two-press back exit.
 */
package com.jalrinia.cbtapp.guru;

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

// menu guru: jadwal, remedial, lapor, akun (res/xml/nav_guru.xml, res/menu/menu_guru.xml)
public class MenuGuruActivity extends AppCompatActivity {
    /**
     * Set by the first back press and cleared 2000 ms later by a posted runnable.
     */
    boolean doubleBackToExitPressedOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_guru);

        BottomNavigationView navView = findViewById(R.id.nav_view);
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        // The bottom bar switches destinations when an item is tapped and keeps the selected item
        // in step with the current destination.
        NavigationUI.setupWithNavController(navView, navController);

        // isInMultiWindowMode exists from API 24 (N), hence the version guard. The check runs only
        // once, in onCreate. System.exit ends the whole process, not just this task.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()) {
            //Close App When Opened in Split or Resize Screen
            finishAndRemoveTask();
            System.exit(0);
        }
    }

    @Override
    public void onBackPressed() {
        // A press at 0 ms shows the toast and a second press at 1500 ms exits. A second press at
        // 2500 ms only shows the toast again, because the flag was already cleared.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }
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
