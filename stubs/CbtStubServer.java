// Stand-in for the school's CBT server (a test stub), NOT the real server.
// Answers the calls the app makes, computed from stubs/data-cbt.txt and the request; all state in memory.
// Listens on 127.0.0.1:80 (http) and 127.0.0.1:443 (https, key store stubs/cbt-stub.p12) for any Host.
// Start: bash stubs/run.sh

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CbtStubServer implements HttpHandler {

    // the same secret as the app's utils/HmacUtil
    static final String RAHASIA_HMAC = "cbt-jalrinia-hmac-2024";
    static final char[] SANDI_P12 = "cbtstub".toCharArray();

    record Jawaban(int kode, Object isi) {
    }

    final DataCbt data;
    final SecureRandom acak = new SecureRandom();

    CbtStubServer(DataCbt data) {
        this.data = data;
    }

    public static void main(String[] args) throws Exception {
        Path file = Path.of(args.length > 0 ? args[0] : "stubs/data-cbt.txt");
        CbtStubServer stub = new CbtStubServer(DataCbt.baca(file));

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(file.resolveSibling("cbt-stub.p12"))));
        for (HttpServer s : new HttpServer[]{http, https}) {
            s.createContext("/", stub);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
        System.out.println("stub server ready (http://127.0.0.1:80, https://127.0.0.1:443)");
    }

    static SSLContext sslContext(Path p12) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(p12)) {
            ks.load(in, SANDI_P12);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, SANDI_P12);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Jawaban j;
        try {
            synchronized (data) {
                j = layani(ex);
            }
        } catch (Exception e) {
            e.printStackTrace();
            j = new Jawaban(500, obj("status", "false", "message", "Kesalahan server: " + e));
        }
        byte[] isi = json(j.isi()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(j.kode(), isi.length);
        ex.getResponseBody().write(isi);
        ex.close();
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + j.kode());
    }

    Jawaban layani(HttpExchange ex) throws IOException {
        String metode = ex.getRequestMethod();
        URI uri = ex.getRequestURI();
        String path = uri.getRawPath();
        Map<String, String> query = form(uri.getRawQuery());
        Map<String, String> form = metode.equals("POST")
                ? form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                : new HashMap<>();

        // paths with an id at the end: /user/sinkron/{id}, /user/sinkron_remed/{id}, /user/siswa_ujian/{id}
        String id = null;
        for (String awalan : new String[]{"/user/sinkron/", "/user/sinkron_remed/", "/user/siswa_ujian/"}) {
            String sisa = path.startsWith(awalan) ? path.substring(awalan.length()) : "";
            if (!sisa.isEmpty() && !sisa.contains("/")) {
                id = URLDecoder.decode(sisa, StandardCharsets.UTF_8);
                path = awalan + "{id}";
            }
        }
        String rute = metode + " " + path;

        switch (rute) {
            case "POST /api/v1/login/peserta-didik":
                return login(form);
            case "POST /admin/setting": // the admin panel's part: change a [config] row, e.g. is_maintenance
                return ok(ubahSetting(form));
            case "GET /api/v1/ujian/jadwal-ujian":
            case "GET /api/v1/ujian/sinkron-soal2":
                if (!tandaTanganSah(ex)) {
                    return new Jawaban(403, obj("status", "false", "message", "Signature tidak valid"));
                }
                break;
            case "GET /user/remed_schedule":
            case "GET /user/sinkron_remed/{id}":
            case "GET /user/schedule":
            case "GET /user/sinkron/{id}":
            case "GET /user/cek":
            case "POST /api/v1/cek-token":
            case "POST /api/v1/upload-jawaban":
            case "POST /public/api/v1/user/get_score":
            case "POST /user/kirim_pesan":
            case "GET /user/siswa_ujian/{id}":
                break;
            default:
                return new Jawaban(404, obj("status", "false", "message", "Alamat tidak ditemukan"));
        }

        DataCbt.Pengguna p = pemilikToken(ex);
        if (p == null) {
            if (rute.equals("GET /api/v1/ujian/jadwal-ujian")) {
                return ok(obj("isLoggin", "false"));
            }
            return new Jawaban(401, obj("status", "false", "message", "Token tidak valid, silahkan login kembali"));
        }

        switch (rute) {
            case "GET /api/v1/ujian/jadwal-ujian":
                return ok(denganVersi(jadwal(p)));
            case "GET /user/schedule":
                return ok(obj("jadwal", jadwal(p)));
            case "GET /user/remed_schedule":
                return ok(denganVersi(jadwalRemed(p)));
            case "GET /api/v1/ujian/sinkron-soal2":
                return ok(sinkron(query.get("id")));
            case "GET /user/sinkron/{id}":
            case "GET /user/sinkron_remed/{id}":
                return ok(sinkron(id));
            case "GET /user/cek":
                return ok(config());
            case "POST /api/v1/cek-token":
                return ok(cekToken(form));
            case "POST /api/v1/upload-jawaban":
                return ok(unggahJawaban(form));
            case "POST /public/api/v1/user/get_score":
                return ok(nilai(form));
            case "POST /user/kirim_pesan":
                return ok(kirimPesan(form));
            default: // GET /user/siswa_ujian/{id}
                return siswaUjian(id, query, p);
        }
    }

    // ---------------------------------------------------------------- login and token

    Jawaban login(Map<String, String> form) {
        DataCbt.Pengguna p = data.pengguna.get(form.getOrDefault("username", "").trim());
        if (p == null || !p.password.equals(form.get("password"))) {
            return ok(obj("status", false, "message", "Username atau password salah"));
        }
        byte[] b = new byte[20];
        acak.nextBytes(b);
        String token = hex(b);
        data.sesi.put(token, p);
        return ok(obj("status", true, "message", "Login berhasil", "token", token, "nis", p.nis,
                "nama", p.nama, "rombel", p.rombel, "akun", p.guru ? "guru" : "siswa"));
    }

    DataCbt.Pengguna pemilikToken(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) return null;
        return data.sesi.get(auth.substring(7).trim());
    }

    boolean tandaTanganSah(HttpExchange ex) {
        Headers h = ex.getRequestHeaders();
        String waktu = h.getFirst("X-Timestamp");
        String nonce = h.getFirst("X-Nonce");
        String tanda = h.getFirst("X-Signature");
        if (waktu == null || nonce == null || tanda == null) return false;
        try {
            if (Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(waktu.trim())) > 300) return false;
        } catch (NumberFormatException e) {
            return false;
        }
        URI uri = ex.getRequestURI();
        String path = uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
        return hmacHex(waktu + "\n" + nonce + "\n" + path).equalsIgnoreCase(tanda.trim());
    }

    // ---------------------------------------------------------------- schedules

    Map<String, Object> denganVersi(List<Object> jadwal) {
        return obj("latest_version_cbtzie", Integer.parseInt(data.setting("latest_version_cbtzie")),
                "is_maintenance", Integer.parseInt(data.setting("is_maintenance")),
                "maintenance_message", data.setting("maintenance_message"),
                "jadwal", jadwal);
    }

    List<Object> jadwal(DataCbt.Pengguna p) {
        List<Object> hasil = new ArrayList<>();
        for (DataCbt.Ujian u : data.ujian.values()) {
            if (u.rombel.equals(p.rombel)) hasil.add(barisJadwal(u, p));
        }
        return hasil;
    }

    // students: the R copies of exams whose U score is below the KKM; teachers: all R copies of their class
    List<Object> jadwalRemed(DataCbt.Pengguna p) {
        List<Object> hasil = new ArrayList<>();
        for (DataCbt.Ujian u : data.ujian.values()) {
            if (!u.rombel.equals(p.rombel)) continue;
            DataCbt.Unggahan uu = data.unggahanDari(p.nis, u.id, "U");
            if (!p.guru && (uu == null || uu.skor >= data.kkm())) continue;
            DataCbt.Unggahan ur = data.unggahanDari(p.nis, u.id, "R");
            Map<String, Object> baris = barisJadwal(u, p);
            baris.put("status_ujian", ur == null ? "BELUM UJIAN" : "SELESAI");
            baris.put("nilai_remed", ur == null ? 0 : ur.skor);
            baris.put("skor_pg", ur == null ? 0 : ur.benar);
            hasil.add(baris);
        }
        return hasil;
    }

    Map<String, Object> barisJadwal(DataCbt.Ujian u, DataCbt.Pengguna p) {
        DataCbt.Unggahan uu = data.unggahanDari(p.nis, u.id, "U");
        DataCbt.Unggahan ur = data.unggahanDari(p.nis, u.id, "R");
        String status = uu == null ? "BELUM UJIAN" : uu.skor >= data.kkm() ? "SELESAI" : "REMEDIAL";
        int pg = u.jumlahPg();
        return obj("id", u.id, "nama_ujian", u.namaUjian, "semester", u.semester, "nama_paket_soal", u.mapel,
                "tgl_ujian", u.tanggal, "waktu_mulai", u.mulai, "waktu_akhir", u.akhir,
                "alokasi_waktu", u.alokasi, "jml_soal", u.soal.size(), "status_ujian", status,
                "jml_pg", pg, "jml_essay", u.soal.size() - pg, "is_score_displayed", u.tampilNilai,
                "nilai_ujian", uu == null ? 0 : uu.skor, "nilai_remed1", ur == null ? 0 : ur.skor,
                "nilai_remed2", 0, "aktif_sinkron", u.aktifSinkron);
    }

    // ---------------------------------------------------------------- questions and config

    Map<String, Object> sinkron(String idUjian) {
        DataCbt.Ujian u = idUjian == null ? null : data.ujian.get(idUjian);
        if (u == null) return obj("status", "false", "message", "Ujian tidak ditemukan");
        if (u.aktifSinkron == 0) return obj("status", "false", "message", "Sinkronisasi soal belum dibuka");
        List<Object> daftar = new ArrayList<>();
        for (DataCbt.Soal s : u.soal) {
            Map<String, Object> baris = obj("id_soal", s.id, "jenis_soal", s.jenis, "soal", s.teks, "teks_gambar", "");
            List<Object> opsi = new ArrayList<>();
            if (s.jenis.equals("1")) {
                baris.put("jml_opsi_pilih", s.jmlOpsiPilih);
                for (String[] o : s.opsi) opsi.add(obj("id_opsi", o[0], "teks_opsi", o[1], "teks_gambar", ""));
            }
            baris.put("opsi", opsi);
            daftar.add(baris);
        }
        return obj("status", "true", "message", "Sinkronisasi soal berhasil", "soal", daftar);
    }

    Map<String, Object> config() {
        List<Object> daftar = new ArrayList<>();
        for (String[] c : data.config) daftar.add(obj("id", c[0], "config_name", c[1], "config_setting", c[2]));
        return obj("config", daftar);
    }

    // ---------------------------------------------------------------- token, upload, score

    Map<String, Object> cekToken(Map<String, String> form) {
        DataCbt.Ujian u = data.ujian.get(form.getOrDefault("id_ujian", ""));
        String jenis = form.getOrDefault("jenis", "");
        if (u == null || !(jenis.equals("U") || jenis.equals("R"))) return obj("status", "Ujian tidak ditemukan");
        if (data.unggahanDari(form.getOrDefault("nis", ""), u.id, jenis) != null) {
            return obj("status", "Ujian sudah selesai");
        }
        String token = jenis.equals("U") ? u.tokenU : u.tokenR;
        return obj("status", token.equalsIgnoreCase(form.getOrDefault("token", "").trim()) ? "true" : "Token salah");
    }

    Map<String, Object> unggahJawaban(Map<String, String> form) {
        String nis = form.getOrDefault("nis", "");
        String jenis = form.getOrDefault("jenis", "");
        DataCbt.Ujian u = data.ujian.get(form.getOrDefault("id_ujian", ""));
        if (u == null || !(jenis.equals("U") || jenis.equals("R"))) {
            return obj("success", "false", "message", "Ujian tidak ditemukan");
        }
        String kunci = nis + "|" + u.id + "|" + jenis;
        if (data.unggahan.containsKey(kunci)) return obj("success", "false", "message", "Data ujian sudah ada!");

        DataCbt.Unggahan g = new DataCbt.Unggahan();
        g.jawabanPg = form.getOrDefault("jawaban_pg", "");
        g.jawabanEssay = form.getOrDefault("jawaban_essay", "");
        g.durasi = form.getOrDefault("durasi_pengerjaan", "");
        g.benar = hitungBenar(u, g.jawabanPg);
        int total = u.jumlahPg();
        g.skor = total == 0 ? 0 : (int) Math.round(100.0 * g.benar / total);
        data.unggahan.put(kunci, g);
        System.out.println("[unggah] nis=" + nis + " ujian=" + u.id + " jenis=" + jenis + " benar=" + g.benar
                + "/" + total + " skor=" + g.skor + " pg=" + g.jawabanPg + " essay=" + g.jawabanEssay);
        return obj("success", "true", "message", "Jawaban tersimpan");
    }

    // jawaban_pg: "<id_soal>-[<id_opsi>,..]" (jenis 1) or "<id_soal>-<isian>" (jenis 3), joined by ", "
    int hitungBenar(DataCbt.Ujian u, String jawabanPg) {
        Map<String, String> jawab = new HashMap<>();
        for (String entri : jawabanPg.split(", ")) {
            int i = entri.indexOf('-');
            if (i > 0) jawab.put(entri.substring(0, i).trim(), entri.substring(i + 1).trim());
        }
        int benar = 0;
        for (DataCbt.Soal s : u.soal) {
            String j = jawab.get(s.id);
            if (j == null) continue;
            if (s.jenis.equals("1")) {
                if (himpunan(j.replace("[", "").replace("]", "")).equals(himpunan(s.kunci))) benar++;
            } else if (s.jenis.equals("3")) {
                if (j.equalsIgnoreCase(s.kunci.trim())) benar++;
            }
        }
        return benar;
    }

    static Set<String> himpunan(String daftar) {
        Set<String> h = new HashSet<>();
        for (String s : daftar.split(",")) {
            if (!s.trim().isEmpty()) h.add(s.trim());
        }
        return h;
    }

    Map<String, Object> nilai(Map<String, String> form) {
        DataCbt.Unggahan g = data.unggahanDari(form.getOrDefault("nis", ""),
                form.getOrDefault("id_ujian", ""), form.getOrDefault("jenis", ""));
        if (g == null) return obj("skor", "0", "message", "Belum ada nilai");
        return obj("skor", String.valueOf(g.skor), "message", g.skor >= data.kkm()
                ? "Selamat, anda lulus" : "Nilai di bawah KKM, silahkan ikuti remedial");
    }

    Map<String, Object> ubahSetting(Map<String, String> form) {
        for (String[] c : data.config) {
            if (c[1].equals(form.get("config_name"))) {
                c[2] = form.getOrDefault("config_setting", "");
                return obj("status", "true", "message", "Setting disimpan");
            }
        }
        return obj("status", "false", "message", "Setting tidak ditemukan");
    }

    // ---------------------------------------------------------------- reports, teacher's list of students

    Map<String, Object> kirimPesan(Map<String, String> form) {
        DataCbt.Laporan l = new DataCbt.Laporan();
        l.nis = form.getOrDefault("nis", "");
        l.nama = form.getOrDefault("nama", "");
        l.kelas = form.getOrDefault("kelas", "");
        l.mapel = form.getOrDefault("mapel", "").trim();
        l.pesan = form.getOrDefault("pesan", "").trim();
        if (l.mapel.isEmpty() || l.pesan.isEmpty()) {
            return obj("status", "false", "message", "Judul dan pesan wajib diisi");
        }
        data.laporan.add(l);
        System.out.println("[laporan] nis=" + l.nis + " nama=" + l.nama + " kelas=" + l.kelas
                + " judul=" + l.mapel + " pesan=" + l.pesan);
        return obj("status", "true", "message", "Laporan tersimpan");
    }

    Jawaban siswaUjian(String idUjian, Map<String, String> query, DataCbt.Pengguna p) {
        if (!p.guru) return new Jawaban(401, obj("status", "false", "message", "Hanya untuk akun guru"));
        DataCbt.Ujian u = data.ujian.get(idUjian);
        if (u == null) return new Jawaban(404, obj("status", "false", "message", "Ujian tidak ditemukan"));
        String rombel = query.getOrDefault("rombel", p.rombel);
        List<Object> daftar = new ArrayList<>();
        for (DataCbt.Pengguna s : data.pengguna.values()) {
            if (s.guru || !s.rombel.equals(rombel)) continue;
            DataCbt.Unggahan g = data.unggahanDari(s.nis, u.id, "U");
            daftar.add(obj("id", u.id, "nama_ujian", u.namaUjian + " " + u.semester, "nama_paket_soal", u.mapel,
                    "nis", s.nis, "nama", s.nama, "status", g == null ? "Belum Ujian" : "Selesai",
                    "nilai", g == null ? "-" : String.valueOf(g.skor), "foto", ""));
        }
        return ok(obj("siswa", daftar));
    }

    // ---------------------------------------------------------------- small helpers

    static Jawaban ok(Object isi) {
        return new Jawaban(200, isi);
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pasangan : s.split("&")) {
            int i = pasangan.indexOf('=');
            String k = i < 0 ? pasangan : pasangan.substring(0, i);
            String v = i < 0 ? "" : pasangan.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        tulisJson(sb, o);
        return sb.toString();
    }

    static void tulisJson(StringBuilder sb, Object o) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else if (o instanceof Map<?, ?> m) {
            sb.append('{');
            String koma = "";
            for (Map.Entry<?, ?> e : m.entrySet()) {
                sb.append(koma);
                tulisJson(sb, String.valueOf(e.getKey()));
                sb.append(':');
                tulisJson(sb, e.getValue());
                koma = ",";
            }
            sb.append('}');
        } else if (o instanceof List<?> l) {
            sb.append('[');
            for (int i = 0; i < l.size(); i++) {
                if (i > 0) sb.append(',');
                tulisJson(sb, l.get(i));
            }
            sb.append(']');
        } else {
            sb.append('"');
            for (char c : o.toString().toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }

    static String hmacHex(String isi) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(RAHASIA_HMAC.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(isi.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
