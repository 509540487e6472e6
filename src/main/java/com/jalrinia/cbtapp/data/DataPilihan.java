/*
 * Holds one answer option as AdapterSoalJawaban reads it: opsi is text the adapter decrypts and
 * shows as HTML, gambar is Base64 image data, and jawab flags the option as chosen. Setters do no
 * checks, so empty strings, the literal "null" and null are stored as given.
 */
package com.jalrinia.cbtapp.data;

public class DataPilihan {

    private String idopsi;
    private String idsoal;
    private String idmapel;
    /**
     * Kept in stored form; the adapter decrypts it on every full bind.
     */
    private String opsi;
    /**
     * An empty string or "null" means no image, and the adapter then hides the image area.
     */
    private String gambar;
    private String suara;
    /**
     * The adapter treats 1 as chosen and every other value, including 0, as not chosen.
     */
    private int jawab;
    private String config;
    /**
     * The adapter lower-cases this on each full bind, so it must be non-null by then.
     */
    private String mapel;

    public DataPilihan() {

    }

    public DataPilihan(String idopsi, String idsoal, String idmapel, String opsi, String gambar, String suara, int jawab, String config, String mapel) {
        this.idopsi = idopsi;
        this.idsoal = idsoal;
        this.idmapel = idmapel;
        this.opsi = opsi;
        this.gambar = gambar;
        this.suara = suara;
        this.jawab = jawab;
        this.config = config;
        this.mapel = mapel;
    }

    public String getIdopsi() {
        return idopsi;
    }

    public void setIdopsi(String idopsi) {
        this.idopsi = idopsi;
    }

    public String getIdsoal() {
        return idsoal;
    }

    public void setIdsoal(String idsoal) {
        this.idsoal = idsoal;
    }

    public String getIdmapel() {
        return idmapel;
    }

    public void setIdmapel(String idmapel) {
        this.idmapel = idmapel;
    }

    public String getOpsi() {
        return opsi;
    }

    public void setOpsi(String opsi) {
        this.opsi = opsi;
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

    public int getJawab() {
        return jawab;
    }

    public void setJawab(int jawab) {
        this.jawab = jawab;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public String getMapel() {
        return mapel;
    }

    public void setMapel(String mapel) {
        this.mapel = mapel;
    }
}
