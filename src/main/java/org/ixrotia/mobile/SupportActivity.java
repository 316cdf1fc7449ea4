/*
 * Shows a support screen for one paired device, polling a "support-status" call every four seconds
 * while the screen is visible and rebuilding result cards from the jobs it returns. Action buttons
 * are enabled only when the last status reply reported permission. confirm builds each request
 * with a fresh random requestId and, for disruptive kinds, shows a dialog before handing it to
 * send. send keeps the request in retry until the server accepts it, rejects it with a status
 * below 500, or a later status reply lists a job with the same id. While retry is set, new actions
 * stay disabled and only the retry button can resend that same request, which also survives
 * activity recreation through the saved instance state.
 */
package org.ixrotia.mobile;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Support operations, open-application list, and retry of unconfirmed requests. */
public class SupportActivity extends NumberActivity {
  /**
   * key holds the last rendered snapshot (jobs text plus the allowed flag) and starts empty, so
   * the first successful refresh always builds the cards.
   */
  private String device, key = "";
  /**
   * allowed mirrors the last status reply; foreground is true between onResume and onStop; loading
   * and sending stop refresh and send from overlapping.
   */
  private boolean allowed, foreground, loading, sending;
  /**
   * The request sent but not yet confirmed; while it is non-null every action button is disabled
   * and a new action cannot start.
   */
  private JSONObject retry;
  private TextView permission, restart, status;
  private LinearLayout actions, results;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Reschedules itself every 4000 ms only while foreground is true; onStop clears the flag and
   * removes queued callbacks, which ends the loop.
   */
  private final Runnable poll = new Runnable() { public void run() {
    if (!foreground) return; refresh(); handler.postDelayed(this, 4000);
  }};

  /**
   * Builds a JSONObject from alternating key and value arguments, e.g. obj("deviceId", d) gives
   * {"deviceId": d}; an odd count throws on values[i + 1], and a non-String key throws a
   * ClassCastException.
   */
  private JSONObject obj(Object...values) throws Exception {
    JSONObject object = new JSONObject();
    for (int i = 0; i < values.length; i += 2) object.put((String) values[i], values[i + 1]);
    return object;
  }

  /**
   * Passes the three localized variants of one text to Ui.tr, which returns the one to show.
   */
  private String tr(String a, String e, String p) { return Ui.tr(this, a, e, p); }

  /**
   * Title for a request kind, used on buttons, dialogs and result cards; an unknown kind is shown
   * as its raw string.
   */
  private String label(String kind) {
    return switch (kind) {
      case "diagnostics" -> tr("\u0641\u062d\u0635 \u0645\u0648\u0627\u0631\u062f \u0627\u0644\u062c\u0647\u0627\u0632",
          "Check device resources", "Verificar recursos");
      case "apps" -> tr("\u0627\u0644\u062a\u0637\u0628\u064a\u0642\u0627\u062a \u0627\u0644\u0645\u0641\u062a\u0648\u062d\u0629",
          "Open applications", "Aplicativos abertos");
      case "close-app" -> tr("\u0637\u0644\u0628 \u0625\u063a\u0644\u0627\u0642 \u0627\u0644\u062a\u0637\u0628\u064a\u0642",
          "Request normal app close", "Solicitar fechamento normal");
      case "reopen-app" -> tr("\u0625\u0639\u0627\u062f\u0629 \u0641\u062a\u062d \u0627\u0644\u062a\u0637\u0628\u064a\u0642",
          "Reopen application", "Reabrir aplicativo");
      case "clear-cache" -> tr("\u062a\u0646\u0638\u064a\u0641 \u0643\u0627\u0634 DEVICE HOME \u0641\u0642\u0637",
          "Clear only DEVICE HOME cache", "Limpar apenas o cache do DEVICE HOME");
      case "restart" -> tr("\u0625\u0639\u0627\u062f\u0629 \u062a\u0634\u063a\u064a\u0644 \u0627\u0644\u0644\u0627\u0628\u062a\u0648\u0628",
          "Restart laptop", "Reiniciar computador");
      case "cancel-restart" -> tr("\u0625\u0644\u063a\u0627\u0621 \u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u062a\u0634\u063a\u064a\u0644",
          "Cancel restart", "Cancelar rein\u00edcio");
      default -> kind;
    };
  }

