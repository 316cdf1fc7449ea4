/*
 * Stand-in for the device-management service, for runs and tests on this machine: plain HTTP on
 * 127.0.0.1, JSON actions at /api/<action> and media paths, all answered from the state it holds
 * and what it is sent. One parent account (password given at start), devices added by the caller.
 * See README.
 */
package org.ixrotia.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class LocalService {
    private final HttpServer server;
    private final String password;
    private final Map<String, Long> sessions = new LinkedHashMap<>();
    final Map<String, JSONObject> devices = new LinkedHashMap<>();
    final Map<String, JSONObject> jobs = new LinkedHashMap<>(), inbox = new LinkedHashMap<>(), media = new LinkedHashMap<>();
    final Map<String, JSONObject> batches = new LinkedHashMap<>(), progress = new LinkedHashMap<>();
    final Map<String, byte[]> files = new LinkedHashMap<>();
    final JSONArray pushTokens = new JSONArray();
    int idleMinutes = 30; long activeAt = System.currentTimeMillis();

    public LocalService(String password) throws IOException {
        this.password = password;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String address() { return "http://127.0.0.1:" + server.getAddress().getPort(); }
    public void stop() { server.stop(0); }
    public synchronized int pushTokensCount() { return pushTokens.length(); }

    /** Adds a device with one workspace folder holding the given files (name to content). */
    public synchronized String device(String name, boolean online, Map<String, byte[]> folder) throws Exception {
        String id = UUID.randomUUID().toString(); JSONArray entries = new JSONArray();
        for (Map.Entry<String, byte[]> file : folder.entrySet()) {
            String token = UUID.randomUUID().toString(); files.put(id + "/" + token, file.getValue());
            entries.put(new JSONObject().put("token", token).put("name", file.getKey()).put("kind", "file").put("bytes", file.getValue().length).put("source", "device"));
        }
        devices.put(id, new JSONObject().put("id", id).put("name", name).put("online", online).put("commandPending", false).put("entries", entries).put("transfers", new JSONArray())
            .put("diagnostics", new JSONObject().put("permissions", new JSONObject().put("location", true))));
        return id;
    }

    /** Adds a snapshot or recording of a device taken at the given time. */
    public synchronized String media(String kind, String deviceId, long at, byte[] content) throws Exception {
        String id = UUID.randomUUID().toString();
        media.put(id, new JSONObject().put("id", id).put("kind", kind).put("deviceId", deviceId).put("deviceName", devices.get(deviceId).getString("name")).put("at", at));
        files.put("/" + kind + "/" + id, content); return id;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try { serve(exchange); } catch (org.json.JSONException error) { throw new IOException(error); }
    }

    private void serve(HttpExchange exchange) throws IOException, org.json.JSONException {
        int status = 200; JSONObject answer; byte[] raw = null;
        try {
            byte[] body = read(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath(), cookie = exchange.getRequestHeaders().getFirst("Cookie");
            boolean signedIn = cookie != null && sessions.keySet().stream().anyMatch(s -> cookie.contains("tamanina_parent=" + s));
            if (path.startsWith("/api/")) {
                String action = path.substring(5);
                JSONObject in = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
                String query = exchange.getRequestURI().getQuery();
                if (query != null && query.startsWith("deviceId=") && !in.has("deviceId")) in.put("deviceId", query.substring(9));
                if (action.equals("login")) {
                    if (!password.equals(in.optString("password"))) throw new Failure(401, "Wrong password");
                    byte[] bytes = new byte[32]; new SecureRandom().nextBytes(bytes); StringBuilder hex = new StringBuilder();
                    for (byte b : bytes) hex.append(String.format("%02x", b));
                    sessions.put(hex.toString(), System.currentTimeMillis()); activeAt = System.currentTimeMillis();
                    exchange.getResponseHeaders().add("Set-Cookie", "tamanina_parent=" + hex + "; Path=/; Secure; HttpOnly; SameSite=Strict");
                    answer = new JSONObject().put("ok", true);
                } else if (!signedIn) throw new Failure(401, "");
                else answer = action(action, in, exchange.getRequestMethod().equals("GET"));
            } else {
                if (!signedIn) throw new Failure(401, "");
                if (exchange.getRequestMethod().equals("POST") && path.endsWith("/inbox-upload")) {
                    JSONObject item = inbox.get(path.split("/")[2]); if (item == null) throw new Failure(404, "No upload");
                    long offset = Long.parseLong(exchange.getRequestHeaders().getFirst("X-File-Offset"));
                    if (offset != item.getLong("bytes")) throw new Failure(409, "Wrong offset");
                    ByteArrayOutputStream joined = new ByteArrayOutputStream(); joined.write(files.getOrDefault("inbox/" + item.getString("id"), new byte[0])); joined.write(body);
                    files.put("inbox/" + item.getString("id"), joined.toByteArray()); item.put("bytes", joined.size());
                    answer = new JSONObject().put("bytes", joined.size());
                } else if (path.endsWith("/repair")) {
                    String original = path.substring(0, path.length() - 7); if (!files.containsKey(original)) throw new Failure(404, "Not found");
                    if (exchange.getRequestMethod().equals("POST")) files.put(original + "?indexed=1", files.get(original));
                    answer = new JSONObject().put("state", files.containsKey(original + "?indexed=1") ? "ready" : "none");
                } else {
                    String key = path.startsWith("/device-files/") ? "inbox/" + path.substring(14) : path;
                    if ("indexed=1".equals(exchange.getRequestURI().getQuery())) key += "?indexed=1";
                    raw = files.get(key); if (raw == null) throw new Failure(404, "Not found"); answer = null;
                    String range = exchange.getRequestHeaders().getFirst("Range");
                    if (range != null && range.matches("bytes=\\d+-\\d*")) {
                        String[] ends = range.substring(6).split("-", -1); int from = Integer.parseInt(ends[0]);
                        int to = ends[1].isEmpty() ? raw.length - 1 : Math.min(raw.length - 1, Integer.parseInt(ends[1]));
                        if (from >= raw.length) throw new Failure(416, "Range not satisfiable");
                        exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + raw.length);
                        raw = java.util.Arrays.copyOfRange(raw, from, to + 1); status = 206;
                    }
                }
            }
        } catch (Failure failure) { status = failure.status; answer = new JSONObject().put("error", failure.getMessage()); }
        catch (Exception error) { status = 400; answer = new JSONObject().put("error", String.valueOf(error.getMessage())); }
        byte[] out = raw != null ? raw : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", raw != null ? "application/octet-stream" : "application/json");
        if (exchange.getRequestMethod().equals("HEAD")) { exchange.sendResponseHeaders(status, -1); exchange.close(); return; }
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) { stream.write(out); }
    }

    private JSONObject device(JSONObject in) throws Failure {
        JSONObject device = devices.get(in.optString("deviceId")); if (device == null) throw new Failure(404, "Unknown device"); return device;
    }

    private JSONObject action(String action, JSONObject in, boolean read) throws Exception {
        switch (action) {
            case "dashboard": {
                JSONArray list = new JSONArray();
                String[] shown = {"id", "name", "online", "commandPending", "diagnostics"};
                for (JSONObject device : devices.values()) list.put(new JSONObject(device, shown));
                return new JSONObject().put("devices", list).put("device", in.has("deviceId") ? new JSONObject(device(in), shown) : null).put("user", new JSONObject().put("appearance", new JSONObject().put("accent", "#8865BC")));
            }
            case "snap-list": case "rec-list": {
                JSONArray items = new JSONArray(); String kind = action.equals("snap-list") ? "snapshots" : "recordings";
                for (JSONObject item : media.values()) if (item.getString("kind").equals(kind)) items.put(item);
                return new JSONObject().put("items", items);
            }
            case "parent-activity":
                if (in.has("minutes")) { int minutes = in.getInt("minutes"); if (minutes < 0 || minutes > 480) throw new Failure(400, "Out of range"); idleMinutes = minutes; }
                else if (!read) activeAt = System.currentTimeMillis();
                return new JSONObject().put("minutes", idleMinutes).put("activeAt", activeAt);
            case "push-register": pushTokens.put(in.getString("token")); return new JSONObject().put("ok", true);
            case "ice": return new JSONObject().put("iceServers", new JSONArray().put(new JSONObject().put("urls", new JSONArray().put("stun:127.0.0.1:3478"))));
            case "device-command": {
                JSONObject device = device(in);
                if (!device.getBoolean("online")) throw new Failure(409, "Device offline");
                if (in.getString("kind").equals("live-offer")) {
                    StringBuilder answer = new StringBuilder(); int track = 0;
                    for (String line : in.getString("sdp").split("\r\n")) {
                        answer.append(line.equals("a=recvonly") ? "a=sendonly\r\na=msid:screen " + device.getString("id").substring(0, 8) + "-" + track++ : line).append("\r\n");
                    }
                    return new JSONObject().put("sdp", answer.toString()).put("stream", new JSONObject().put("deviceCapabilities", new JSONObject().put("name", device.getString("name"))));
                }
                device.put("commandPending", true); return new JSONObject().put("ok", true);
            }
            case "files-status": {
                JSONObject device = device(in);
                return new JSONObject().put("allowed", true).put("previewCapable", true).put("deleteAllowed", true).put("receiveAllowed", true)
                    .put("roots", new JSONArray().put(new JSONObject().put("id", "workspace").put("name", "Workspace").put("source", "device").put("provider", "local")))
                    .put("transfers", device.getJSONArray("transfers"));
            }
            case "files-browse": {
                JSONObject device = device(in); String id = UUID.randomUUID().toString(); int offset = in.optInt("offset");
                JSONArray entries = device.getJSONArray("entries"), page = new JSONArray();
                for (int i = offset; i < Math.min(entries.length(), offset + 100); i++) page.put(entries.get(i));
                jobs.put(id, new JSONObject().put("id", id).put("state", "done").put("result", new JSONObject().put("directory", "Workspace").put("offset", offset)
                    .put("nextOffset", offset + page.length() < entries.length() ? offset + page.length() : JSONObject.NULL).put("entries", page)).put("deviceId", device.getString("id")));
                return new JSONObject().put("id", id);
            }
            case "files-job": { JSONObject job = jobs.get(in.getString("id")); if (job == null) throw new Failure(404, "No job"); return job; }
            case "files-upload": {
                JSONObject device = device(in); JSONArray tokens = in.getJSONArray("tokens");
                JSONArray entries = device.getJSONArray("entries");
                for (int t = 0; t < tokens.length(); t++) for (int e = 0; e < entries.length(); e++) {
                    JSONObject file = entries.getJSONObject(e); if (!file.getString("token").equals(tokens.getString(t))) continue;
                    String id = UUID.randomUUID().toString(); byte[] content = files.get(device.getString("id") + "/" + file.getString("token"));
                    files.put("inbox/" + id, content);
                    device.getJSONArray("transfers").put(new JSONObject().put("id", id).put("name", file.getString("name")).put("state", "ready").put("bytes", content.length).put("expected", content.length).put("editable", true).put("token", file.getString("token")));
                    file.put("uploadedId", id);
                }
                return new JSONObject().put("ok", true);
            }
            case "files-delete": {
                JSONObject device = device(in); JSONArray kept = new JSONArray(); String id = UUID.randomUUID().toString();
                JSONArray entries = device.getJSONArray("entries");
                for (int e = 0; e < entries.length(); e++) if (!entries.getJSONObject(e).getString("token").equals(in.getString("token"))) kept.put(entries.get(e));
                boolean found = kept.length() < device.getJSONArray("entries").length(); device.put("entries", kept);
                jobs.put(id, new JSONObject().put("id", id).put("state", found ? "done" : "failed").put("error", found ? "" : "File not found"));
                return new JSONObject().put("id", id);
            }
            case "files-inbox-create": {
                JSONObject device = device(in); String id = UUID.randomUUID().toString();
                inbox.put(id, new JSONObject().put("id", id).put("deviceId", device.getString("id")).put("name", in.getString("name")).put("expected", in.getLong("bytes"))
                    .put("sha256", in.getString("sha256")).put("bytes", 0).put("state", "uploading").put("kind", "file").put("originalId", in.has("originalId") ? in.get("originalId") : JSONObject.NULL).put("token", in.optString("token")).put("error", JSONObject.NULL));
                return new JSONObject().put("id", id);
            }
            case "files-inbox-status": { JSONObject item = inbox.get(in.getString("id")); if (item == null) throw new Failure(404, "No upload"); return item; }
            case "files-inbox-finish": {
                JSONObject item = inbox.get(in.getString("id")); if (item == null) throw new Failure(404, "No upload");
                byte[] content = files.getOrDefault("inbox/" + item.getString("id"), new byte[0]);
                if (content.length != item.getLong("expected") || !sha256(content).equals(item.getString("sha256"))) { item.put("state", "failed").put("error", "Checksum mismatch"); throw new Failure(409, "Checksum mismatch"); }
                JSONObject device = devices.get(item.getString("deviceId"));
                if (!device.getBoolean("online")) { item.put("state", "queued"); return item; }
                String token = item.getString("token").isEmpty() ? UUID.randomUUID().toString() : item.getString("token");
                store(device, token, item.getString("name"), content); item.put("token", token).put("state", "done"); return item;
            }
            case "files-inbox-restore": {
                JSONObject item = inbox.get(in.getString("id"));
                if (item == null || !item.getString("state").equals("done") || item.isNull("originalId")) throw new Failure(409, "Nothing to restore");
                store(device(in), item.getString("token"), item.getString("name"), files.get("inbox/" + item.getString("originalId")));
                item.put("state", "restored"); return item;
            }
            case "files-cancel": {
                for (JSONObject device : devices.values()) for (int t = 0; t < device.getJSONArray("transfers").length(); t++) {
                    JSONObject transfer = device.getJSONArray("transfers").getJSONObject(t);
                    if (transfer.getString("id").equals(in.getString("id"))) return transfer.put("state", "cancelled");
                }
                throw new Failure(404, "No transfer");
            }
            case "files-preview-request": device(in); return new JSONObject().put("ok", true);
            case "files-preview-status": {
                JSONObject device = device(in); JSONArray items = new JSONArray(), tokens = in.getJSONArray("tokens");
                for (int t = 0; t < tokens.length(); t++) {
                    java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(files.getOrDefault(device.getString("id") + "/" + tokens.getString(t), new byte[0])));
                    JSONObject item = new JSONObject().put("token", tokens.getString(t)).put("state", image == null ? "unsupported" : "ready");
                    if (image != null) {
                        int width = Math.min(160, image.getWidth()), height = Math.max(1, image.getHeight() * width / image.getWidth());
                        java.awt.image.BufferedImage small = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
                        small.createGraphics().drawImage(image, 0, 0, width, height, null);
                        ByteArrayOutputStream jpeg = new ByteArrayOutputStream(); javax.imageio.ImageIO.write(small, "jpg", jpeg);
                        item.put("jpeg", "data:image/jpeg;base64," + java.util.Base64.getEncoder().encodeToString(jpeg.toByteArray()));
                    }
                    items.put(item);
                }
                return new JSONObject().put("items", items);
            }
            case "files-inbox-list": {
                JSONArray items = new JSONArray();
                for (JSONObject item : inbox.values()) if (item.getString("deviceId").equals(in.optString("deviceId"))) items.put(item);
                return new JSONObject().put("items", items);
            }
            case "files-inbox-cancel": { JSONObject item = inbox.get(in.getString("id")); if (item == null) throw new Failure(404, "No upload"); item.put("state", "cancelled"); return item; }
            case "support-status": { String asked = device(in).getString("id");
                return new JSONObject().put("allowed", true).put("capable", true).put("jobs", new JSONArray(jobs.values().stream().filter(j -> j.has("kind") && asked.equals(j.optString("deviceId"))).toArray())); }
            case "support-request": {
                JSONObject device = device(in); String id = in.optString("requestId", UUID.randomUUID().toString());
                if (!device.getBoolean("online")) throw new Failure(409, "Device offline");
                jobs.put(id, new JSONObject().put("id", id).put("deviceId", device.getString("id")).put("kind", in.getString("kind")).put("state", "queued")); return new JSONObject().put("id", id);
            }
            case "files-inbox-edit-info": {
                JSONObject device = device(in), transfer = transfer(in.getString("sourceId")); byte[] content = files.get("inbox/" + transfer.getString("id"));
                return new JSONObject().put("id", transfer.getString("id")).put("name", transfer.getString("name")).put("bytes", content.length).put("sha256", sha256(content))
                    .put("deviceId", device.getString("id")).put("deviceName", device.getString("name")).put("expires", System.currentTimeMillis() + 86_400_000L);
            }
            case "files-inbox-edit": {
                if (inbox.containsKey(in.getString("requestId"))) return inbox.get(in.getString("requestId"));
                JSONObject device = device(in), transfer = transfer(in.getString("sourceId")); String id = in.getString("requestId");
                inbox.put(id, new JSONObject().put("id", id).put("deviceId", device.getString("id")).put("name", transfer.getString("name")).put("expected", in.getLong("bytes"))
                    .put("sha256", in.getString("sha256")).put("bytes", 0).put("state", "uploading").put("kind", "edit").put("originalId", transfer.getString("id")).put("token", transfer.getString("token")).put("error", JSONObject.NULL));
                return inbox.get(id);
            }
            case "files-distribution-create": {
                String id = in.getString("requestId"); if (batches.containsKey(id)) return batches.get(id);
                byte[] content = files.get("inbox/" + transfer(in.getString("sourceId")).getString("id")); JSONArray targets = in.getJSONArray("targets"), items = new JSONArray();
                for (int t = 0; t < targets.length(); t++) {
                    JSONObject target = targets.getJSONObject(t), device = device(target), item = new JSONObject().put("deviceId", device.getString("id")).put("deviceName", device.getString("name"))
                        .put("name", target.getString("name")).put("expected", content.length).put("deviceBytes", 0).put("state", "queued").put("error", JSONObject.NULL);
                    if (!jobs.containsKey(target.getString("listingId"))) item.put("state", "failed").put("error", "Folder listing expired");
                    items.put(item);
                }
                batches.put(id, new JSONObject().put("id", id).put("items", items).put("source", in.getString("sourceId")));
                deliver(); return batches.get(id);
            }
            case "files-distribution-list": {
                deliver(); JSONArray list = new JSONArray(); for (JSONObject batch : batches.values()) list.put(batch);
                return new JSONObject().put("batches", list);
            }
            case "files-distribution-cancel": {
                JSONObject batch = batches.get(in.getString("id")); if (batch == null) throw new Failure(404, "No distribution");
                for (int i = 0; i < batch.getJSONArray("items").length(); i++) { JSONObject item = batch.getJSONArray("items").getJSONObject(i); if (item.getString("state").equals("queued")) item.put("state", "failed").put("error", "Cancelled"); }
                return batch;
            }
            case "workspace-tools-progress": {
                String id = in.getString("id"); if (!files.containsKey("/recordings/" + id)) throw new Failure(404, "No recording");
                if (in.has("position")) progress.put(id, new JSONObject().put("position", in.getDouble("position")).put("duration", in.getDouble("duration")));
                return new JSONObject().put("progress", progress.containsKey(id) ? progress.get(id) : JSONObject.NULL).put("indexed", files.containsKey("/recordings/" + id + "?indexed=1"));
            }
            default: throw new Failure(404, "Unknown action " + action);
        }
    }

    private JSONObject transfer(String id) throws Exception {
        for (JSONObject device : devices.values()) for (int t = 0; t < device.getJSONArray("transfers").length(); t++)
            if (device.getJSONArray("transfers").getJSONObject(t).getString("id").equals(id)) return device.getJSONArray("transfers").getJSONObject(t);
        throw new Failure(404, "No transfer");
    }

    /** Hands queued distribution copies to the devices that are online; a name already in the folder is not replaced. */
    private void deliver() throws Exception {
        for (JSONObject batch : batches.values()) for (int i = 0; i < batch.getJSONArray("items").length(); i++) {
            JSONObject item = batch.getJSONArray("items").getJSONObject(i), device = devices.get(item.getString("deviceId"));
            if (!item.getString("state").equals("queued") || !device.getBoolean("online")) continue;
            boolean taken = false; for (int e = 0; e < device.getJSONArray("entries").length(); e++) taken |= device.getJSONArray("entries").getJSONObject(e).getString("name").equals(item.getString("name"));
            if (taken) { item.put("state", "failed").put("error", "A file with this name exists"); continue; }
            store(device, UUID.randomUUID().toString(), item.getString("name"), files.get("inbox/" + batch.getString("source")));
            item.put("state", "done").put("deviceBytes", item.getLong("expected"));
        }
    }

    private static String sha256(byte[] content) throws Exception {
        StringBuilder hex = new StringBuilder(); for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(content)) hex.append(String.format("%02x", b)); return hex.toString();
    }

    /** Writes a file into the device's folder, replacing the entry with the same token. */
    private void store(JSONObject device, String token, String name, byte[] content) throws Exception {
        JSONArray entries = device.getJSONArray("entries"); files.put(device.getString("id") + "/" + token, content);
        for (int e = 0; e < entries.length(); e++) if (entries.getJSONObject(e).getString("token").equals(token)) { entries.getJSONObject(e).put("bytes", content.length); return; }
        entries.put(new JSONObject().put("token", token).put("name", name).put("kind", "file").put("bytes", content.length).put("source", "device"));
    }

    private static byte[] read(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(); input.transferTo(out); return out.toByteArray();
    }

    static final class Failure extends Exception {
        final int status;
        Failure(int status, String message) { super(message); this.status = status; }
    }
}
