/*
 * Keeps a student's exams, questions, answer options and app settings in a local SQLite database
 * through SQLiteOpenHelper. Every query method gets the database from getReadableDatabase or
 * getWritableDatabase and runs one statement, so no handle is kept in a field and no transaction
 * spans calls. The tables are linked by text keys rather than foreign keys. Questions point to an
 * exam through the prefixed mapel column, options point to a question through the soal column, and
 * the chosen answer is the jawaban column of tb_opsi. Reads return empty lists, 0 or an empty
 * string until the matching add calls have stored rows.
 */
package com.jalrinia.cbtapp.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalrinia.cbtapp.data.DataPilihan;
import com.jalrinia.cbtapp.data.DataSoal;

import java.util.ArrayList;
import java.util.List;

// Database ujian di perangkat. Kolom id, mapel dan soal disimpan dengan awalan jenis ("U" atau "R")
// agar salinan ujian dan remedial dari satu ujian bisa berdampingan; metode yang menerima jenis
// menerima id tanpa awalan, yang lain menerima id berawalan jenis.
public class DBAdapter extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "cbt.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, and that
     * call drops every table whatever oldVersion is, wiping all stored exams and answers.
     */
    private static final int DATABASE_VERSION = 1;

    public DBAdapter(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite key (id, siswa) lets one prefixed exam id exist once per student; status
        // starts at 0 because addUjian never sets it.
        db.execSQL("CREATE TABLE tb_ujian (id TEXT, mapel TEXT, waktu INTEGER, mulai TEXT, akhir TEXT, siswa TEXT, jenis TEXT, status INTEGER DEFAULT 0, PRIMARY KEY (id, siswa))");
        // status is TEXT here: updateStatusSoal writes it with String.valueOf and getSoalUjian
        // turns it back into a number with Integer.parseInt.
        db.execSQL("CREATE TABLE tb_soal (id TEXT, nomor INTEGER, mapel TEXT, soal TEXT, gambar TEXT, suara TEXT, tipe TEXT, status TEXT, siswa TEXT, jenis TEXT, jml_opsi_pilih INTEGER, PRIMARY KEY (id, siswa))");
        // soal holds the prefixed id of the owning question, or the literal "essay"; jawaban is
        // text, and only "1" is read back as chosen.
        db.execSQL("CREATE TABLE tb_opsi (id TEXT, nomor INTEGER, mapel TEXT, soal TEXT, opsi TEXT, gambar TEXT, suara TEXT, jawaban TEXT, siswa TEXT, jenis TEXT, PRIMARY KEY (id, siswa))");
        // The table is keyed by id, yet getConfig looks rows up by config_name, so two ids with
        // the same name both stay stored.
        db.execSQL("CREATE TABLE tb_config (id TEXT PRIMARY KEY, config_name TEXT, config_setting TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS tb_ujian");
        db.execSQL("DROP TABLE IF EXISTS tb_soal");
        db.execSQL("DROP TABLE IF EXISTS tb_opsi");
        db.execSQL("DROP TABLE IF EXISTS tb_config");
        onCreate(db);
    }

    // ujian yang sudah dimulai tetap disimpan beserta sisa waktunya
    public void addUjian(String id, String mapel, int waktu, String mulai, String akhir, String siswa, String jenis) {
        ContentValues values = new ContentValues();
        // With jenis "R" and id "101" the stored key is "R101", the form that getsisawaktu,
        // updateSisaWaktu and updateStatusUjian expect; mapel below is stored as given, unlike in
        // addSoal and addOpsi.
        values.put("id", jenis + id);
        values.put("mapel", mapel);
        values.put("waktu", waktu);
        values.put("mulai", mulai);
        values.put("akhir", akhir);
        values.put("siswa", siswa);
        values.put("jenis", jenis);
        // CONFLICT_IGNORE leaves an existing (id, siswa) row untouched, so calling this again does
        // not reset waktu or status.
        getWritableDatabase().insertWithOnConflict("tb_ujian", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public int getsisawaktu(String id, String siswa) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT waktu FROM tb_ujian WHERE id = ? AND siswa = ?", new String[]{id, siswa});
        // A missing row yields 0, the same value as a stored waktu of 0.
        int waktu = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return waktu;
    }

    public void updateSisaWaktu(String id, int waktu, String siswa) {
        ContentValues values = new ContentValues();
        values.put("waktu", waktu);
        getWritableDatabase().update("tb_ujian", values, "id = ? AND siswa = ?", new String[]{id, siswa});
    }

    public void updateStatusUjian(String id, int status, String siswa) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        getWritableDatabase().update("tb_ujian", values, "id = ? AND siswa = ?", new String[]{id, siswa});
    }

    public void addSoal(String id, int nomor, String mapel, String soal, String gambar, String suara, String tipe, String status, String siswa, String jenis, int jml_opsi_pilih) {
        ContentValues values = new ContentValues();
        values.put("id", jenis + id);
        values.put("nomor", nomor);
        // mapel gets the same prefix as id, so getSoalUjian, jumlahSoal and jumlahSoalPg must be
        // given the prefixed value, e.g. "U" + "M1" = "UM1".
        values.put("mapel", jenis + mapel);
        values.put("soal", soal);
        values.put("gambar", gambar);
        values.put("suara", suara);
        values.put("tipe", tipe);
        values.put("status", status);
        values.put("siswa", siswa);
        values.put("jenis", jenis);
        values.put("jml_opsi_pilih", jml_opsi_pilih);
        // CONFLICT_REPLACE overwrites the whole row on a repeated (id, siswa), status included,
        // unlike addUjian, which keeps the old row.
        getWritableDatabase().insertWithOnConflict("tb_soal", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // soal "essay" menandai baris jawaban essay, selain itu soal adalah id soal pilihan
    public void addOpsi(String id, int nomor, String mapel, String soal, String opsi, String gambar, String suara, String jawaban, String siswa, String jenis) {
        ContentValues values = new ContentValues();
        values.put("id", jenis + id);
        values.put("nomor", nomor);
        values.put("mapel", jenis + mapel);
        // Prefixing soal makes it equal the key addSoal stored for that question: jenis "R" and
        // soal "55" give "R55" in both tables.
        values.put("soal", soal.equals("essay") ? soal : jenis + soal);
        values.put("opsi", opsi);
        values.put("gambar", gambar);
        values.put("suara", suara);
        values.put("jawaban", jawaban);
        values.put("siswa", siswa);
        values.put("jenis", jenis);
        // Replacing a row also replaces jawaban with the value passed, so adding the same option
        // again drops any answer already recorded on it.
        getWritableDatabase().insertWithOnConflict("tb_opsi", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // soal satu ujian menurut urutan tersimpan (nomor)
    public List<DataSoal> getSoalUjian(String mapel, String siswa) {
        List<DataSoal> list = new ArrayList<>();
        // Rows come back sorted by nomor; mapel must carry the jenis prefix that addSoal added.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT id, nomor, mapel, soal, gambar, suara, tipe, status, jml_opsi_pilih FROM tb_soal WHERE mapel = ? AND siswa = ? ORDER BY nomor", new String[]{mapel, siswa});
        while (cursor.moveToNext()) {
            DataSoal soal = new DataSoal();
            soal.setId(cursor.getString(0));
            soal.setNomor(cursor.getString(1));
            soal.setMapel(cursor.getString(2));
            soal.setSoal(cursor.getString(3));
            soal.setGambar(cursor.getString(4));
            soal.setSuara(cursor.getString(5));
            soal.setTipe(cursor.getString(6));
            // parseInt throws NumberFormatException if status is null or not a number.
            soal.setStatus(Integer.parseInt(cursor.getString(7)));
            soal.setJml_opsi_pilih(cursor.getInt(8));
            list.add(soal);
        }
        cursor.close();
        return list;
    }

    // opsi satu soal; nama mapel tersimpan di kolom suara
    public List<DataPilihan> getOpsiSoal(String soal, String siswa, String config) {
        List<DataPilihan> list = new ArrayList<>();
        // soal must be the prefixed question id (or "essay"), matching what addOpsi stored;
        // options keep their nomor order.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT id, soal, mapel, opsi, gambar, suara, jawaban FROM tb_opsi WHERE soal = ? AND siswa = ? ORDER BY nomor", new String[]{soal, siswa});
        while (cursor.moveToNext()) {
            // A jawaban of "1" becomes 1 and any other string becomes 0, so the "0" written by
            // resetJawaban reads as not chosen.
            list.add(new DataPilihan(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                    cursor.getString(4), cursor.getString(5), cursor.getString(6).equals("1") ? 1 : 0, config, cursor.getString(5)));
        }
        cursor.close();
        return list;
    }

    public String getJawaban(String id, String siswa) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT jawaban FROM tb_opsi WHERE id = ? AND siswa = ?", new String[]{id, siswa});
        String jawaban = cursor.moveToFirst() ? cursor.getString(0) : "";
        cursor.close();
        return jawaban;
    }

    public void updateJawaban(String id, String jawaban, String siswa) {
        ContentValues values = new ContentValues();
        values.put("jawaban", jawaban);
        getWritableDatabase().update("tb_opsi", values, "id = ? AND siswa = ?", new String[]{id, siswa});
    }

    /**
     * Writes "0" to every option of one question for one student; since getOpsiSoal counts only
     * "1" as chosen, all of them then read as not chosen.
     */
    public void resetJawaban(String soal, String siswa) {
        ContentValues values = new ContentValues();
        values.put("jawaban", "0");
        getWritableDatabase().update("tb_opsi", values, "soal = ? AND siswa = ?", new String[]{soal, siswa});
    }

    public void deleteOpsiSoal(String soal, String siswa) {
        // Removes that question's options for one student only; the question row in tb_soal stays.
        getWritableDatabase().delete("tb_opsi", "soal = ? AND siswa = ?", new String[]{soal, siswa});
    }

    public void updateStatusSoal(String id, int status, String siswa) {
        ContentValues values = new ContentValues();
        // The status is stored as text to fit the TEXT column; e.g. 2 is written as "2" and read
        // back as 2 by getSoalUjian.
        values.put("status", String.valueOf(status));
        getWritableDatabase().update("tb_soal", values, "id = ? AND siswa = ?", new String[]{id, siswa});
    }

    public int jumlahSoal(String mapel, String siswa) {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "tb_soal", "mapel = ? AND siswa = ?", new String[]{mapel, siswa});
    }

    public int jumlahSoalPg(String mapel, String siswa) {
        // Same count as jumlahSoal, limited to rows whose tipe is the text '1' or '3'.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "tb_soal", "mapel = ? AND siswa = ? AND tipe IN ('1', '3')", new String[]{mapel, siswa});
    }

    public void deleteSemuaSoal(String jenis, String mapel) {
        // Unlike the count methods, this one adds the prefix itself and removes the questions of
        // every student, not just one.
        getWritableDatabase().delete("tb_soal", "mapel = ?", new String[]{jenis + mapel});
    }

    public void deleteSemuaOpsi(String jenis, String mapel) {
        getWritableDatabase().delete("tb_opsi", "mapel = ?", new String[]{jenis + mapel});
    }

    public void deleteSoalMapel(String mapel, String siswa, String jenis) {
        getWritableDatabase().delete("tb_soal", "mapel = ? AND siswa = ?", new String[]{jenis + mapel, siswa});
    }

    public void deleteOpsiMapel(String mapel, String siswa, String jenis) {
        getWritableDatabase().delete("tb_opsi", "mapel = ? AND siswa = ?", new String[]{jenis + mapel, siswa});
    }

    public void addConfig(String id, String config_name, String config_setting) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("config_name", config_name);
        values.put("config_setting", config_setting);
        // Replaces by id, so saving a setting twice under the same id keeps one row.
        getWritableDatabase().insertWithOnConflict("tb_config", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public String getConfig(String config_name) {
        // When several rows share config_name, the first one SQLite returns is used; when there
        // are none, the result is an empty string.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT config_setting FROM tb_config WHERE config_name = ?", new String[]{config_name});
        String setting = cursor.moveToFirst() ? cursor.getString(0) : "";
        cursor.close();
        return setting;
    }

    public int jumlahConfig() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "tb_config");
    }

    public void deleteConfigAll() {
        getWritableDatabase().delete("tb_config", null, null);
    }
}