  /**
   * Only reopen-app, close-app and restart have their own text; every other kind gets the cache
   * text, which is how confirm's clear-cache dialog gets its message.
   */
  private String explain(String kind) {
    return switch (kind) {
      case "reopen-app" -> tr("\u064a\u0641\u062a\u062d \u0646\u0641\u0633 \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0628\u0639\u062f \u0627\u0644\u062a\u062d\u0642\u0642 \u0645\u0646 \u0645\u0644\u0641\u0647\u060c \u062f\u0648\u0646 \u0623\u0648\u0627\u0645\u0631 \u0625\u0636\u0627\u0641\u064a\u0629.",
          "Launch the same verified application without extra commands.",
          "Abra o mesmo aplicativo verificado, sem comandos extras.");
      case "close-app" -> tr("\u064a\u064f\u0637\u0644\u0628 \u0627\u0644\u0625\u063a\u0644\u0627\u0642 \u0627\u0644\u0639\u0627\u062f\u064a \u0641\u0642\u0637. \u0625\u0630\u0627 \u0638\u0647\u0631 \u0637\u0644\u0628 \u062d\u0641\u0638\u060c \u0644\u0646 \u064a\u064f\u0641\u0631\u0636 \u0627\u0644\u0625\u063a\u0644\u0627\u0642.",
          "Only normal closing is requested. An unsaved-work prompt will not be forced closed.",
          "Apenas o fechamento normal \u00e9 solicitado. Avisos de trabalho n\u00e3o salvo n\u00e3o s\u00e3o for\u00e7ados.");
      case "restart" -> tr("\u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u062a\u0634\u063a\u064a\u0644 \u0628\u0639\u062f 60 \u062b\u0627\u0646\u064a\u0629. \u064a\u0645\u0643\u0646 \u0625\u0644\u063a\u0627\u0624\u0647\u0627 \u0647\u0646\u0627 \u0623\u0648 \u0645\u0646 \u0623\u064a\u0642\u0648\u0646\u0629 \u0627\u0644\u0628\u0631\u0646\u0627\u0645\u062c \u0628\u062c\u0627\u0646\u0628 \u0627\u0644\u0633\u0627\u0639\u0629. \u0644\u0627 \u064a\u064f\u0641\u0631\u0636 \u0625\u063a\u0644\u0627\u0642 \u0627\u0644\u0639\u0645\u0644 \u063a\u064a\u0631 \u0627\u0644\u0645\u062d\u0641\u0648\u0638.",
          "Restart after 60 seconds. Cancel here or from the device tray icon. Unsaved work is not forcibly closed.",
          "Reinicie ap\u00f3s 60 segundos. Cancele aqui ou no \u00edcone da bandeja. Trabalho n\u00e3o salvo n\u00e3o ser\u00e1 fechado \u00e0 for\u00e7a.");
      default -> tr("\u064a\u064f\u0646\u0638\u0651\u064e\u0641 \u0643\u0627\u0634 DEVICE HOME \u0641\u0642\u0637. \u0645\u0644\u0641\u0627\u062a\u0643 \u0648\u0643\u0627\u0634 \u0627\u0644\u0628\u0631\u0627\u0645\u062c \u0627\u0644\u0623\u062e\u0631\u0649 \u0644\u0627 \u062a\u062a\u063a\u064a\u0631.",
          "Only DEVICE HOME cache is cleared. Your files and other applications' caches stay unchanged.",
          "Apenas o cache do DEVICE HOME ser\u00e1 limpo. Seus arquivos e caches de outros aplicativos n\u00e3o mudam.");
    };
  }

