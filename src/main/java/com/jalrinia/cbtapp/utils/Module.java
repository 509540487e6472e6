/*
 * Small stateless helpers for screens: checking whether a package is installed, giving the current
 * date, time or a timestamp id in fixed patterns, converting between yyyy-MM-dd and dd-MM-yyyy,
 * formatting an integer as Indonesian currency, capitalising each word of a text field, and
 * decoding a Base64 image. No method depends on another having been called, so they can be used in
 * any order.
 */
package com.jalrinia.cbtapp.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.EditText;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Module {
    String query;
    protected SQLiteDatabase db;
    protected Cursor cursor;
    /**
     * Only a NameNotFoundException from the package lookup turns into false.
     */
    public boolean appInstalledOrNot(String uri, Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return false;
    }

    public String getDate(){
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(calendar.getTime());
    }

    /**
     * Time to the second without separators, so two calls within one second return the same id.
     */
    public String createId(){
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        return sdf.format(calendar.getTime());
    }

    /**
     * Calendar.MONTH starts at zero, hence the +1 before padding, so January becomes 01.
     */
    public String getTanggal()
    {
        Calendar tgl = Calendar.getInstance();
        int year = tgl.get(Calendar.YEAR);
        int month = tgl.get(Calendar.MONTH);
        int day = tgl.get(Calendar.DAY_OF_MONTH);
        String d = day < 10 ? "0" + String.valueOf(day) : String.valueOf(day);
        String m = (month + 1) < 10 ? "0" + String.valueOf((month + 1)) : String.valueOf((month + 1));
        String y = String.valueOf(year);
        String hasil = d+"-"+m+"-"+y;
        return hasil;
    }

    /**
     * Throws NumberFormatException unless the trimmed text is an integer; the result gets a space
     * inserted after its first two characters.
     */
    public String getRupiah(String nominal){
        nominal = nominal.trim();
        NumberFormat formatRupiah = NumberFormat.getCurrencyInstance(new Locale("in", "ID"));
        String rupiah = formatRupiah.format((double)Integer.valueOf(nominal));
        return rupiah.substring(0,2)+" "+rupiah.substring(2,rupiah.length());
    }

    /**
     * Splits on runs of whitespace and upper-cases only each word's first letter, so "abc  dEF"
     * becomes "Abc DEF"; blank input returns an empty string.
     */
    public String firstletterName(EditText edtText){
        String result = "";
        if(edtText.getText().toString().trim().length() > 0){
            String[] parts = edtText.getText().toString().trim().split("\\s+");
            for(int i=0;i<parts.length;i++){
                String firstLetter = parts[i].substring(0,1).toUpperCase();
                String name = parts[i].substring(1,parts[i].length());
                if(i==0){
                    result = firstLetter + name;
                }else {
                    result = result + " " + firstLetter + name;
                }
            }
        }
        return result;
    }
    /**
     * Needs at least ten characters, reading year, month and day from positions 0-3, 5-6 and 8-9.
     */
    public String formatDate(String tngl){
        tngl = tngl.trim();
        String tahun = tngl.substring(0,4);
        String bulan = tngl.substring(5,7);
        String tanggal = tngl.substring(8,10);
        return tanggal+"-"+bulan+"-"+tahun;
    }
    /**
     * Weekday names come from the Indonesian locale; input that does not parse falls back to
     * formatDate's plain dd-MM-yyyy.
     */
    public String formatDateWithDay(String tngl) {
        try {
            tngl = tngl.trim();
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date date = inputFormat.parse(tngl);
            SimpleDateFormat outputFormat = new SimpleDateFormat("EEEE, dd-MM-yyyy", new Locale("id", "ID"));
            return outputFormat.format(date);
        } catch (Exception e) {
            return formatDate(tngl);
        }
    }
    /**
     * Inverse of formatDate: dashes are removed, then dd-MM-yyyy is read as eight digits and
     * reordered to yyyy-MM-dd.
     */
    public String sendDate(String tngl){
        tngl = tngl.replace("-","").trim();
        String hari = tngl.substring(0,2) ;
        String bulan = tngl.substring(2,4) ;
        String tahun = tngl.substring(4,8) ;
        return tahun+"-"+bulan+"-"+hari;
    }
    public String getTime() {
        return new SimpleDateFormat("HH:mm").format(new Date());
    }

    public Bitmap decodeImage(String data) {
        byte[] b = Base64.decode(data, Base64.DEFAULT);
        // BitmapFactory returns null when the bytes are not an image it can decode.
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }
}
