/*
 * Stores the logged-in student's session in the private preferences file crudpref. createSession
 * writes a login flag plus five strings, is_login and getUserDetails read them back, and logout
 * clears the file.
 */
package com.jalrinia.cbtapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

public class SessionManager {

    Context context;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    int mode = Context.MODE_PRIVATE;
    private static final String pref_name = "crudpref";
    private static final String is_login = "islogin";
    public static final String key_nis = "key_nis";
    public static final String key_nama = "key_nama";
    public static final String key_rombel = "key_rombel";
    public static final String key_token = "key_token";
    public static final String key_akun= "key_akun";


    public SessionManager(Context context) {
        this.context = context;
        pref = context.getSharedPreferences(pref_name, mode);
        // One editor is created here and reused by every write method.
        editor = pref.edit();
    }

    public void createSession(String nis, String nama,String rombel,String token,String akun) {
        editor.putBoolean(is_login, true);
        editor.putString(key_nis, nis);
        editor.putString(key_nama, nama);
        editor.putString(key_rombel, rombel);
        editor.putString(key_token, token);
        editor.putString(key_akun, akun);
        // commit writes synchronously, so is_login sees the new session as soon as this returns.
        editor.commit();
    }

    public boolean is_login() {
        return pref.getBoolean(is_login, false);
    }

    public void logout() {
        // Clears every key in the file, not only the session ones, so is_login falls back to
        // false.
        editor.clear();
        editor.commit();
    }

    /**
     * Keys never written come back mapped to null rather than being left out.
     */
    public HashMap<String, String> getUserDetails() {
        HashMap<String, String> user = new HashMap<String, String>();
        user.put(pref_name, pref.getString(pref_name, null));
        user.put(key_nis, pref.getString(key_nis, null));
        user.put(key_nama, pref.getString(key_nama, null));
        user.put(key_rombel, pref.getString(key_rombel, null));
        user.put(key_token, pref.getString(key_token, null));
        user.put(key_akun, pref.getString(key_akun, null));
        return user;
    }
}
