/*
 * Keeps temporary draft files in per-draft folders under the app's private files directory, with
 * each draft's metadata stored as JSON under its id in the "edit-drafts" preferences. Ids, file
 * names and canonical paths are checked before a File is returned, keeping lookups inside one
 * draft folder. A draft is usable only while its stored expiry lies ahead and its stored session
 * fingerprint matches a hash of the current site cookie. cleanup and list drop every draft that
 * fails these checks, and remove revokes FileProvider grants before deleting files and metadata.
 */
package org.ixrotia.mobile;

import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Private, session-bound draft files shared through a FileProvider. */
final class EditDrafts {
    /**
     * Inclusive limit of 67,108,864 bytes; hash accepts a stream of exactly this size.
     */
    static final long MAX = 64L * 1024 * 1024;
    /**
     * Application context kept by configure for clearPrivate; until configure runs it is null and
     * clearPrivate does nothing.
     */
    private static Context context;

    static void configure(Context value) {
        // Storing the application context rather than the caller's avoids holding an activity
        // alive.
        context = value.getApplicationContext();
    }

    /** SHA-256 of the stream, copying it to output when given; rejects streams larger than MAX. */
    static String hash(InputStream input, OutputStream output) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[32768];
        long total = 0;
        for (int size; (size = input.read(buffer)) != -1;) {
            total += size;
            // The size is checked before digesting or writing, so the chunk that crosses the limit
            // is never copied; output then already holds the earlier chunks, up to MAX bytes.
            if (total > MAX) throw new IOException("File exceeds 64 MiB");
            digest.update(buffer, 0, size);
            if (output != null) output.write(buffer, 0, size);
        }
        // Returns 64 lowercase hex characters for the 32-byte digest.
        return hex(digest.digest());
    }

    static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder();
        // Masking with 255 maps a negative byte into 0..255, so -1 prints as ff; Locale.ROOT keeps
        // ASCII digits in every locale.
        for (byte item : bytes) value.append(String.format(Locale.ROOT, "%02x", item & 255));
        return value.toString();
    }

    /**
     * Fingerprints the whole cookie string for the site, so any cookie change, such as signing in
     * again, changes the value and makes load treat existing drafts as expired. Throws when no
     * cookie is present.
     */
    static String session() throws Exception {
        String cookies = CookieManager.getInstance().getCookie(Api.ORIGIN);
        if (cookies == null || cookies.isEmpty()) throw new IOException("Sign in again");
        return hex(MessageDigest.getInstance("SHA-256").digest(cookies.getBytes("UTF-8")));
    }

    static boolean id(String value) {
        // Accepts only lowercase UUID-shaped text in 8-4-4-4-12 hex groups; uppercase or braces
        // fail, and no separator or dot can appear.
        return value != null && value.matches("[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}");
    }

    static boolean name(String value) {
        // Rejects empty names, names over 180 characters, leading dots, trailing dots or spaces,
        // control characters and any of <>:"/\|?*, so a name cannot contain a path separator.
        return value != null && value.length() > 0 && value.length() <= 180 && !value.startsWith(".")
                && !value.matches(".*[\\x00-\\x1f<>:\"/\\\\|?*].*") && !value.endsWith(".") && !value.endsWith(" ");
    }

    static File base(Context context) throws IOException {
        File root = new File(context.getFilesDir(), "edit-drafts");
        if (!root.exists() && !root.mkdirs()) throw new IOException("Private folder unavailable");
        // The root is canonicalized so that folder and file compare against a resolved path.
        return root.getCanonicalFile();
    }

    static File folder(Context context, String identifier) throws IOException {
        if (!id(identifier)) throw new IOException("Invalid draft");
        File root = base(context);
        File result = new File(root, identifier);
        // Because base is canonical, the absolute path is root plus identifier; a mismatch means
        // that entry resolves elsewhere, for example through a link, and it is refused.
        if (!result.getCanonicalFile().equals(result.getAbsoluteFile())) throw new IOException("Invalid draft path");
        return result;
    }

    static File file(Context context, String identifier, String filename) throws IOException {
        if (!name(filename)) throw new IOException("Invalid filename");
        File result = new File(folder(context, identifier), filename);
        // Confirms that the resolved file sits directly inside the resolved draft folder, catching
        // links that point out of it.
        if (!result.getCanonicalFile().getParentFile().equals(folder(context, identifier).getCanonicalFile()))
            throw new IOException("Invalid filename");
        return result;
    }

    static void save(Context context, String identifier, JSONObject metadata) throws Exception {
        if (!id(identifier)) throw new IOException();
        // commit writes synchronously, so a following load sees the metadata.
        context.getSharedPreferences("edit-drafts", Context.MODE_PRIVATE).edit()
                .putString(identifier, metadata.toString()).commit();
    }

    static JSONObject load(Context context, String identifier) throws Exception {
        if (!id(identifier)) throw new IOException("Invalid draft");
        String value = context.getSharedPreferences("edit-drafts", Context.MODE_PRIVATE).getString(identifier, null);
        if (value == null) throw new IOException("Draft unavailable");
        JSONObject metadata = new JSONObject(value);
        // A missing expires reads as 0 and counts as expired; a missing or different session also
        // fails, and both cases report expiry.
        if (metadata.optLong("expires") < System.currentTimeMillis()
                || !session().equals(metadata.optString("session"))) {
            throw new IOException("Draft expired. Sign in and select a new copy.");
        }
        // Validates the stored name and its path; the file itself need not exist for load to
        // succeed.
        file(context, identifier, metadata.getString("name"));
        return metadata;
    }

    static void remove(Context context, String identifier) {
        try {
            JSONObject metadata = new JSONObject(context.getSharedPreferences("edit-drafts", Context.MODE_PRIVATE)
                    .getString(identifier, "{}"));
            String draftName = metadata.optString("name");
            if (name(draftName)) {
                File draftFile = file(context, identifier, draftName);
                // Withdraws read and write URI grants made through the FileProvider authority, the
                // package name plus .edit-files, before the file is deleted.
                context.revokeUriPermission(FileProvider.getUriForFile(context,
                        context.getPackageName() + ".edit-files", draftFile), Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            File folder = folder(context, identifier);
            File[] children = folder.listFiles();
            // Deletes only regular files whose resolved parent is this folder, leaving nested
            // folders and outward links alone; folder.delete then fails quietly if anything
            // remains.
            if (children != null) for (File child : children) if (child.isFile()
                    && child.getCanonicalFile().getParentFile().equals(folder.getCanonicalFile())) child.delete();
            folder.delete();
        } catch (Exception ignored) {
        }
        // Runs outside the try, so the metadata entry is removed even when file cleanup threw, for
        // example for an invalid identifier.
        context.getSharedPreferences("edit-drafts", Context.MODE_PRIVATE).edit().remove(identifier).commit();
    }

    static void clear(Context context) {
        // Copies the keys first because remove edits the same preferences during the loop.
        for (String identifier : new ArrayList<>(context.getSharedPreferences("edit-drafts", Context.MODE_PRIVATE)
                .getAll().keySet())) remove(context, identifier);
    }

    static void clearPrivate() {
        if (context != null) clear(context);
    }

    static void cleanup(Context context) {
        for (String identifier : new ArrayList<>(context.getSharedPreferences("edit-drafts", Context.MODE_PRIVATE)
                .getAll().keySet())) {
            try {
                // load serves as the validity check; any failure, whether expiry, session change,
                // bad id or unreadable JSON, deletes the draft.
                load(context, identifier);
            } catch (Exception ignored) {
                remove(context, identifier);
            }
        }
    }

    static JSONArray list(Context context) {
        // After pruning, load runs again for each key; a draft that fails in between is skipped
        // here, not removed.
        cleanup(context);
        JSONArray drafts = new JSONArray();
        for (String identifier : context.getSharedPreferences("edit-drafts", Context.MODE_PRIVATE).getAll().keySet()) {
            try {
                JSONObject metadata = load(context, identifier);
                // Only id, name and deviceName are exposed; a missing deviceName becomes an empty
                // string.
                drafts.put(new JSONObject().put("id", identifier).put("name", metadata.optString("name"))
                        .put("deviceName", metadata.optString("deviceName")));
            } catch (Exception ignored) {
            }
        }
        return drafts;
    }
}
