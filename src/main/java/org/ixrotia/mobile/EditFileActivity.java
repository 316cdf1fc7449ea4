/*
 * Downloads a file from a paired device into a private working copy, lets the user edit it in an
 * external app or replace it with a separately saved copy, and sends the changed copy back in
 * resumable chunks. Background jobs go through work(), which holds a single busy flag, so only one
 * download, check, upload or copy-in runs at a time. The draft id names the working folder and its
 * metadata, and becomes non-null only after a verified download. A snapshot of Api.privateEpoch
 * taken at creation is compared again later so that work started under a different session is
 * abandoned.
 */
package org.ixrotia.mobile;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.system.Os;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public class EditFileActivity extends NumberActivity {
    /**
     * Lets background jobs throw checked exceptions; work() turns any exception into status text.
     */
    interface Work {
        void run() throws Exception;
    }

    /**
     * Posts the delayed resume check on the main thread; its pending callbacks are cleared in
     * onStop and onDestroy.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LinearLayout content;
    private TextView title;
    private TextView status;
    private Button edit;
    private Button check;
    private Button copy;
    private String source;
    private String device;
    /**
     * Id of the working copy known to EditDrafts; null until prepare() saves a verified download,
     * and it gates the edit, check and copy buttons.
     */
    private String draftId;
    /**
     * Session snapshot from creation; a later mismatch with Api.privateEpoch finishes the activity
     * on resume and aborts an upload loop.
     */
    private long privateEpoch;
    /**
     * Cleared only on the UI thread when a job ends, so a second work() call is dropped rather
     * than queued.
     */
    private boolean busy;
    private boolean foreground;
    /**
     * Set when the editor chooser is launched and again when it returns; whichever of onResume or
     * onWindowFocusChanged sees it first clears it and runs checkChanges once.
     */
    private boolean checkAfterEditor;

    /**
     * Builds an object from alternating key and value arguments, for example obj("id", "x",
     * "bytes", 5) gives {"id":"x","bytes":5}; keys must be Strings, and an odd argument count
     * throws.
     */
    private JSONObject obj(Object... values) throws Exception {
        JSONObject object = new JSONObject();
        for (int index = 0; index < values.length; index += 2) object.put((String) values[index], values[index + 1]);
        return object;
    }

    /**
     * Arguments are the Arabic, English and Portuguese texts, in that order; Ui.tr picks one.
     */
    private String tr(String ar, String en, String pt) { return Ui.tr(this, ar, en, pt); }

    /**
     * Runs the job on the Api.IO executor and reports any error through notice. The finally block
     * returns to the UI thread to clear busy, but re-enables the buttons only if the activity
     * still exists and the session epoch has not changed since the job began.
     */
    private void work(Work job) {
        if (busy || !LocalLock.ready()) return;
        busy = true; controls();
        long epoch = Api.privateEpoch;
        Api.IO.execute(() -> {
            try { job.run(); } catch (Exception error) { notice(Api.error(this, error)); }
            finally { runOnUiThread(() -> { busy = false; if (!isDestroyed() && epoch == Api.privateEpoch) controls(); }); }
        });
    }

    /**
     * All three buttons need a draft and an idle state; the delete button checks the same
     * conditions itself when tapped.
     */
    private void controls() {
        edit.setEnabled(!busy && draftId != null);
        check.setEnabled(!busy && draftId != null);
        copy.setEnabled(!busy && draftId != null);
    }

    /**
     * Callable from background jobs: the text is posted to the UI thread and dropped if the
     * activity is already destroyed.
     */
    private void notice(String message) { runOnUiThread(() -> { if (!isDestroyed()) status.setText(message); }); }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        privateEpoch = Api.privateEpoch;
        // Saved state wins over the intent so a recreated activity keeps the draft it already
        // downloaded; a null id makes onResume start a new download.
        draftId = state != null ? state.getString("draft") : getIntent().getStringExtra("draft");
        source = getIntent().getStringExtra("source");
        device = getIntent().getStringExtra("device");
        ScrollView scroll = new ScrollView(this);
        content = Ui.column(this);
        content.setPadding(Ui.dp(this, 18), Ui.dp(this, 16), Ui.dp(this, 18), Ui.dp(this, 24));
        content.setBackgroundColor(Ui.PAPER);
        scroll.addView(content);
        Ui.button(content, tr("رجوع", "Back", "Voltar"), false, this::finish);
        title = Ui.text(this, tr("تعديل وإرجاع الملف", "Edit and return file", "Editar e devolver arquivo"), 24, true);
        content.addView(title);
        status = Ui.text(this, "", 15, false);
        content.addView(status);
        LinearLayout panel = Ui.card(content, Color.WHITE);
        panel.addView(Ui.text(this, tr(
                "عدّل النسخة في تطبيق تختاره، ثم احفظها وارجع هنا. نتحقق من تغيّرها قبل تأكيد إرجاعها. يتوقف الاستبدال إذا تغيّر الأصل على اللابتوب، وتبقى نسخته السابقة للاسترجاع.",
                "Edit the copy in an app you choose, save it, then return here. Changes are checked before you confirm the return. Replacement stops if the laptop original changed; the previous copy remains available to restore.",
                "Edite a cópia em um aplicativo, salve e volte aqui. Verificamos as alterações antes de confirmar o retorno. A substituição para se o original mudou; a cópia anterior continua disponível para restauração."),
                15, false));
        edit = Ui.button(panel, tr("فتح في تطبيق التعديل", "Open in editor", "Abrir no editor"), true, this::openEditor);
        check = Ui.button(panel, tr("فحص التعديلات وإرجاعها", "Check edits and return", "Verificar alterações e devolver"), true, this::checkChanges);
        copy = Ui.button(panel, tr("اختيار نسخة معدّلة حُفظت باسم آخر", "Choose an edited Save As copy", "Escolher cópia editada salva à parte"), false, () -> {
            if (!LocalLock.ready()) return;
            // Any document type can be picked; the result comes back to onActivityResult with
            // request code 92.
            Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(picker, 92);
        });
        Ui.button(panel, tr("حذف نسخة العمل من الموبايل", "Delete phone working copy", "Excluir cópia de trabalho do telefone"), false, () -> {
            if (draftId == null || busy) return;
            // Removes only the local draft and closes the screen; nothing is sent to the server.
            Ui.dialog(this).setMessage(tr("حذف النسخة من الموبايل فقط؟ ملف اللابتوب لا يتغير.", "Delete only the phone copy? The laptop file stays unchanged.", "Excluir apenas a cópia do telefone? O arquivo do computador não muda."))
                    .setPositiveButton(android.R.string.ok, (d, w) -> { EditDrafts.remove(this, draftId); finish(); })
                    .setNegativeButton(android.R.string.cancel, null).show();
        });
        setContentView(scroll);
        Ui.safe(this, scroll);
        // Starts with the buttons disabled until a draft exists.
        controls();
    }

    @Override protected void onResume() {
        super.onResume();
        foreground = true;
        // A session change while the screen was away invalidates the draft context, so the screen
        // closes instead of resuming.
        if (privateEpoch != Api.privateEpoch) { finish(); return; }
        // Runs 250 ms later and does nothing if the activity was stopped meanwhile, since onStop
        // clears foreground and removes this callback.
        handler.postDelayed(() -> {
            if (!foreground || isDestroyed() || !LocalLock.ready()) return;
            if (draftId == null && !busy) prepare();
            else if (draftId != null) {
                try {
                    JSONObject saved = EditDrafts.load(this, draftId);
                    // The device id stored with the draft replaces the intent extra, so later
                    // calls go to the device the copy came from.
                    device = saved.getString("deviceId");
                    title.setText(saved.getString("name"));
                    if (checkAfterEditor) { checkAfterEditor = false; checkChanges(); }
                } catch (Exception ignored) {
                    // Any failure to load or read the draft metadata is reported as an expired
                    // working copy.
                    notice(tr("انتهت نسخة العمل. افتح الملف من جديد.", "Working copy expired. Open the file again.", "A cópia expirou. Abra o arquivo novamente."));
                }
            }
        }, 250);
    }

    @Override public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        // Competes with the delayed onResume task; clearing the flag before calling checkChanges
        // makes only the first trigger run the check.
        if (focus && foreground && LocalLock.ready() && checkAfterEditor && !busy) { checkAfterEditor = false; checkChanges(); }
        // A second prepare call while one is running is dropped by the busy guard in work().
        if (focus && foreground && LocalLock.ready() && draftId == null && !busy) prepare();
    }

    /**
     * Creates a new draft: asks the server for the file's name, size, hash and download id,
     * streams the bytes into a fresh folder while hashing them, verifies both, then saves the
     * metadata and publishes the draft id.
     */
    private void prepare() {
        work(() -> {
            EditDrafts.cleanup(this);
            // The five-copy limit is counted after cleanup has run.
            if (EditDrafts.list(this).length() >= 5) throw new IOException(tr("احذف نسخة عمل قديمة أولًا؛ الحد خمس نسخ.", "Delete an old working copy first; the limit is five.", "Exclua uma cópia antiga; o limite é cinco."));
            JSONObject info = Api.call("files-inbox-edit-info", obj("sourceId", source, "deviceId", device), device);
            String id = UUID.randomUUID().toString();
            String name = info.getString("name");
            // Session token captured before the download so a session change during the transfer
            // is caught at the check after it.
            String session = EditDrafts.session();
            // The size limit is EditDrafts.MAX, 64 MiB; a name rejected by EditDrafts.name also
            // stops the download.
            if (!EditDrafts.name(name) || info.getLong("bytes") > EditDrafts.MAX) throw new IOException();
            // mkdirs returns false when the folder cannot be created or already exists; either
            // case ends the job.
            if (!EditDrafts.folder(this, id).mkdirs()) throw new IOException();
            File out = EditDrafts.file(this, id, name);
            HttpURLConnection connection = Api.connection("/device-files/" + info.getString("id"));
            try {
                if (connection.getResponseCode() != 200) throw new IOException("Download unavailable");
                String actual;
                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(out)) {
                    // hash copies the stream into the file and returns the digest of the bytes
                    // copied.
                    actual = EditDrafts.hash(input, output);
                }
                // Both the byte count and the digest must match the server's metadata, or the copy
                // is discarded.
                if (out.length() != info.getLong("bytes") || !actual.equals(info.getString("sha256"))) throw new IOException("File verification failed");
                if (privateEpoch != Api.privateEpoch || !session.equals(EditDrafts.session())) throw new IOException("Session changed");
                info.put("session", session);
                // Metadata is saved before draftId is set, so a non-null id refers to a fully
                // verified copy with its session recorded.
                EditDrafts.save(this, id, info);
                draftId = id;
                runOnUiThread(() -> { if (!isDestroyed()) { title.setText(name); status.setText(tr("النسخة جاهزة للتعديل.", "Copy ready to edit.", "Cópia pronta para editar.")); } });
            } catch (Exception error) {
                // Drop the half-downloaded working copy
                EditDrafts.remove(this, id);
                // Rethrown so work() shows the error after the partial folder is removed.
                throw error;
            } finally { connection.disconnect(); }
        });
    }

    /**
     * Shares the working file through the FileProvider authority package name + ".edit-files" with
     * read and write grants, so the chosen app can save in place.
     */
    private void openEditor() {
        if (busy || !LocalLock.ready()) return;
        try {
            JSONObject saved = EditDrafts.load(this, draftId);
            File file = EditDrafts.file(this, draftId, saved.getString("name"));
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".edit-files", file);
            // Encoding keeps dots but escapes spaces, so "Report v2.DOCX" becomes
            // "Report%20v2.DOCX" and yields extension "DOCX", which is lowercased to "docx" before
            // the MIME lookup.
            String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.encode(file.getName(), "."));
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
            if (type == null) type = "application/octet-stream";
            Intent editor = new Intent(Intent.ACTION_EDIT).setDataAndType(uri, type).addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // The ClipData carries the URI so the grant flags reach the app picked in the chooser.
            editor.setClipData(ClipData.newRawUri("edit", uri));
            // Set before launch so returning from the editor triggers a change check.
            checkAfterEditor = true;
            startActivityForResult(Intent.createChooser(editor, tr("تعديل الملف", "Edit file", "Editar arquivo")), 91);
        } catch (ActivityNotFoundException missing) {
            // Thrown when no app can handle the edit intent; the flag is reset so no check runs on
            // return.
            notice(tr("لا يوجد تطبيق مناسب للتعديل. يمكنك اختيار نسخة عدّلتها وحفظتها باسم آخر.", "No editor is available. You can choose an edited copy saved separately.", "Nenhum editor disponível. Escolha uma cópia editada salva separadamente."));
            checkAfterEditor = false;
        } catch (Exception error) { notice(Api.error(this, error)); }
    }

    /**
     * Hashes the working file and compares it with the hash stored at download. An unchanged file
     * only produces a hint; a changed one opens a confirmation whose hash is handed to upload so
     * edits made after confirming are detected.
     */
    private void checkChanges() {
        work(() -> {
            JSONObject saved = EditDrafts.load(this, draftId);
            File file = EditDrafts.file(this, draftId, saved.getString("name"));
            String actual;
            try (InputStream input = new FileInputStream(file)) { actual = EditDrafts.hash(input, null); }
            if (actual.equals(saved.getString("sha256"))) {
                notice(tr("لم يتغيّر الملف؛ احفظ التعديلات في المحرر ثم ارجع.", "The file is unchanged. Save your edits in the editor, then return.", "O arquivo não mudou. Salve as alterações no editor e volte."));
                return;
            }
            runOnUiThread(() -> {
                // The dialog is skipped if the screen went to the background while hashing.
                if (!foreground || !LocalLock.ready() || isDestroyed()) return;
                Ui.dialog(this).setTitle(tr("إرجاع النسخة المعدّلة؟", "Return edited copy?", "Devolver cópia editada?"))
                        .setMessage(saved.optString("name") + "\n" + tr("يُستبدل الأصل بعد فحصه، وتُحفظ النسخة السابقة للاسترجاع.", "The original is replaced after verification, with its previous copy retained for restore.", "O original será substituído após verificação, mantendo a cópia anterior para restauração."))
                        .setPositiveButton(tr("تأكيد الإرجاع", "Confirm return", "Confirmar retorno"), (d, w) -> upload(actual))
                        .setNegativeButton(android.R.string.cancel, null).show();
            });
        });
    }

    /**
     * Snapshots the working file into ".sending" while re-hashing it, so the bytes sent cannot
     * change mid-transfer. It then registers the request and sends chunks from wherever the server
     * says it stands until all bytes are held, then finishes the request.
     */
    private void upload(String expected) {
        work(() -> {
            JSONObject saved = EditDrafts.load(this, draftId);
            File file = EditDrafts.file(this, draftId, saved.getString("name"));
            File temporary = new File(EditDrafts.folder(this, draftId), ".sending");
            try {
                notice(tr("جارٍ فحص النسخة ورفعها…", "Checking and uploading copy…", "Verificando e enviando cópia…"));
                try (InputStream input = new FileInputStream(file); FileOutputStream output = new FileOutputStream(temporary)) {
                    if (!EditDrafts.hash(input, output).equals(expected))
                        throw new IOException(tr("تغيّر الملف بعد التأكيد. افحصه مرة ثانية.", "File changed after confirmation. Check it again.", "O arquivo mudou após confirmar. Verifique novamente."));
                }
                // Reuse the request id while the content is the same, so a retry resumes the same transfer
                String requestId = saved.optString("requestId");
                // A retry with the same hash reuses the stored request id; new content, or no
                // stored id, gets a new id saved with its hash.
                if (requestId.isEmpty() || !expected.equals(saved.optString("requestSha"))) {
                    requestId = UUID.randomUUID().toString();
                    saved.put("requestId", requestId).put("requestSha", expected);
                    EditDrafts.save(this, draftId, saved);
                }
                JSONObject started = Api.call("files-inbox-edit", obj("requestId", requestId, "sourceId", saved.getString("id"),
                        "deviceId", saved.getString("deviceId"), "bytes", temporary.length(), "sha256", expected), device);
                String state = started.optString("state");
                // A failed request is not retried automatically; the user is pointed to transfer
                // history.
                if (state.equals("failed"))
                    throw new IOException(tr("الطلب توقف. راجع سجل الإرسال قبل إنشاء نسخة جديدة.", "The request stopped. Review transfer history before creating a fresh copy.", "O pedido parou. Confira o histórico antes de criar nova cópia."));
                // Any state other than "uploading" is taken as already delivered, so nothing is
                // sent.
                if (!state.equals("uploading")) {
                    notice(tr("النسخة أُرسلت بالفعل؛ راجع سجل الإرسال لمعرفة وصولها.", "Copy already sent; check delivery in transfer history.", "Cópia já enviada; confira a entrega no histórico."));
                    return;
                }
                long offset;
                try (RandomAccessFile outbound = new RandomAccessFile(temporary, "r")) {
                    while (true) {
                        // Checked on every pass so a session change stops the transfer between
                        // chunks.
                        if (privateEpoch != Api.privateEpoch) throw new IOException("Session changed");
                        // Continue from the position the server already holds
                        offset = Api.call("files-inbox-status", obj("id", requestId), device).getLong("bytes");
                        long total = temporary.length();
                        // A server position outside 0 to the file length ends the upload instead
                        // of seeking to it.
                        if (offset < 0 || offset > total) throw new IOException("Invalid transfer position");
                        if (offset == total) break;
                        outbound.seek(offset);
                        // Chunks are at most 1048576 bytes, 1 MiB. For a 2,500,000-byte file the
                        // offsets run 0, 1048576, 2097152, the last chunk is 402,848 bytes, and
                        // the next status call returns 2,500,000 and breaks the loop.
                        int size = (int) Math.min(1048576L, total - offset);
                        byte[] chunk = new byte[size];
                        outbound.readFully(chunk);
                        HttpURLConnection connection = Api.connection("/device-files/" + requestId + "/inbox-upload");
                        try {
                            connection.setRequestMethod("POST");
                            connection.setDoOutput(true);
                            connection.setRequestProperty("Content-Type", "application/octet-stream");
                            connection.setRequestProperty("X-File-Offset", Long.toString(offset));
                            // Fixed-length mode sends exactly size bytes, matching the
                            // X-File-Offset range.
                            connection.setFixedLengthStreamingMode(size);
                            try (OutputStream output = connection.getOutputStream()) { output.write(chunk); }
                            // A failed chunk ends the job; a later confirmed upload resumes from
                            // the server's position with the same request id.
                            if (connection.getResponseCode() != 200) throw new IOException("Upload interrupted");
                        } finally { connection.disconnect(); }
                    }
                }
                // Reached only after the server reports holding every byte.
                Api.call("files-inbox-finish", obj("id", requestId), device);
                notice(tr("تم الرفع؛ راجع سجل الإرسال لمعرفة نتيجة الحفظ على اللابتوب.", "Uploaded; check transfer history for the laptop save result.", "Enviado; confira no histórico o resultado ao salvar no computador."));
            } finally { temporary.delete(); }
        });
    }

    /**
     * Request 91 is the editor chooser: any result arms the change check. Request 92 is the
     * document picker; only a successful pick with a URI continues.
     */
    @Override public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 91) { checkAfterEditor = true; return; }
        if (request != 92 || result != RESULT_OK || data == null || data.getData() == null) return;
        Uri selected = data.getData();
        work(() -> {
            JSONObject saved = EditDrafts.load(this, draftId);
            File target = EditDrafts.file(this, draftId, saved.getString("name"));
            // The picked document is copied beside the working file and then renamed over it, so a
            // failed copy leaves the previous working file untouched.
            File selectedCopy = new File(EditDrafts.folder(this, draftId), ".selected");
            try {
                try (InputStream input = getContentResolver().openInputStream(selected);
                     FileOutputStream output = new FileOutputStream(selectedCopy)) {
                    // The returned digest is not needed; a later check compares the new file
                    // against the download hash.
                    EditDrafts.hash(input, output);
                }
                Os.rename(selectedCopy.getAbsolutePath(), target.getAbsolutePath());
                notice(tr("تم اختيار النسخة؛ اضغط فحص التعديلات وإرجاعها.", "Copy selected. Tap Check edits and return.", "Cópia selecionada. Toque em verificar e devolver."));
            } finally { selectedCopy.delete(); }
        });
    }

    /**
     * Marks the screen as background and drops the pending delayed resume task.
     */
    @Override protected void onStop() { foreground = false; handler.removeCallbacksAndMessages(null); super.onStop(); }

    /**
     * Keeps the draft id across recreation; onCreate reads it back before the intent extra.
     */
    @Override protected void onSaveInstanceState(Bundle state) { state.putString("draft", draftId); super.onSaveInstanceState(state); }

    /**
     * Pending handler callbacks are removed so none run after destruction.
     */
    @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); super.onDestroy(); }
}
