/*
 * Keeps the app behind a biometric unlock when a flag in the "local-lock" preferences is set.
 * NumberActivity calls start and stop from onStart and onStop, so visible counts started
 * activities and left records when the last one stopped. A start is locked if this process has not
 * been unlocked yet, or if no activity was visible for more than 30 seconds; the window is then
 * hidden and UnlockActivity is launched. authenticate shows the system prompt and sets unlocked on
 * success, and settings switches the flag after a successful prompt.
 */
package org.ixrotia.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.SystemClock;
import android.view.View;
import android.widget.Toast;

import java.util.function.Consumer;

final class LocalLock {
  /**
   * Application context, null until configure runs; while null, enabled is false and clear skips
   * the preferences.
   */
  private static Context context;
  /**
   * Kept only in memory, so a new process starts locked whenever the flag is on.
   */
  private static boolean unlocked;
  private static int visible;
  /**
   * Taken from elapsedRealtime, which counts time asleep and ignores wall-clock changes.
   */
  private static long left;

  static void configure(Context value) {
    context = value.getApplicationContext();
  }

  static boolean ready() {
    // True when the lock is off, or when this process is unlocked and at least one activity is
    // started.
    return !enabled() || unlocked && visible > 0;
  }

  static boolean enabled() {
    return context != null
      && context.getSharedPreferences("local-lock", Context.MODE_PRIVATE).getBoolean("enabled", false);
  }

  static void clear() {
    unlocked = false;
    if (context != null) context.getSharedPreferences("local-lock", Context.MODE_PRIVATE).edit().clear().apply();
  }

  static void verifiedAccountUnlock() {
    unlocked = true;
    context.getSharedPreferences("local-lock", Context.MODE_PRIVATE)
      .edit().putBoolean("enabled", true).apply();
  }

  static void start(Activity activity) {
    // The unlock screen does not count toward visible, and it does not launch itself again.
    if (activity instanceof UnlockActivity) return;
    // Computed before visible++, so the test sees whether the app was fully in the background.
    // Example: left = 100_000 and now = 131_000 gives 31_000 > 30_000, so the app locks. Android
    // usually starts the next activity before it stops the previous one, so moving between screens
    // keeps visible above zero.
    boolean locked = enabled() && (!unlocked
      || visible == 0 && SystemClock.elapsedRealtime() - left > 30_000);
    visible++;
    if (locked) {
      // A lock that fires also ends the unlock, so only a prompt or the password shows the app again.
      unlocked = false;
      activity.getWindow().getDecorView().setVisibility(View.INVISIBLE);
      activity.startActivity(new Intent(activity, UnlockActivity.class));
    } else activity.getWindow().getDecorView().setVisibility(View.VISIBLE);
  }

  static void stop(Activity activity) {
    if (activity instanceof UnlockActivity) return;
    // Clamped, so a stop with no matching start cannot drive the count negative.
    visible = Math.max(0, visible - 1);
    if (visible == 0) left = SystemClock.elapsedRealtime();
  }

  static void authenticate(
      Activity activity, Runnable success, Consumer<String> error) {
    // BiometricPrompt exists only from Android 9 (API 28).
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
      error.accept(Ui.tr(activity, "البصمة داخل التطبيق تحتاج أندرويد 9 أو أحدث.",
        "App biometrics require Android 9 or later.", "Biometria requer Android 9 ou superior."));
      return;
    }
    // Ui.tr receives Arabic, English and Portuguese texts. The builder needs a negative button,
    // and its handler here does nothing.
    BiometricPrompt.Builder builder = new BiometricPrompt.Builder(activity)
      .setTitle(Ui.tr(activity, "فتح DEVICE HOME", "Unlock DEVICE HOME", "Desbloquear DEVICE HOME"))
      .setSubtitle(Ui.tr(activity, "استخدم البصمة المسجلة في الهاتف",
        "Use the biometrics enrolled on this phone", "Use a biometria cadastrada neste telefone"))
      .setNegativeButton(Ui.tr(activity, "إلغاء", "Cancel", "Cancelar"),
        activity.getMainExecutor(), (dialog, which) -> {});
    // setAllowedAuthenticators exists from API 30, and below that the platform default applies.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG);
    }
    // The CancellationSignal is not kept, so code cannot dismiss the prompt.
    builder.build().authenticate(new CancellationSignal(), activity.getMainExecutor(),
      new BiometricPrompt.AuthenticationCallback() {
        @Override public void onAuthenticationSucceeded(
            BiometricPrompt.AuthenticationResult result) {
          // Set before success runs, so the callback already sees ready() as true when the flag is
          // on.
          unlocked = true;
          success.run();
        }

        @Override public void onAuthenticationError(int code, CharSequence message) {
          error.accept(message.toString());
        }
      });
  }

  static void settings(Activity activity) {
    // Disabling also needs a successful prompt, and clear then erases the whole "local-lock" file.
    if (enabled()) {
      authenticate(activity, () -> {
        clear();
        Toast.makeText(activity, Ui.tr(activity, "تم إيقاف قفل البصمة",
          "Biometric lock disabled", "Bloqueio biométrico desativado"), Toast.LENGTH_LONG).show();
      }, message -> Toast.makeText(activity, message, Toast.LENGTH_LONG).show());
      return;
    }
    authenticate(activity, () -> {
      context.getSharedPreferences("local-lock", Context.MODE_PRIVATE)
        .edit().putBoolean("enabled", true).apply();
      Toast.makeText(activity, Ui.tr(activity,
        "تم تفعيل البصمة. تُطلب بعد ترك التطبيق 30 ثانية.",
        "Enabled. Unlock is required after leaving the app for 30 seconds.",
        "Ativado. Desbloqueie após sair do app por 30 segundos."), Toast.LENGTH_LONG).show();
    }, message -> Toast.makeText(activity, message, Toast.LENGTH_LONG).show());
  }
}
