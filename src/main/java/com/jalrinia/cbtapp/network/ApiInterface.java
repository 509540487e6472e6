/*
 * Declares the student login call, a form-encoded POST of username and password whose JSON reply
 * is mapped to LoginResponse.
 */
package com.jalrinia.cbtapp.network;

import com.jalrinia.cbtapp.network.models.LoginResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ApiInterface {
    //siswa
    @FormUrlEncoded
    @POST("api/v1/login/peserta-didik")
    Call<LoginResponse> loginSiswa(@Field("username") String username, @Field("password") String password);
}
