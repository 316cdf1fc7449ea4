/*
 * Shows a full-screen lock that tries biometric unlock as soon as it opens and finishes on
 * success, returning to what it covers. As a fallback, it checks the account password with a login
 * call on Api.IO, then marks the lock as verified. Exit and Back close the whole task instead of
 * revealing the screen underneath.
 */
package org.ixrotia.mobile;

import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class UnlockActivity extends NumberActivity {
    private TextView status;

    @Override public void onCreate(Bundle saved) {
        // FLAG_SECURE keeps the lock screen out of screenshots and the recent-apps preview.
        super.onCreate(saved); getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        LinearLayout root = Ui.column(this); root.setBackgroundColor(Ui.PAPER); root.setGravity(Gravity.CENTER); root.setPadding(Ui.dp(this,24),0,Ui.dp(this,24),0);
        Ui.logo(root, 100);
        status = Ui.text(this, Ui.tr(this, "التطبيق مقفول", "App locked", "Aplicativo bloqueado"), 22, true); root.addView(status);
        Ui.button(root, Ui.tr(this, "فتح بالبصمة", "Unlock with biometrics", "Desbloquear com biometria"), true, this::unlock);
        Ui.button(root, Ui.tr(this, "استخدام كلمة مرور الحساب", "Use account password", "Usar senha da conta"), false, this::password);
        Ui.button(root, Ui.tr(this, "خروج", "Exit", "Sair"), false, this::finishAffinity);
        setContentView(root); Ui.safe(this, root); unlock();
    }
    /**
     * Success finishes the activity; any failure message from LocalLock is shown in the status
     * text.
     */
    private void unlock() { LocalLock.authenticate(this, this::finish, s -> status.setText(s)); }
    private void password() {
        EditText input = new EditText(this); input.setSingleLine(true); input.setTextColor(Ui.INK);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        android.app.AlertDialog dialog = Ui.dialog(this).setTitle(Ui.tr(this, "كلمة مرور الحساب", "Account password", "Senha da conta")).setView(input)
            .setPositiveButton(Ui.tr(this, "دخول", "Sign in", "Entrar"), null).setNegativeButton(android.R.string.cancel, null).create();
        dialog.show();
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); 
        // The positive button's listener is set after show(), replacing the default dismissing
        // one, so invalid input leaves the dialog open.
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            // An empty password or one longer than 128 characters is ignored without feedback.
            String password = input.getText().toString(); if (password.isEmpty() || password.length() > 128) return;
            // Disabling the button prevents a second login request while the first is in flight.
            dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(false); Api.IO.execute(()->{
                try { Api.call("login", Api.json("password", password), ""); runOnUiThread(()->{
                    input.setText(""); LocalLock.verifiedAccountUnlock(); dialog.dismiss(); finish(); });
                } catch (Exception e) { runOnUiThread(()->{ dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(true); input.setText("");
                    status.setText(Api.error(this,e)); dialog.dismiss(); }); }
            });
        });
    }
    @Override public void onBackPressed() { finishAffinity(); }
}
