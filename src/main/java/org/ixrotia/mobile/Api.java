/*
 * Talks to the device-management service. Each action is a JSON call to /api/<action>: a null
 * body is a read (GET), any other body is sent with POST. The session cookie lives in CookieManager
 * at ORIGIN; the network address is the "ixrotia.service" setting, ORIGIN when unset. A reply of
 * 400 or more throws Failure with the service's error text.
 */
package org.ixrotia.mobile;

import android.content.Context;
import android.webkit.CookieManager;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class Api {
    static final String ORIGIN = "https://device-home.example";
    static final ExecutorService IO = Executors.newFixedThreadPool(4);
    /** Bumped on every sign-out, so work started under an earlier session can tell. */
    static volatile long privateEpoch;

    static final class Failure extends Exception {
        final int status;
        Failure(int status, String message) { super(message); this.status = status; }
    }

    static String base() { return System.getProperty("ixrotia.service", ORIGIN); }

    static HttpURLConnection connection(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(base() + path).openConnection();
        connection.setConnectTimeout(15000); connection.setReadTimeout(30000);
        String cookie = CookieManager.getInstance().getCookie(ORIGIN);
        if (cookie != null && !cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
        connection.setRequestProperty("Origin", ORIGIN);
        return connection;
    }

    static JSONObject call(String action, JSONObject body, String deviceId) throws Exception {
        String path = "/api/" + action;
        if (deviceId != null && !deviceId.isEmpty()) path += "?deviceId=" + URLEncoder.encode(deviceId, "UTF-8");
        HttpURLConnection connection = connection(path);
        try {
            if (body != null) {
                connection.setRequestMethod("POST"); connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            }
            int status = connection.getResponseCode();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) continue;
                for (String cookie : header.getValue()) CookieManager.getInstance().setCookie(ORIGIN, cookie);
                CookieManager.getInstance().flush();
            }
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = stream == null ? "" : new String(read(stream, 8 << 20), StandardCharsets.UTF_8);
            JSONObject answer = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            if (status >= 400) throw new Failure(status, answer.optString("error"));
            return answer;
        } finally { connection.disconnect(); }
    }

    static JSONObject json(String key, Object value) throws Exception { return new JSONObject().put(key, value); }

    /** Reads the whole stream and closes it; more than limit bytes is an error. */
    static byte[] read(InputStream input, int limit) throws IOException {
        try (InputStream in = input) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                if (out.size() + n > limit) throw new IOException("Reply too large");
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    static String error(Context c, Exception error) {
        if (error instanceof Failure) {
            Failure failure = (Failure) error;
            if (failure.getMessage() != null && !failure.getMessage().isEmpty()) return failure.getMessage();
            if (failure.status == 401) return Ui.tr(c, "سجّل الدخول مرة أخرى", "Sign in again", "Entre novamente");
            if (failure.status == 403) return Ui.tr(c, "غير مسموح", "Not allowed", "Não permitido");
            return Ui.tr(c, "تعذر تنفيذ الطلب", "The request failed", "A solicitação falhou") + " (" + failure.status + ")";
        }
        if (error instanceof IOException) return Ui.tr(c, "تعذر الاتصال بالخدمة", "Could not reach the service", "Não foi possível acessar o serviço");
        return Ui.tr(c, "حدث خطأ", "Something went wrong", "Algo deu errado");
    }

    static boolean readable(String action) { return PerformancePolicy.readOnly(action); }

    /** Only the service's media origin may feed the player. */
    static boolean own(String uri) { return uri != null && uri.startsWith("https://media.example/"); }

    /** Forgets everything private to the signed-in account. */
    static void clearPrivate() {
        privateEpoch++;
        PlaybackMemory.clear(); MediaSeen.clear(); EditDrafts.clearPrivate(); VisibleImages.clear();
    }
}
