/*
 * Carries one exam question as ExamActivity loads it from the local database: its text, media,
 * type and the student's stored answer. ExamActivity reads tipe to choose between the option list
 * and text input. It reads status for the number grid and jml_opsi_pilih to decide how many
 * options may be chosen.
 */
package com.jalrinia.cbtapp.data;

public class DataSoal {

    /**
     * In ExamActivity this id starts with the exam kind (jenis), which simpanIsian strips off to
     * get the bare question id.
     */
    private String id;
    private String nomor;
    private String mapel;
    private String soal;
    private String gambar;
    private String suara;
    private String tipe;
    private String jawaban_siswa;
    /**
     * Answer state shown in the number grid: 0 not answered, 1 answered, 2 marked doubtful, as
     * written by ExamActivity.simpanStatus.
     */
    private int status;
    /**
     * Defaults to 1, which keeps ExamActivity on the single-choice path. Only a value above 1
     * enables multi-select, with that value as the limit.
     */
    private int jml_opsi_pilih = 1;

    public DataSoal() {

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNomor() {
        return nomor;
    }

    public void setNomor(String nomor) {
        this.nomor = nomor;
    }

    public String getMapel() {
        return mapel;
    }

    public void setMapel(String mapel) {
        this.mapel = mapel;
    }

    public String getSoal() {
        return soal;
    }

    public void setSoal(String soal) {
        this.soal = soal;
    }

    public String getGambar() {
        return gambar;
    }

    public void setGambar(String gambar) {
        this.gambar = gambar;
    }

    public String getSuara() {
        return suara;
    }

    public void setSuara(String suara) {
        this.suara = suara;
    }

    public String getTipe() {
        return tipe;
    }

    public void setTipe(String tipe) {
        this.tipe = tipe;
    }

    public String getJawaban_siswa() {
        return jawaban_siswa;
    }

    public void setJawaban_siswa(String jawaban_siswa) {
        this.jawaban_siswa = jawaban_siswa;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getJml_opsi_pilih() {
        return jml_opsi_pilih;
    }

    public void setJml_opsi_pilih(int jml_opsi_pilih) {
        this.jml_opsi_pilih = jml_opsi_pilih;
    }
}
