/*
 * Carries one record of timing, question counts, scores and flags as plain fields behind getters
 * and setters. Nothing here computes, parses or checks: dates and times are strings stored as
 * given, and every number is whatever the caller set. The long constructor fills fourteen fields,
 * leaving aktif_sinkron, nilai_ujian, nilai_remed1 and nilai_remed2 at 0 until their setters run.
 * DataSiswaJadwal has nearly the same fields in a different constructor order, so values moved
 * between the two must be mapped by name, not by argument position.
 */
package com.jalrinia.cbtapp.data;

public class DataRemed {

    private String idujian;
    private String ujian;
    private String mapel;
    /**
     * Kept as text, and this class neither parses it nor checks its format, which holds for
     * jam_mulai and jam_akhir too.
     */
    private String tanggal;
    private String jam_mulai;
    private String jam_akhir;
    private int waktu;
    /**
     * This count and jumlah_soal_sqlite are stored separately, and nothing here checks that they
     * agree.
     */
    private int jumlah_soal_server;
    private int jumlah_soal_sqlite;
    private String status;
    private int skor_pg;
    /**
     * A boolean, while is_score_displayed is an int, so the two flags are read differently: one as
     * true or false, the other by its number.
     */
    private boolean is_remed;
    private int jml_pg;
    private int is_score_displayed;
    /**
     * This field and the three after it are not set by the long constructor and start at 0.
     */
    private int aktif_sinkron;
    private int nilai_ujian;
    private int nilai_remed1;
    private int nilai_remed2;

    /**
     * Leaves every String null, every int 0 and is_remed false.
     */
    public DataRemed() {

    }

    /**
     * waktu and the two counts are adjacent ints, and skor_pg, jml_pg and is_score_displayed are
     * split only by is_remed, so swapped arguments still compile; match the order against this
     * parameter list.
     */
    public DataRemed(String idujian, String ujian, String mapel, String tanggal, String jam_mulai, String jam_akhir, int waktu, int jumlah_soal_server, int jumlah_soal_sqlite, String status, int skor_pg, boolean is_remed, int jml_pg, int is_score_displayed) {
        this.idujian = idujian;
        this.ujian = ujian;
        this.mapel = mapel;
        this.tanggal = tanggal;
        this.jam_mulai = jam_mulai;
        this.jam_akhir = jam_akhir;
        this.waktu = waktu;
        this.jumlah_soal_server = jumlah_soal_server;
        this.jumlah_soal_sqlite = jumlah_soal_sqlite;
        this.status = status;
        this.skor_pg = skor_pg;
        this.is_remed = is_remed;
        this.jml_pg = jml_pg;
        this.is_score_displayed = is_score_displayed;
    }

    public String getIdujian() {
        return idujian;
    }

    public void setIdujian(String idujian) {
        this.idujian = idujian;
    }

    public String getUjian() {
        return ujian;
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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getWaktu() {
        return waktu;
    }

    public void setWaktu(int waktu) {
        this.waktu = waktu;
    }

    public int getJumlah_soal_server() {
        return jumlah_soal_server;
    }

    public void setJumlah_soal_server(int jumlah_soal_server) {
        this.jumlah_soal_server = jumlah_soal_server;
    }

    public int getJumlah_soal_sqlite() {
        return jumlah_soal_sqlite;
    }

    public void setJumlah_soal_sqlite(int jumlah_soal_sqlite) {
        this.jumlah_soal_sqlite = jumlah_soal_sqlite;
    }

    public int getSkor_pg() {
        return skor_pg;
    }

    public void setSkor_pg(int skor_pg) {
        this.skor_pg = skor_pg;
    }

    public int getJml_pg() {
        return jml_pg;
    }

    public void setJml_pg(int jml_pg) {
        this.jml_pg = jml_pg;
    }

    public int getIs_score_displayed() {
        return is_score_displayed;
    }

    public void setIs_score_displayed(int is_score_displayed) {
        this.is_score_displayed = is_score_displayed;
    }

    /**
     * Named isIs_remed because the is prefix is added to the field name as it stands.
     */
    public boolean isIs_remed() {
        return is_remed;
    }

    public void setIs_remed(boolean is_remed) {
        this.is_remed = is_remed;
    }

    /**
     * Returns 0 for objects built with either constructor until setAktif_sinkron is called.
     */
    public int getAktif_sinkron() {
        return aktif_sinkron;
    }

    public void setAktif_sinkron(int aktif_sinkron) {
        this.aktif_sinkron = aktif_sinkron;
    }

    public int getNilai_ujian() {
        return nilai_ujian;
    }

    public void setNilai_ujian(int nilai_ujian) {
        this.nilai_ujian = nilai_ujian;
    }

    public int getNilai_remed1() {
        return nilai_remed1;
    }

    public void setNilai_remed1(int nilai_remed1) {
        this.nilai_remed1 = nilai_remed1;
    }

    public int getNilai_remed2() {
        return nilai_remed2;
    }

    public void setNilai_remed2(int nilai_remed2) {
        this.nilai_remed2 = nilai_remed2;
    }
}
