/*
 * Holds one exam participant's row for the teacher view. It is set once through the constructor
 * and read through getters. There are no setters, so a changed status or score needs a new
 * instance.
 */
package com.jalrinia.cbtapp.data;

// satu siswa dari daftar peserta ujian di layar guru (GuruSiswaUjianActivity, AdapterGuruSiswa)
public class DataGuruSiswa {

    private String idujian;
    private String ujian;
    private String mapel;
    private String nis;
    private String nama;
    private String status;
    private String nilai;
    private String foto;

    /**
     * All eight values are strings in a fixed order. nilai is kept as text, so a score must be
     * parsed before any arithmetic.
     */
    public DataGuruSiswa(String idujian, String ujian, String mapel, String nis, String nama, String status, String nilai, String foto) {
        this.idujian = idujian;
        this.ujian = ujian;
        this.mapel = mapel;
        this.nis = nis;
        this.nama = nama;
        this.status = status;
        this.nilai = nilai;
        this.foto = foto;
    }

    public String getMapel() {
        return mapel;
    }

    public String getNis() {
        return nis;
    }

    public String getNama() {
        return nama;
    }

    public String getStatus() {
        return status;
    }

    public String getNilai() {
        return nilai;
    }
}
