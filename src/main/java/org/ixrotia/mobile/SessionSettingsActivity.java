/*
 * Screen that reads and sets the idle sign-out limit through the "parent-activity" endpoint.
 * onCreate builds the views and calls load. load fetches the current minutes, passes them to
 * SessionIdle.accept and maps them onto a spinner of presets; save checks the choice, sends it,
 * and passes the reply to SessionIdle in the same way. The busy flag keeps one request at a time
 * and, together with loaded, decides in controls which inputs are enabled. Replies are dropped if
 * the activity was destroyed or Api.privateEpoch changed meanwhile.
 */
package org.ixrotia.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;

public class SessionSettingsActivity extends NumberActivity {
    /**
     * Matches the spinner entries by index: 0 turns the timeout off, and -1 marks the custom
     * entry, whose value is read from the text field.
     */
    private final int[] choices = {0, 5, 10, 15, 30, 60, 120, -1};
    private Spinner preset; private EditText custom; private TextView status;
    private Button save; private LinearLayout content;
    /**
     * loaded turns true only after a successful load, so saving is impossible until the current
     * value is known.
     */
    private boolean loaded, busy;
    static void open(Activity owner) {
        owner.startActivity(new Intent(owner, SessionSettingsActivity.class));
    }


    /**
     * Passes the Arabic, English and Portuguese strings to Ui.tr, which returns the one to show.
     */
    private String tr(String arabic, String english, String portuguese) {
        return Ui.tr(this, arabic, english, portuguese);
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = Ui.column(this); root.setBackgroundColor(Ui.PAPER);
        LinearLayout top = Ui.column(this); top.setPadding(Ui.dp(this, 18), 0, Ui.dp(this, 18), 0);
        Ui.button(top, tr("رجوع", "Back", "Voltar"), false, this::finish);
        top.addView(Ui.text(this, tr("مدة الجلسة وتسجيل الخروج",
                "Session duration and sign-out", "Duração da sessão e saída"), 23, true));
        root.addView(top);
        ScrollView scroll = new ScrollView(this);
        content = Ui.column(this); content.setPadding(Ui.dp(this, 18), Ui.dp(this, 12), Ui.dp(this, 18), Ui.dp(this, 24));
        // A height of 0 with weight 1 lets the scroll area fill the space below the header.
        scroll.addView(content); root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout card = Ui.card(content, Ui.SURFACE);
        card.addView(Ui.text(this, tr("تسجيل الخروج بعد عدم التفاعل",
                "Sign out after inactivity", "Sair após inatividade"), 18, true));
        preset = Ui.spinner(this); preset.setAdapter(Ui.adapter(this, new String[]{tr("تعطيل مهلة الخمول", "Disable idle timeout", "Desativar tempo de inatividade"),
                tr("5 دقائق", "5 minutes", "5 minutos"), tr("10 دقائق", "10 minutes", "10 minutos"),
                tr("15 دقيقة", "15 minutes", "15 minutos"), tr("30 دقيقة", "30 minutes", "30 minutos"),
                tr("60 دقيقة", "60 minutes", "60 minutos"),
                tr("120 دقيقة", "120 minutes", "120 minutos"), tr("مدة مخصّصة", "Custom duration", "Duração personalizada")}));
        card.addView(preset, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 58)));
        card.addView(Ui.text(this, tr("عدد الدقائق — من 1 إلى 480", "Minutes — from 1 to 480", "Minutos — de 1 a 480"), 14, true));
        custom = new EditText(this); custom.setInputType(InputType.TYPE_CLASS_NUMBER); custom.setTextColor(Ui.INK); custom.setSingleLine(true);
        card.addView(custom, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 56)));
        // A polite live region makes screen readers announce each new status text.
        status = Ui.text(this, "", 14, false); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); card.addView(status);
        save = Ui.button(card, tr("حفظ مدة الجلسة", "Save session duration", "Salvar duração da sessão"), true, this::save);
        card.addView(Ui.text(this, tr("هذا الإعداد لجلسة دخول الموبايل الحالية. اللمس والكتابة يجددان النشاط، أما مشاهدة الفيديو أو تحميل البيانات فلا يجددانه. بعد الخروج تحتاج تسجيل الدخول من جديد. التسجيلات المجدولة وربط الأجهزة يستمران. تعطيل الخمول لا يمدد صلاحية الدخول الأساسية.",
                "This applies to the phone's current login session. Touch and typing renew activity; playback and background refresh do not. Sign in again after expiry. Scheduled recordings and paired devices continue. Disabling inactivity does not extend the login's absolute lifetime.",
                "Aplica-se à sessão atual deste telefone. Toques e digitação renovam a atividade; reprodução e atualização automática não. Entre novamente após expirar. Gravações agendadas e dispositivos vinculados continuam. Desativar a inatividade não estende a validade total do login."), 14, false));
        preset.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The text field is editable only when the custom entry is selected and no request
                // is running.
                custom.setEnabled(loaded && !busy && choices[position] == -1);
                // Positive presets copy their value into the field, so switching to custom starts
                // from the last preset. The disable and custom entries leave the text unchanged.
                if (choices[position] > 0) custom.setText(Integer.toString(choices[position]));
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        // load runs last because it writes to status and calls controls, which need the views
        // built above.
        setContentView(root); Ui.safe(this, root); load();
    }
    private void controls() {
        preset.setEnabled(loaded && !busy); save.setEnabled(loaded && !busy);
        // Follows the same rule as the spinner listener, so enabling stays consistent after each
        // request.
        custom.setEnabled(loaded && !busy && choices[preset.getSelectedItemPosition()] == -1);
    }
    private void load() {
        // The busy guard allows only one load, and controls locks the inputs while it runs.
        if (busy) return; busy = true; controls();
        status.setText(tr("جارٍ قراءة الإعداد…", "Loading setting…", "Carregando…"));
        // The epoch snapshot lets the reply be dropped if private data was cleared during the
        // call.
        final long epoch = Api.privateEpoch;
        Api.IO.execute(() -> {
            try {
                JSONObject object = Api.call("parent-activity", null, "");
                runOnUiThread(() -> {
                    // busy is cleared before the early return, so a later load can still run.
                    busy = false; if (isDestroyed() || epoch != Api.privateEpoch) return;
                    // SessionIdle takes the same reply, so idle tracking uses the limit shown
                    // here.
                    SessionIdle.accept(object);
                    // Unknown values fall back to the custom entry (last choice).
                    int found = object.optInt("minutes"), selected = 7;
                    // The last matching index wins. For example, 30 selects index 4, 45 matches
                    // nothing and stays on custom (7), and a missing minutes reads as 0, which
                    // selects "disable".
                    for (int index = 0; index < choices.length; index++) if (choices[index] == found) selected = index;
                    // The custom field shows the current limit, or 5 when the timeout is off.
                    preset.setSelection(selected); custom.setText(Integer.toString(found > 0 ? found : 5));
                    loaded = true; controls(); status.setText(found == 0
                            ? tr("مهلة الخمول معطّلة لهذه الجلسة.",
                            "Idle timeout is disabled for this session.", "Tempo de inatividade desativado.")
                            : tr("المدة الحالية: ", "Current duration: ", "Duração atual: ") + found
                            + tr(" دقيقة", " minutes", " minutos")); });
            } catch (Exception failure) { runOnUiThread(() -> { busy = false;
                if (isDestroyed()) return;
                controls(); status.setText(Api.error(this, failure));
                // load is passed to RetryNotice as the action to run on retry.
                RetryNotice.show(status, this::load); }); }
        });
    }
    private void save() {
        if (busy || !loaded) return; int selected = choices[preset.getSelectedItemPosition()], value = selected;
        // Text that does not parse becomes -1, which the check below rejects.
        if (value == -1) try { value = Integer.parseInt(custom.getText().toString().trim()); } catch (Exception ignored) { value = -1; }
        // Rejects values outside 0..480 and rejects 0 unless the disable entry was chosen. For
        // example, custom "0" or "481" fails, while "480" passes.
        if (!SessionTiming.valid(value) || value == 0 && selected != 0) {
            status.setText(tr("اختر عدد دقائق صحيحًا من 1 إلى 480.",
                    "Choose a whole number from 1 to 480.", "Escolha um número inteiro de 1 a 480."));
            return;
        }
        busy = true; controls(); status.setText(tr("جارٍ الحفظ…", "Saving…", "Salvando…"));
        // Final copies are needed to use these values inside the background lambda.
        final long epoch = Api.privateEpoch; final int chosen = value;
        Api.IO.execute(() -> {
            // The body is {"minutes": chosen}.
            try { JSONObject payload = new JSONObject(); payload.put("minutes", chosen);
                JSONObject saved = Api.call("parent-activity", payload, "");
                runOnUiThread(() -> { busy = false;
                    // A destroyed screen or a changed epoch discards the reply; unlike load, a
                    // failed save offers no retry.
                    if (isDestroyed() || epoch != Api.privateEpoch) return;
                    // Passing the saved reply to SessionIdle applies the new limit to idle
                    // tracking at once.
                    SessionIdle.accept(saved); controls();
                    status.setText(chosen == 0
                            ? tr("تم تعطيل الخروج بسبب الخمول.",
                            "Idle sign-out disabled.", "Saída por inatividade desativada.")
                            : tr("تم الحفظ: الخروج بعد ",
                            "Saved: sign out after ", "Salvo: sair após ") + chosen
                            + tr(" دقيقة من عدم التفاعل.", " minutes of inactivity.",
                            " minutos de inatividade.")); });
            } catch (Exception failure) { runOnUiThread(() -> { busy = false;
                if (!isDestroyed()) { controls(); status.setText(Api.error(this, failure)); } });
            }
        });
    }
}
