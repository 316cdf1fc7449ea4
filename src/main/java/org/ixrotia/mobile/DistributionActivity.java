/*
 * Builds an Android screen that copies an uploaded, ready file into chosen folders on other
 * devices through a server, then lists each past batch with per-device progress. onCreate reads
 * the device id, restores any unsent request, draws the form and loads the device list and
 * eligible files. Folder choice runs in a dialog: roots are listed, a browse request starts a job,
 * and that job is polled until a listing arrives, whose id is stored per device in targets. review
 * turns the form into a pending request with a random request id and asks for confirmation, and
 * submit sends it. While the screen is in the foreground, a handler refreshes the history every
 * five seconds.
 */
package org.ixrotia.mobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every server result is applied inside a callback on the main thread, so the fields below change
 * there and not on the IO executor.
 */
public class DistributionActivity extends NumberActivity {
    /**
     * Success callback for call; it may throw, and call turns any exception from it into a generic
     * "could not show data" status line.
     */
    interface Result { void accept(JSONObject body) throws Exception; }
    /**
     * Main-looper handler shared by the five-second history poll and the 1.5-second folder job
     * retries; onStop and onDestroy remove all of its callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * pending holds the request built by review until the server accepts it or rejects it with a
     * 4xx, and it locks the inputs while set; targets is keyed by device id, so a second folder
     * choice for one device replaces the first, and its insertion order drives the request and
     * confirmation text; folderEpoch is the folder dialog generation counter.
     */
    private LinearLayout content, destinationRows, historyRows; private String device; private Spinner source, destination; private EditText name; private Button add, send; private TextView status; private final List<JSONObject> files = new ArrayList<>(); private final List<JSONObject> devices = new ArrayList<>(); private final Map<String, JSONObject> targets = new LinkedHashMap<>(); private JSONObject pending; private boolean busy, refreshing, foreground; private int folderEpoch;
    /**
     * Does nothing once foreground is false; otherwise it refreshes and posts itself again, giving
     * one history refresh every 5000 ms until onStop removes it.
     */
    private final Runnable poll = new Runnable() { public void run() { if (!foreground) return; refresh(); handler.postDelayed(this, 5000); } };
    /**
     * obj builds a JSONObject from alternating key and value arguments, for example obj("id", "x",
     * "offset", 0) gives {"id":"x","offset":0} and obj() gives an empty object; keys must be
     * Strings and the arguments must come in pairs.
     */
    private String tr(String ar, String en, String pt) { return Ui.tr(this, ar, en, pt); } private JSONObject obj(Object... values) throws Exception { JSONObject object = new JSONObject(); for (int index = 0; index < values.length; index += 2) object.put((String)values[index], values[index + 1]); return object; }
    /**
     * Same as the four-argument form with a final step that does nothing.
     */
    private void call(String action, JSONObject payload, Result done) { call(action, payload, done, () -> {}); }
    /**
     * Runs Api.call on Api.IO with the stored device id, then posts done to the UI thread unless
     * the activity is finishing or destroyed. A request error puts Api.error text in status.
     * always is posted in finally after the result runnable, so it runs after success or failure;
     * refresh uses it to clear its refreshing flag.
     */
    private void call(String action, JSONObject payload, Result done, Runnable always) { Api.IO.execute(() -> { try { JSONObject response = Api.call(action, payload, device); runOnUiThread(() -> { if (isFinishing() || isDestroyed()) return; try { done.accept(response); } catch (Exception exception) { status.setText(tr("تعذر عرض البيانات", "Could not show data", "Falha ao mostrar dados")); } }); } catch (Exception exception) { runOnUiThread(() -> { if (!isDestroyed()) status.setText(Api.error(this, exception)); }); } finally { runOnUiThread(always); } }); }
    private Button button(LinearLayout parent, String label, boolean primary, Runnable action) { return Ui.button(parent, label, primary, action); }
    /**
     * The device id falls back to an empty string when none is stored. A saved pending request is
     * parsed back so a retry reuses its requestId after recreation; unparsable text is ignored and
     * pending stays null. draw must run before load because load's callbacks write into the views
     * it creates.
     */
    @Override public void onCreate(Bundle state) { super.onCreate(state); device = getSharedPreferences("mobile", MODE_PRIVATE).getString("device", ""); if (state != null && state.getString("pending") != null) try { pending = new JSONObject(state.getString("pending")); } catch (Exception ignored) {}; draw(); load(); }
    /**
     * Creates every view once and assigns the view fields that locked, load and the callbacks use.
     */
    private void draw() {
        // status is the single line that all notices and errors on this screen overwrite.
        ScrollView scroll = new ScrollView(this); content = Ui.column(this); content.setPadding(Ui.dp(this, 18), Ui.dp(this, 14), Ui.dp(this, 18), Ui.dp(this, 24)); content.setBackgroundColor(Ui.PAPER); scroll.addView(content); button(content, tr("رجوع", "Back", "Voltar"), false, this::finish); content.addView(Ui.text(this, tr("توزيع على الأجهزة", "Distribute to devices", "Distribuir para dispositivos"), 25, true)); status = Ui.text(this, "", 14, false); content.addView(status);
        LinearLayout card = Ui.card(content, Color.WHITE); card.addView(Ui.text(this, tr("إرسال نسخة جديدة عبر الخادم، حتى 64 MiB. لا يتم استبدال ملف موجود بالاسم نفسه.", "Send new copies through the server, up to 64 MiB. Existing files with the same name are not replaced.", "Envie novas cópias pelo servidor, até 64 MiB. Arquivos existentes com o mesmo nome não são substituídos."), 14, false));
        // Picking a file copies its name into the name field only when no request is pending, so a
        // restored request keeps the name that load puts back from its first target.
        card.addView(Ui.text(this, tr("الملف المرفوع", "Uploaded file", "Arquivo enviado"), 16, true)); source = Ui.spinner(this); source.setContentDescription(tr("الملف المرفوع", "Uploaded file", "Arquivo enviado")); card.addView(source); source.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { public void onItemSelected(AdapterView<?> adapter, View view, int index, long item) { if (pending == null && index >= 0 && index < files.size()) name.setText(files.get(index).optString("name")); } public void onNothingSelected(AdapterView<?> adapter) {} });
        // The destination name is limited to one line of at most 180 characters.
        card.addView(Ui.text(this, tr("اسم النسخة على الأجهزة", "Name on destination devices", "Nome nos dispositivos de destino"), 16, true)); name = new EditText(this); name.setSingleLine(); name.setTextColor(Ui.INK); name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(180)}); card.addView(name);
        // Opens the folder dialog for the device selected in the destination spinner; with no
        // selection the position is out of range and nothing happens.
        card.addView(Ui.text(this, tr("جهاز الوجهة", "Destination device", "Dispositivo de destino"), 16, true)); card.addView(destination = Ui.spinner(this)); add = button(card, tr("اختيار مجلد الوجهة", "Choose destination folder", "Escolher pasta de destino"), false, () -> { int index = destination.getSelectedItemPosition(); if (index >= 0 && index < devices.size()) openFolder(devices.get(index)); }); card.addView(destinationRows = Ui.column(this));
        // The send label is chosen from pending at draw time, so a restored request shows the
        // retry label; the final locked(false) applies the initial enabled states, which already
        // disables the inputs when a request is restored.
        send = button(card, pending == null ? tr("مراجعة التوزيع", "Review distribution", "Revisar distribuição") : tr("إعادة المحاولة بنفس الطلب", "Retry same request", "Tentar o mesmo pedido"), true, this::review); button(content, tr("تحديث حالة التوزيع", "Refresh distribution status", "Atualizar distribuição"), false, this::refresh); historyRows = Ui.column(this); content.addView(historyRows); setContentView(scroll); Ui.safe(this, scroll); locked(false);
    }
    /**
     * Send needs only !busy, so a pending request can still be retried; every other input,
     * including each target row, also needs pending == null, so a request being retried cannot be
     * edited.
     */
    private void locked(boolean value) { busy = value; send.setEnabled(!busy); add.setEnabled(!busy && pending == null); source.setEnabled(!busy && pending == null); destination.setEnabled(!busy && pending == null); name.setEnabled(!busy && pending == null); for (int index = 0; index < destinationRows.getChildCount(); index++) destinationRows.getChildAt(index).setEnabled(!busy && pending == null); }
    /**
     * Issues two independent requests, each filling its own spinner in the same order as its
     * backing list, so a spinner position indexes devices or files directly. A file qualifies only
     * when ready, at most 64 × 1024 × 1024 = 67,108,864 bytes, and its name ends in a listed
     * extension, ignoring case: a ready 10 MB "Report.PDF" passes, "a.zip" does not. A missing
     * byte count reads as 0 and passes.
     */
    private void load() { try { call("dashboard", null, body -> { devices.clear(); JSONArray values = body.optJSONArray("devices"); List<String> names = new ArrayList<>(); for (int index = 0; values != null && index < values.length(); index++) { JSONObject value = values.getJSONObject(index); devices.add(value); names.add(value.optString("name")); } destination.setAdapter(Ui.adapter(this, names.toArray(new String[0]))); }); call("files-status", obj("deviceId", device), body -> { files.clear(); JSONArray values = body.optJSONArray("transfers"); List<String> names = new ArrayList<>(); for (int index = 0; values != null && index < values.length(); index++) { JSONObject value = values.getJSONObject(index); if (value.optString("state").equals("ready") && value.optLong("bytes") <= 64L * 1024L * 1024L && value.optString("name").matches("(?i).*\\.(txt|md|csv|pdf|docx|xlsx|pptx|odt|ods|odp|rtf|jpe?g|png|webp|gif|bmp|heic|avif|mp4|webm|mkv|mov|avi|m4v|wmv|mp3|wav|m4a|aac|ogg|flac|wma)$")) { files.add(value); names.add(value.optString("name")); } } source.setAdapter(Ui.adapter(this, names.toArray(new String[0]))); if (files.isEmpty()) status.setText(tr("ارفع ملفًا من جهازك أولًا ثم افتح التوزيع.", "Upload a device file first, then open distribution.", "Envie um arquivo do dispositivo antes de distribuir.")); if (pending != null) { JSONArray pendingTargets = pending.optJSONArray("targets"); if (pendingTargets != null && pendingTargets.length() > 0) name.setText(pendingTargets.getJSONObject(0).optString("name")); } }); } catch (Exception unimportant) {} }
    /**
     * Rebuilds one button per chosen folder; each captures its device id, so tapping it removes
     * that target and redraws the list.
     */
    private void showTargets() { destinationRows.removeAllViews(); for (JSONObject target : targets.values()) { String id = target.optString("deviceId"); button(destinationRows, target.optString("deviceName") + " · " + target.optString("folder") + "  ×", false, () -> { targets.remove(id); showTargets(); }).setEnabled(!busy && pending == null); } }
    // Every folder request bumps folderEpoch; responses tagged with an older epoch are ignored.
    private void openFolder(JSONObject target) { int[] epoch = {++folderEpoch}; LinearLayout layout = Ui.column(this); layout.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 8)); ScrollView scroll = new ScrollView(this); scroll.addView(layout); AlertDialog dialog = Ui.dialog(this).setTitle(tr("اختيار مجلد الوجهة", "Choose destination folder", "Escolher pasta de destino")).setView(scroll).setNegativeButton(android.R.string.cancel, null).create(); dialog.setOnDismissListener(ignored -> folderEpoch++); dialog.show(); showRoots(target, dialog, layout, epoch); }
    /**
     * Takes a fresh epoch and writes it into the shared holder, which stops callbacks from any
     * earlier browse or poll. When the device reports receiveAllowed false, only a hint appears;
     * otherwise each root button starts browsing that root at the top, with a null folder token
     * and offset 0.
     */
    private void showRoots(JSONObject target, AlertDialog dialog, LinearLayout layout, int[] currentEpoch) { int epoch = ++folderEpoch; currentEpoch[0] = epoch; layout.removeAllViews(); layout.addView(Ui.text(this, tr("جارٍ الاتصال…", "Connecting…", "Conectando…"), 15, false)); try { call("files-status", obj("deviceId", target.getString("id")), body -> { if (!dialog.isShowing() || epoch != folderEpoch) return; layout.removeAllViews(); if (!body.optBoolean("receiveAllowed")) { layout.addView(Ui.text(this, tr("فعّل إذن استقبال الملفات في برنامج جهاز الوجهة.", "Enable file receiving in the destination device app.", "Ative o recebimento no aplicativo de destino."), 15, false)); return; } JSONArray roots = body.optJSONArray("roots"); for (int index = 0; roots != null && index < roots.length(); index++) { JSONObject root = roots.getJSONObject(index); button(layout, root.optString("name"), false, () -> browse(target, root.optString("id"), null, 0, dialog, layout, currentEpoch)); } }); } catch (Exception unimportant) {} }
    /**
     * Asks for a listing of one folder, sending JSON null as the token for the root. The reply
     * carries a job id, and polling for it starts at attempt 0 under the epoch taken here.
     */
    private void browse(JSONObject target, String rootId, String parent, int offset, AlertDialog dialog, LinearLayout layout, int[] currentEpoch) { int epoch = ++folderEpoch; currentEpoch[0] = epoch; layout.removeAllViews(); layout.addView(Ui.text(this, tr("بانتظار قائمة الجهاز…", "Waiting for device listing…", "Aguardando lista do dispositivo…"), 15, false)); try { call("files-browse", obj("deviceId", target.getString("id"), "rootId", rootId, "token", parent == null ? JSONObject.NULL : parent, "offset", offset), request -> { if (dialog.isShowing() && epoch == folderEpoch) pollFolder(target, rootId, parent, request.getString("id"), dialog, layout, currentEpoch, epoch, 0); }); } catch (Exception unimportant) {} }
    /**
     * Stops silently if the dialog closed, a newer epoch exists or the app left the foreground. A
     * done job shows its directory, with subfolder buttons that browse their token from offset 0
     * and a "More" button that re-reads the same parent at nextOffset. "Use this folder" stores
     * the job id as listingId. Attempts 0 to 45 allow 46 polls with 45 waits of 1500 ms, about
     * 67.5 seconds, before the failure text appears.
     */
    private void pollFolder(JSONObject target, String rootId, String parent, String id, AlertDialog dialog, LinearLayout layout, int[] currentEpoch, int epoch, int attempt) { if (!dialog.isShowing() || epoch != folderEpoch || !foreground) return; try { call("files-job", obj("id", id), body -> { if (!dialog.isShowing() || epoch != folderEpoch) return; if (body.optString("state").equals("done")) { JSONObject result = body.getJSONObject("result"); layout.removeAllViews(); layout.addView(Ui.text(this, target.optString("name") + " · " + result.optString("directory"), 16, true)); button(layout, tr("اعتماد هذا المجلد", "Use this folder", "Usar esta pasta"), true, () -> { try { targets.put(target.getString("id"), obj("deviceId", target.getString("id"), "listingId", id, "deviceName", target.optString("name"), "folder", result.optString("directory"))); showTargets(); dialog.dismiss(); } catch (Exception ignored) {} }); button(layout, tr("المجلدات الرئيسية", "Root folders", "Pastas principais"), false, () -> showRoots(target, dialog, layout, currentEpoch)); JSONArray values = result.optJSONArray("entries"); for (int index = 0; values != null && index < values.length(); index++) { JSONObject entry = values.getJSONObject(index); if (entry.optString("kind").equals("directory")) button(layout, entry.optString("name"), false, () -> browse(target, rootId, entry.optString("token"), 0, dialog, layout, currentEpoch)); } if (!result.isNull("nextOffset")) button(layout, tr("عرض المزيد", "More", "Mais"), false, () -> browse(target, rootId, parent, result.optInt("nextOffset"), dialog, layout, currentEpoch)); } else if (body.optString("state").equals("failed") || attempt >= 45) { layout.removeAllViews(); layout.addView(Ui.text(this, tr("تعذر استعراض المجلد. أعد اختياره.", "Folder could not be opened. Select it again.", "Não foi possível abrir a pasta. Selecione novamente."), 15, false)); button(layout, tr("المجلدات الرئيسية", "Root folders", "Pastas principais"), false, () -> showRoots(target, dialog, layout, currentEpoch)); } else handler.postDelayed(() -> pollFolder(target, rootId, parent, id, dialog, layout, currentEpoch, epoch, attempt + 1), 1500); }); } catch (Exception unimportant) {} }
    /**
     * Without a pending request, this needs a valid file index and at least one target, and it
     * builds a request with a random UUID and one entry per target, all sharing the current name.
     * With a pending request it is reused unchanged. The confirmation lists folders from targets.
     * Cancel, Back or a tap outside drops a fresh request, but keeps one whose button already shows
     * the retry label, so its requestId survives.
     */
    private void review() { if (busy) return; try { if (pending == null) { int sourceIndex = source.getSelectedItemPosition(); if (sourceIndex < 0 || sourceIndex >= files.size() || targets.isEmpty()) { status.setText(tr("اختر ملفًا ومجلد وجهة واحدًا على الأقل.", "Choose a file and at least one destination folder.", "Escolha um arquivo e ao menos uma pasta.")); return; } JSONArray values = new JSONArray(); for (JSONObject target : targets.values()) values.put(obj("deviceId", target.getString("deviceId"), "listingId", target.getString("listingId"), "name", name.getText().toString())); pending = obj("requestId", UUID.randomUUID().toString(), "sourceId", files.get(sourceIndex).getString("id"), "targets", values); } StringBuilder message = new StringBuilder(name.getText()).append("\n\n"); for (JSONObject value : targets.values()) message.append(value.optString("deviceName")).append(" · ").append(value.optString("folder")).append("\n"); message.append(tr("\nالإرسال عبر الخادم. تبقى النسخ التي وصلت عند إلغاء الإرسال المتبقي.", "\nDelivery uses the server. Cancelling remaining deliveries keeps copies already delivered.", "\nO envio usa o servidor. Cancelar os envios restantes mantém as cópias já entregues.")); DialogInterface.OnClickListener cancel = (ignored, choice) -> { if (!send.getText().toString().equals(tr("إعادة المحاولة بنفس الطلب", "Retry same request", "Tentar o mesmo pedido"))) { pending = null; locked(false); } }; Ui.dialog(this).setTitle(tr("تأكيد توزيع الملف", "Confirm distribution", "Confirmar distribuição")).setMessage(message).setPositiveButton(tr("تأكيد الإرسال", "Confirm delivery", "Confirmar envio"), (ignored, choice) -> submit()).setNegativeButton(android.R.string.cancel, cancel).setOnCancelListener(dialog -> cancel.onClick(dialog, 0)).show(); locked(false); } catch (Exception exception) { status.setText(tr("تعذر تجهيز الطلب", "Could not prepare request", "Falha ao preparar pedido")); } }
    /**
     * Sends the snapshot taken here on Api.IO with inputs locked. Success clears pending and
     * refreshes the history. A 4xx Api.Failure also clears it, so the next review builds a new
     * request. Any other failure, such as a network error or a 5xx, keeps it, and the button
     * offers to resend the same requestId.
     */
    private void submit() { JSONObject request = pending; if (request == null || busy) return; locked(true); Api.IO.execute(() -> { try { Api.call("files-distribution-create", request, device); runOnUiThread(() -> { if (isDestroyed()) return; pending = null; send.setText(tr("مراجعة التوزيع", "Review distribution", "Revisar distribuição")); locked(false); status.setText(tr("تم تجهيز التوزيع؛ راجع نتيجة كل جهاز أدناه.", "Distribution prepared; check each device below.", "Distribuição preparada; confira cada dispositivo abaixo.")); refresh(); }); } catch (Exception exception) { runOnUiThread(() -> { if (isDestroyed()) return; if (exception instanceof Api.Failure && ((Api.Failure)exception).status >= 400 && ((Api.Failure)exception).status < 500) pending = null; send.setText(pending == null ? tr("مراجعة التوزيع", "Review distribution", "Revisar distribuição") : tr("إعادة المحاولة بنفس الطلب", "Retry same request", "Tentar o mesmo pedido")); locked(false); status.setText(Api.error(this, exception)); }); } }); }
    /**
     * Maps server item states to labels; values outside the switch, such as "uploading", are shown
     * as received.
     */
    private String state(String value) { switch (value) { case "queued": return tr("بانتظار الجهاز", "Waiting for device", "Aguardando dispositivo"); case "receiving": return tr("جارٍ الإرسال للجهاز", "Delivering to device", "Enviando ao dispositivo"); case "done": return tr("تم الحفظ على الجهاز", "Saved on device", "Salvo no dispositivo"); case "failed": return tr("توقفت العملية", "Operation stopped", "Operação interrompida"); case "staging": return tr("جارٍ تجهيز الملف", "Preparing file", "Preparando arquivo"); default: return value; } }
    /**
     * The refreshing flag keeps one list request in flight and is cleared by the always step or
     * the catch. Each item's progress is deviceBytes × 100 / max(1, expected), capped at 100: 30
     * MB of 120 MB gives 25, and a zero expected size divides by 1. A batch with any staging,
     * uploading, queued or receiving item gets a cancel button that refreshes after the server
     * replies.
     */
    private void refresh() { if (refreshing) return; refreshing = true; try { call("files-distribution-list", obj(), body -> { historyRows.removeAllViews(); JSONArray values = body.optJSONArray("batches"); for (int index = 0; values != null && index < values.length(); index++) { JSONObject batch = values.getJSONObject(index); LinearLayout card = Ui.card(historyRows, Color.WHITE); card.addView(Ui.text(this, tr("التوزيع عبر الخادم", "Distribution through server", "Distribuição pelo servidor"), 17, true)); JSONArray items = batch.optJSONArray("items"); boolean active = false; for (int itemIndex = 0; items != null && itemIndex < items.length(); itemIndex++) { JSONObject item = items.getJSONObject(itemIndex); card.addView(Ui.text(this, item.optString("deviceName") + " · " + item.optString("name"), 15, true)); card.addView(Ui.text(this, state(item.optString("state")), 14, false)); ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); bar.setProgress((int)Math.min(100.0, item.optLong("deviceBytes") * 100.0 / Math.max(1L, item.optLong("expected")))); card.addView(bar); if (!item.isNull("error")) card.addView(Ui.text(this, item.optString("error"), 13, false)); active |= Arrays.asList("staging", "uploading", "queued", "receiving").contains(item.optString("state")); } if (active) button(card, tr("إلغاء الإرسال المتبقي", "Cancel remaining deliveries", "Cancelar envios restantes"), false, () -> Ui.dialog(this).setMessage(tr("إلغاء الإرسال المتبقي؟ النسخ التي وصلت تبقى على أجهزتها.", "Cancel remaining deliveries? Copies already delivered stay on their devices.", "Cancelar envios restantes? Cópias já entregues permanecem nos dispositivos.")).setPositiveButton(android.R.string.ok, (ignored, choice) -> { try { call("files-distribution-cancel", obj("id", batch.getString("id")), done -> refresh()); } catch (Exception unimportant) {} }).setNegativeButton(android.R.string.cancel, null).show()); } if (values == null || values.length() == 0) historyRows.addView(Ui.text(this, tr("لا توجد عمليات توزيع بعد.", "No distributions yet.", "Nenhuma distribuição ainda."), 15, false)); }, () -> refreshing = false); } catch (Exception unimportant) { refreshing = false; } }
    /**
     * onResume posts poll so the history loads at once. onStop clears foreground, bumps
     * folderEpoch so an open folder dialog ignores late replies, and removes every handler
     * callback. The pending request is saved as JSON text for onCreate to restore.
     */
    @Override protected void onResume() { super.onResume(); foreground = true; handler.post(poll); } @Override protected void onStop() { foreground = false; folderEpoch++; handler.removeCallbacksAndMessages(null); super.onStop(); } @Override protected void onSaveInstanceState(Bundle state) { if (pending != null) state.putString("pending", pending.toString()); super.onSaveInstanceState(state); } @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); super.onDestroy(); }
}
