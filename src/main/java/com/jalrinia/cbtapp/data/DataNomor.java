/*
 * Holds one entry of the numbered grid; AdapterSoalNomor reads aktif (0 or 1) and status (0 to 2)
 * as colour codes, while nomor and idsoal are only stored and returned.
 */
package com.jalrinia.cbtapp.data;

public class DataNomor {

    private int nomor;
    /**
     * Package-private, unlike the other fields, so classes in this package can set it without the
     * setter.
     */
    String idsoal;
    private int status;
    private int aktif;

    public DataNomor() {

    }

    public DataNomor(int nomor, String idsoal, int status, int aktif) {
        this.nomor = nomor;
        this.idsoal = idsoal;
        this.status = status;
        this.aktif = aktif;
    }

    public int getNomor() {
        return nomor;
    }

    public void setNomor(int nomor) {
        this.nomor = nomor;
    }

    public String getIdsoal() {
        return idsoal;
    }

    public void setIdsoal(String idsoal) {
        this.idsoal = idsoal;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getAktif() {
        return aktif;
    }

    public void setAktif(int aktif) {
        this.aktif = aktif;
    }
}
