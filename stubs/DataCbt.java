// Stand-in for the school's CBT server (a test stub), NOT the real server.
// Holds the data read from the data file (stubs/data-cbt.txt) and the state kept in memory.

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class DataCbt {

    static class Pengguna {
        String nis, password, nama, rombel;
        boolean guru;
    }

    static class Soal {
        String id, jenis, teks, kunci;
        int jmlOpsiPilih;
        List<String[]> opsi = new ArrayList<>(); // {id_opsi, teks_opsi}
    }

    static class Ujian {
        String id, namaUjian, semester, mapel, rombel, tanggal, mulai, akhir, tokenU, tokenR;
        int alokasi, aktifSinkron, tampilNilai;
        List<Soal> soal = new ArrayList<>();

        int jumlahPg() {
            int n = 0;
            for (Soal s : soal) if (s.jenis.equals("1") || s.jenis.equals("3")) n++;
            return n;
        }
    }

    static class Unggahan {
        String jawabanPg, jawabanEssay, durasi;
        int benar, skor;
    }

    static class Laporan {
        String nis, nama, kelas, mapel, pesan;
    }

    final List<String[]> config = new ArrayList<>();
    final Map<String, Pengguna> pengguna = new LinkedHashMap<>();
    final Map<String, Ujian> ujian = new LinkedHashMap<>();
    final Map<String, Soal> soal = new HashMap<>();

    // state in memory
    final Map<String, Pengguna> sesi = new HashMap<>();       // bearer token -> pengguna
    final Map<String, Unggahan> unggahan = new HashMap<>();   // nis|id_ujian|jenis -> unggahan
    final List<Laporan> laporan = new ArrayList<>();

    static DataCbt baca(Path file) throws IOException {
        DataCbt d = new DataCbt();
        String bagian = "";
        for (String baris : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String t = baris.trim();
            if (t.isEmpty() || t.startsWith("#")) continue;
            if (t.startsWith("[") && t.endsWith("]")) {
                bagian = t.substring(1, t.length() - 1);
                continue;
            }
            String[] f = t.split("\\|", -1);
            for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
            switch (bagian) {
                case "config":
                    d.config.add(f);
                    break;
                case "siswa":
                case "guru":
                    Pengguna p = new Pengguna();
                    p.nis = f[0];
                    p.password = f[1];
                    p.nama = f[2];
                    p.rombel = f[3];
                    p.guru = bagian.equals("guru");
                    d.pengguna.put(p.nis, p);
                    break;
                case "ujian":
                    Ujian u = new Ujian();
                    u.id = f[0];
                    u.namaUjian = f[1];
                    u.semester = f[2];
                    u.mapel = f[3];
                    u.rombel = f[4];
                    u.tanggal = f[5];
                    u.mulai = f[6];
                    u.akhir = f[7];
                    u.alokasi = Integer.parseInt(f[8]);
                    u.tokenU = f[9];
                    u.tokenR = f[10];
                    u.aktifSinkron = Integer.parseInt(f[11]);
                    u.tampilNilai = Integer.parseInt(f[12]);
                    d.ujian.put(u.id, u);
                    break;
                case "soal":
                    Soal s = new Soal();
                    s.id = f[1];
                    s.jenis = f[2];
                    s.jmlOpsiPilih = Integer.parseInt(f[3]);
                    s.kunci = f[4];
                    s.teks = f[5];
                    d.ujian.get(f[0]).soal.add(s);
                    d.soal.put(s.id, s);
                    break;
                case "opsi":
                    d.soal.get(f[0]).opsi.add(new String[]{f[1], f[2]});
                    break;
                default:
                    throw new IOException("bagian tidak dikenal: " + bagian);
            }
        }
        return d;
    }

    String setting(String nama) {
        for (String[] c : config) if (c[1].equals(nama)) return c[2];
        return "";
    }

    int kkm() {
        return Integer.parseInt(setting("kkm"));
    }

    Unggahan unggahanDari(String nis, String idUjian, String jenis) {
        return unggahan.get(nis + "|" + idUjian + "|" + jenis);
    }
}
