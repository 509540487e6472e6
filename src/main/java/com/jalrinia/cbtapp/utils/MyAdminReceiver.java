package com.jalrinia.cbtapp.utils;

import android.app.admin.DeviceAdminReceiver;

public class MyAdminReceiver extends DeviceAdminReceiver {
    // Tidak perlu implementasi khusus,
    // ini hanya dipakai sebagai identitas Device Admin
}