  /**
   * Each child of actions is enabled only when permission is allowed, nothing is sending and no
   * retry is pending, so this must run after any of those three changes.
   */
  private void controls() {
    for (int i = 0; i < actions.getChildCount(); i++)
      actions.getChildAt(i).setEnabled(allowed && !sending && retry == null);
  }

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    // Empty when no device has been saved; that value is still sent as deviceId.
    device = getSharedPreferences("mobile", MODE_PRIVATE).getString("device", "");
    // Restores a pending request after recreation; unreadable JSON is ignored and leaves retry
    // null.
    try { if (state != null && state.getString("retry") != null) retry = new JSONObject(state.getString("retry")); }
    catch (Exception ignored) {}
    ScrollView scroll = new ScrollView(this); LinearLayout root = Ui.column(this);
    root.setPadding(Ui.dp(this, 18), Ui.dp(this, 16), Ui.dp(this, 18), Ui.dp(this, 24));
    root.setBackgroundColor(Ui.PAPER); scroll.addView(root);
    Ui.button(root, tr("\u0631\u062c\u0648\u0639", "Back", "Voltar"), false, this::finish);
    root.addView(Ui.text(this, tr("\u0627\u0644\u062f\u0639\u0645 \u0648\u0627\u0644\u0635\u064a\u0627\u0646\u0629", "Support and maintenance",
        "Suporte e manuten\u00e7\u00e3o"), 25, true));
    permission = Ui.text(this, "", 14, false); root.addView(permission);
    actions = Ui.column(this); root.addView(actions);
    // Only these five kinds get top-level buttons; close-app and reopen-app need a token that
    // comes from a job result card.
    for (String kind : new String[] { "diagnostics", "apps", "clear-cache", "restart", "cancel-restart" })
      Ui.button(actions, label(kind), false, () -> confirm(kind, null, null));
    restart = Ui.text(this, "", 15, true); root.addView(restart);
    status = Ui.text(this, "", 14, false); root.addView(status);
    Ui.button(root, tr("\u062a\u062d\u062f\u064a\u062b \u062d\u0627\u0644\u0629 \u0627\u0644\u062f\u0639\u0645", "Refresh support status",
        "Atualizar estado do suporte"), false, this::refresh);
    // Resends the very same object, so the requestId stays the one first generated; presses do
    // nothing while sending or when nothing is pending.
    Ui.button(root, tr("\u0625\u0639\u0627\u062f\u0629 \u0625\u0631\u0633\u0627\u0644 \u0627\u0644\u0637\u0644\u0628 \u063a\u064a\u0631 \u0627\u0644\u0645\u0624\u0643\u062f \u0628\u0646\u0641\u0633 \u0631\u0642\u0645\u0647",
        "Retry unconfirmed request with the same ID", "Reenviar pedido incerto com o mesmo ID"),
        false, () -> { if (retry != null && !sending) send(retry); });
    // Runs once at build time so the action buttons start disabled, since allowed stays false
    // until the first status reply.
    results = Ui.column(this); root.addView(results); controls();
    setContentView(scroll); Ui.safe(this, scroll);
  }

  /**
   * Silently returns when permission is missing, a send is running, a retry is pending or
   * LocalLock is not ready; token identifies an app from a result, and name is shown above the
   * explanation.
   */
  private void confirm(String kind, String token, String name) {
    if (!allowed || sending || retry != null || !LocalLock.ready()) return;
    try {
      JSONObject request = obj("deviceId", device, "kind", kind, "requestId", UUID.randomUUID().toString());
      if (token != null) request.put("token", token);
      // These four kinds get confirm:true and a dialog, while diagnostics, apps and cancel-restart
      // are sent at once; the request and its requestId are built before the dialog, so confirming
      // sends that same request.
      if (Arrays.asList("close-app", "reopen-app", "clear-cache", "restart").contains(kind)) {
        request.put("confirm", true); Ui.dialog(this).setTitle(label(kind))
            .setMessage((name == null ? "" : name + "\n") + explain(kind))
            .setPositiveButton(tr("\u062a\u0623\u0643\u064a\u062f \u0627\u0644\u062a\u0646\u0641\u064a\u0630", "Confirm action", "Confirmar a\u00e7\u00e3o"),
                (dialog, ignored) -> send(request)).setNegativeButton(android.R.string.cancel, null).show(); return;
      } send(request);
    } catch (Exception ignored) {}
  }

  private void send(JSONObject request) {
    // retry is set before the network call, so a failure or a recreation mid-call leaves the
    // request available for resending.
    if (sending || !LocalLock.ready()) return; sending = true; retry = request; controls();
    status.setText(tr("\u062c\u0627\u0631\u064d \u0625\u0631\u0633\u0627\u0644 \u0637\u0644\u0628 \u0627\u0644\u062f\u0639\u0645\u2026", "Sending support request\u2026",
        "Enviando pedido de suporte\u2026"));
    // The call runs on Api.IO and posts back to the main thread: first the success or failure
    // handler, then the finally step that clears sending, re-enables the buttons and triggers a
    // refresh.
    Api.IO.execute(() -> { try { Api.call("support-request", request, device);
        // A normal return counts as confirmed, so the pending request is dropped.
        runOnUiThread(() -> { if (isDestroyed()) return; retry = null; status.setText(tr("\u062a\u0645 \u0625\u0631\u0633\u0627\u0644 \u0627\u0644\u0637\u0644\u0628\u061b \u0631\u0627\u062c\u0639 \u0646\u062a\u064a\u062c\u062a\u0647 \u0623\u062f\u0646\u0627\u0647.",
            "Request sent; check the result below.", "Pedido enviado; confira o resultado abaixo.")); }); }
      catch (Exception error) { runOnUiThread(() -> { if (isDestroyed()) return;
        // An Api.Failure with status below 500 (e.g. 409) also drops the pending request; a 503 or
        // a non-Failure exception such as a network error keeps it for the retry button.
        if (error instanceof Api.Failure failure && failure.status < 500) retry = null; status.setText(Api.error(this, error)); });
      } finally { runOnUiThread(() -> { if (isDestroyed()) return; sending = false; controls(); refresh(); }); }});
  }

  /**
   * Bytes to MiB with one decimal, using Locale.ROOT for a dot separator, e.g. 1572864 becomes
   * "1.5 MiB".
   */
  private String size(long value) { return String.format(Locale.ROOT, "%.1f MiB", value / 1024.0 / 1024.0); }

  /**
   * Any state other than queued, running or done, including a missing one, is shown as stopped.
   */
  private String state(String value) {
    return switch (value) {
      case "queued" -> tr("\u0628\u0627\u0646\u062a\u0638\u0627\u0631 \u0627\u0644\u062c\u0647\u0627\u0632", "Waiting for device",
          "Aguardando dispositivo");
      case "running" -> tr("\u062c\u0627\u0631\u064d \u0627\u0644\u062a\u0646\u0641\u064a\u0630", "Running", "Executando");
      case "done" -> tr("\u0648\u0635\u0644\u062a \u0646\u062a\u064a\u062c\u0629 \u0627\u0644\u062a\u0646\u0641\u064a\u0630", "Result received",
          "Resultado recebido");
      default -> tr("\u062a\u0648\u0642\u0641 \u0627\u0644\u0637\u0644\u0628", "Request stopped", "Pedido interrompido");
    };
  }

  /**
   * Unrecognized or empty error codes fall back to the generic unconfirmed message.
   */
  private String error(String code) {
    return switch (code) {
      case "expired" -> tr("\u0627\u0646\u062a\u0647\u062a \u0627\u0644\u0645\u0647\u0644\u0629 \u062f\u0648\u0646 \u0646\u062a\u064a\u062c\u0629 \u0645\u0624\u0643\u062f\u0629.",
          "Timed out without a confirmed result.", "Tempo esgotado sem resultado confirmado.");
      case "busy" -> tr("\u0627\u0644\u062c\u0647\u0627\u0632 \u0645\u0634\u063a\u0648\u0644 \u0628\u0627\u0644\u0628\u062b \u0623\u0648 \u0627\u0644\u0646\u0642\u0644 \u0623\u0648 \u0627\u0644\u062a\u062d\u062f\u064a\u062b.",
          "Device is busy with a stream, transfer or update.",
          "Dispositivo ocupado com transmiss\u00e3o, transfer\u00eancia ou atualiza\u00e7\u00e3o.");
      case "permission-disabled" -> tr("\u0625\u0630\u0646 \u0627\u0644\u062f\u0639\u0645 \u0645\u062a\u0648\u0642\u0641.", "Support permission is disabled.",
          "Permiss\u00e3o de suporte desativada.");
      case "app-expired" -> tr("\u0627\u0646\u062a\u0647\u0649 \u0627\u062e\u062a\u064a\u0627\u0631 \u0627\u0644\u062a\u0637\u0628\u064a\u0642\u061b \u062d\u062f\u0651\u062b \u0642\u0627\u0626\u0645\u062a\u0647.",
          "Application selection expired; refresh the list.", "Sele\u00e7\u00e3o expirada; atualize a lista.");
      case "app-changed" -> tr("\u062a\u063a\u064a\u0651\u0631 \u0645\u0644\u0641 \u0627\u0644\u062a\u0637\u0628\u064a\u0642\u061b \u0623\u0639\u062f \u0627\u062e\u062a\u064a\u0627\u0631\u0647.",
          "Application file changed; select it again.", "O aplicativo mudou; selecione novamente.");
      default -> tr("\u0644\u0645 \u062a\u062a\u0623\u0643\u062f \u0627\u0644\u0639\u0645\u0644\u064a\u0629\u061b \u0631\u0627\u062c\u0639 \u062d\u0627\u0644\u0629 \u0627\u0644\u062c\u0647\u0627\u0632.",
          "Action was not confirmed; check the device.", "A\u00e7\u00e3o n\u00e3o confirmada; confira o dispositivo.");
    };
  }

  /**
   * Skipped while another status call is in flight or the screen is not in the foreground; loading
   * is cleared on the main thread after the reply is handled.
   */
  private void refresh() {
    if (loading || !foreground) return; loading = true;
    Api.IO.execute(() -> { try {
        JSONObject object = Api.call("support-status", obj("deviceId", device), device);
        // A missing allowed field reads as false, which keeps the actions disabled.
        runOnUiThread(() -> { if (isDestroyed()) return; allowed = object.optBoolean("allowed");
          // The permission line is picked in priority order: not capable first, then not allowed,
          // then enabled.
          permission.setText(!object.optBoolean("capable") ? tr("\u062d\u062f\u0651\u062b \u0628\u0631\u0646\u0627\u0645\u062c \u0627\u0644\u0644\u0627\u0628\u062a\u0648\u0628 \u0644\u062a\u0641\u0639\u064a\u0644 \u0645\u0631\u0643\u0632 \u0627\u0644\u0635\u064a\u0627\u0646\u0629.",
                "Update the laptop app to enable maintenance.", "Atualize o aplicativo do computador para ativar manuten\u00e7\u00e3o.")
              : !allowed ? tr("\u0641\u0639\u0651\u0644 \u0625\u0630\u0646 \u0627\u0644\u062f\u0639\u0645 \u0648\u0627\u0644\u0635\u064a\u0627\u0646\u0629 \u0645\u0646 \u0628\u0631\u0646\u0627\u0645\u062c \u0627\u0644\u062c\u0647\u0627\u0632.",
                "Enable support and maintenance in the device app.", "Ative suporte e manuten\u00e7\u00e3o no aplicativo do dispositivo.")
              : tr("\u0627\u0644\u062f\u0639\u0645 \u0648\u0627\u0644\u0635\u064a\u0627\u0646\u0629 \u0645\u0641\u0639\u0651\u0644\u0627\u0646 \u0628\u0625\u0630\u0646 \u0645\u062d\u0641\u0648\u0638 \u0639\u0644\u0649 \u0627\u0644\u062c\u0647\u0627\u0632.",
                "Support is enabled by saved permission on the device.", "Suporte ativado por permiss\u00e3o salva no dispositivo."));
          // A missing restartAt reads as 0, so the pending-restart text appears only for a time
          // later than the phone's clock.
          controls(); long schedule = object.optLong("restartAt");
          restart.setText(schedule > System.currentTimeMillis() ? tr("\u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u062a\u0634\u063a\u064a\u0644 \u0645\u0639\u0644\u0651\u0642\u0629\u061b \u064a\u0645\u0643\u0646\u0643 \u0625\u0644\u063a\u0627\u0624\u0647\u0627.",
              "Restart is pending; you can cancel it.", "Rein\u00edcio pendente; voc\u00ea pode cancelar.") : "");
          JSONArray jobs = object.optJSONArray("jobs");
          // Clears the pending request when a job with its requestId is listed, confirming it even
          // if the send reply was lost; this runs before the unchanged-snapshot return below.
          if (retry != null) for (int i = 0; jobs != null && i < jobs.length(); i++)
            if (jobs.optJSONObject(i).optString("id").equals(retry.optString("requestId"))) { retry = null; controls(); break; }
          // The snapshot is the jobs text followed by the flag, e.g. "[...]true", or "nulltrue"
          // with no jobs; when it matches key the cards are left as they are instead of being
          // rebuilt every poll.
          String next = jobs + "" + allowed; if (next.equals(key)) return; key = next; results.removeAllViews();
          // Only the first diagnostics job and the first apps job with a result get detail lines;
          // later ones of those kinds show only title, state and error.
          Set<String> shown = new HashSet<>();
          for (int i = 0; jobs != null && i < jobs.length(); i++) { JSONObject item = jobs.optJSONObject(i);
            String kind = item.optString("kind"); LinearLayout card = Ui.card(results, Color.WHITE);
            card.addView(Ui.text(this, label(kind), 18, true));
            card.addView(Ui.text(this, state(item.optString("state")), 14, false));
            // An error line is added only when the job has a non-null error.
            if (!item.isNull("error")) card.addView(Ui.text(this, error(item.optString("error")), 14, false));
            // Jobs without a result object end after title, state and error.
            JSONObject data = item.optJSONObject("result"); if (data == null) continue;
            if (kind.equals("diagnostics") && shown.add(kind)) {
              // cpuPercent may be null, in which case a waiting message is shown; otherwise one
              // decimal with a percent sign, e.g. 12.34 becomes "12.3%".
              card.addView(Ui.text(this, tr("\u0627\u0644\u0645\u0639\u0627\u0644\u062c: ", "CPU: ", "CPU: ")
                  + (data.isNull("cpuPercent") ? tr("\u064a\u062a\u0648\u0641\u0631 \u0628\u0639\u062f \u0641\u062d\u0635 \u062b\u0627\u0646\u064d",
                      "Available after a second check", "Dispon\u00edvel ap\u00f3s nova verifica\u00e7\u00e3o")
                      : String.format(Locale.ROOT, "%.1f%%", data.optDouble("cpuPercent"))), 15, false));
              card.addView(Ui.text(this, tr("\u0627\u0644\u0630\u0627\u0643\u0631\u0629 \u0627\u0644\u0645\u062a\u0627\u062d\u0629: ", "Free memory: ", "Mem\u00f3ria livre: ")
                  + size(data.optLong("memoryFree")) + " / " + size(data.optLong("memoryTotal")), 15, false));
              card.addView(Ui.text(this, tr("\u0627\u0644\u0645\u0633\u0627\u062d\u0629 \u0627\u0644\u0645\u062a\u0627\u062d\u0629: ", "Free disk: ", "Espa\u00e7o livre: ")
                  + size(data.optLong("diskFree")) + " / " + size(data.optLong("diskTotal")), 15, false));
            } else if (kind.equals("apps") && shown.add(kind)) {
              JSONArray apps = data.optJSONArray("apps");
              for (int j = 0; apps != null && j < apps.length(); j++) { JSONObject app = apps.optJSONObject(j);
                // Each listed app gets its own close button carrying that app's token, and its
                // name is shown in the confirmation dialog.
                String name = app.optString("name"), token = app.optString("token");
                Ui.button(card, label("close-app") + " \u00b7 " + name, false, () -> confirm("close-app", token, name));
              }
            } else if (kind.equals("close-app")) {
              card.addView(Ui.text(this, data.optBoolean("closed") ? tr("\u0623\u064f\u063a\u0644\u0642 \u0627\u0644\u062a\u0637\u0628\u064a\u0642.",
                  "Application closed.", "Aplicativo fechado.") : tr("\u0644\u0645 \u064a\u063a\u0644\u0642 \u0627\u0644\u062a\u0637\u0628\u064a\u0642\u061b \u0642\u062f \u064a\u0646\u062a\u0638\u0631 \u062d\u0641\u0638 \u0627\u0644\u0639\u0645\u0644 \u0623\u0648 \u062a\u0623\u0643\u064a\u062f\u064b\u0627 \u0639\u0644\u0649 \u0627\u0644\u062c\u0647\u0627\u0632.",
                  "Application stayed open; it may need a save or confirmation on the device.",
                  "Aplicativo permaneceu aberto; pode aguardar salvamento ou confirma\u00e7\u00e3o."), 15, false));
              // The reopen button appears only when the close result carries a reopenToken, and it
              // passes the name from the same result.
              if (!data.isNull("reopenToken")) Ui.button(card, label("reopen-app"), false,
                  () -> confirm("reopen-app", data.optString("reopenToken"), data.optString("name")));
            } else if (kind.equals("clear-cache")) card.addView(Ui.text(this, size(data.optLong("beforeBytes"))
                + " \u2192 " + size(data.optLong("afterBytes")), 15, false));
            else if (kind.equals("reopen-app")) card.addView(Ui.text(this, tr("\u0628\u062f\u0623 \u062a\u0634\u063a\u064a\u0644 \u0627\u0644\u062a\u0637\u0628\u064a\u0642\u061b \u0642\u062f \u064a\u062d\u062a\u0627\u062c \u0628\u0639\u0636 \u0627\u0644\u0648\u0642\u062a \u0644\u0639\u0631\u0636 \u0646\u0627\u0641\u0630\u062a\u0647.",
                "Application launched; its window may take a moment to appear.",
                "Aplicativo iniciado; a janela pode demorar um momento."), 15, false));
          }});
      } catch (Exception error) { runOnUiThread(() -> { if (!isDestroyed()) status.setText(Api.error(this, error)); });
      } finally { runOnUiThread(() -> loading = false); }});
  }

  /**
   * Posting poll right away runs refresh immediately, then keeps the four-second cycle going.
   */
  @Override protected void onResume() { super.onResume(); foreground = true; handler.post(poll); }
  /**
   * Removing all callbacks stops the poll loop along with any other queued posts on this handler.
   */
  @Override protected void onStop() { foreground = false; handler.removeCallbacksAndMessages(null); super.onStop(); }
  @Override protected void onSaveInstanceState(Bundle state) {
    // Stores the pending request as JSON text, which onCreate parses back into retry.
    if (retry != null) state.putString("retry", retry.toString()); super.onSaveInstanceState(state);
  }
  /**
   * Clears queued posts so no poll runs after the activity is gone.
   */
  @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); super.onDestroy(); }
}
