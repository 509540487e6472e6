/*
 * Holds one exam-schedule row for the teacher screens as seven strings. It is filled either
 * through the full constructor or through the no-argument constructor plus setters. Values,
 * including dates and times, are stored exactly as given, with no parsing or checks.
 */
package com.jalrinia.cbtapp.data;

// satu baris jadwal ujian di menu guru (GuruJadwalFragment, AdapterGuruJadwal)
public class DataGuruJadwal {

    private String idujian;
    private String ujian;
    private String mapel;
    private String tanggal;
    /**
     * Start and end times are raw strings, so their format and ordering are left to whoever
     * displays them.
     */
    private String jam_mulai;
    private String jam_akhir;
    private String status;

    public DataGuruJadwal() {
    }

    /**
     * All arguments are strings in a fixed order, so swapping two of them, such as jam_mulai and
     * jam_akhir, still compiles.
     */
    public DataGuruJadwal(String idujian, String ujian, String mapel, String tanggal, String jam_mulai, String jam_akhir, String status) {
        this.idujian = idujian;
        this.ujian = ujian;
        this.mapel = mapel;
        this.tanggal = tanggal;
        this.jam_mulai = jam_mulai;
        this.jam_akhir = jam_akhir;
        this.status = status;
    }

    public String getIdujian() {
        return idujian;
    }

    public void setIdujian(String idujian) {
        this.idujian = idujian;
    }

    public void setUjian(String ujian) {
        this.ujian = ujian;
    }

    public String getMapel() {
        return mapel;
    }

    public void setMapel(String mapel) {
        this.mapel = mapel;
    }

    public String getTanggal() {
        return tanggal;
    }

    public void setTanggal(String tanggal) {
        this.tanggal = tanggal;
    }

    public String getJam_mulai() {
        return jam_mulai;
    }

    public void setJam_mulai(String jam_mulai) {
        this.jam_mulai = jam_mulai;
    }

    public String getJam_akhir() {
        return jam_akhir;
    }

    public void setJam_akhir(String jam_akhir) {
        this.jam_akhir = jam_akhir;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
