/*
 * Opened from the floating-streams notification: it says how the live windows work, lets the
 * parent grant the overlay permission they need, and closes them all.
 */
package org.ixrotia.mobile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.LinearLayout;

public class FloatingStreamsActivity extends NumberActivity {
    private String tr(String arabic, String english, String portuguese) { return Ui.tr(this, arabic, english, portuguese); }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = Ui.column(this); root.setBackgroundColor(Ui.PAPER); root.setPadding(Ui.dp(this, 18), 0, Ui.dp(this, 18), 0);
        Ui.button(root, tr("رجوع", "Back", "Voltar"), false, this::finish);
        root.addView(Ui.text(this, tr("نوافذ البث العائمة", "Floating live windows", "Janelas flutuantes"), 23, true));
        LinearLayout card = Ui.card(root, Ui.SURFACE);
        card.addView(Ui.text(this, tr("اسحب النافذة لتحريكها. يمكن فتح جهازين معًا.", "Drag a window to move it. Two devices can stream at once.",
            "Arraste uma janela para movê-la. Dois dispositivos podem transmitir juntos."), 14, false));
        if (!Settings.canDrawOverlays(this))
            Ui.button(card, tr("السماح بالظهور فوق التطبيقات", "Allow display over other apps", "Permitir sobrepor outros apps"), true,
                () -> startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()))));
        Ui.button(card, tr("إغلاق كل النوافذ", "Close all windows", "Fechar todas as janelas"), false, () -> {
            startService(new Intent(this, FloatingStreamsService.class).setAction(FloatingStreamsService.ACTION_STOP_ALL)); finish();
        });
        setContentView(root); Ui.safe(this, root);
    }
}
