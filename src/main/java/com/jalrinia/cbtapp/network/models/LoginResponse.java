/*
 * Gson model for the login reply, mapping each JSON key to the field of the same name and read
 * through getters. A reply without "status" leaves it false, which LoginActivity treats as a
 * failed login.
 */
package com.jalrinia.cbtapp.network.models;

import com.google.gson.annotations.SerializedName;

// Jawaban server untuk login peserta didik / guru
public class LoginResponse {
    @SerializedName("status")
    private boolean status;
    @SerializedName("message")
    private String message;
    @SerializedName("token")
    private String token;
    @SerializedName("nis")
    private String nis;
    @SerializedName("nama")
    private String nama;
    @SerializedName("rombel")
    private String rombel;
    @SerializedName("akun")
    private String akun;

    public boolean isStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getToken() {
        return token;
    }

    public String getNis() {
        return nis;
    }

    public String getNama() {
        return nama;
    }

    public String getRombel() {
        return rombel;
    }

    public String getAkun() {
        return akun;
    }
}
