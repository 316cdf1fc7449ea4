/*
 * Shows a Retry button directly below a status text and removes it again, finding it by tag in the
 * status view's LinearLayout parent; with any other parent both methods do nothing.
 */
package org.ixrotia.mobile;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

final class RetryNotice {
    static void clear(TextView status) {
        if (!(status.getParent() instanceof LinearLayout)) return;
        LinearLayout root = (LinearLayout) status.getParent();
        View old = root.findViewWithTag("retry-notice");
        if (old != null) root.removeView(old);
    }
    static void show(TextView status, Runnable retry) {
        // Clearing first means repeated calls replace the button instead of stacking another.
        clear(status); if (!(status.getParent() instanceof LinearLayout)) return;
        LinearLayout root = (LinearLayout) status.getParent();
        Button button = new Button(status.getContext()); button.setTag("retry-notice"); button.setAllCaps(false);
        button.setText(Ui.tr(status.getContext(), "إعادة المحاولة", "Retry", "Tentar novamente"));
        button.setTextColor(Ui.INK); button.setBackground(Ui.panel(status.getContext(), Ui.LILAC, 14)); button.setMinHeight(Ui.dp(status.getContext(), 48));
        root.addView(button, root.indexOfChild(status) + 1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The button removes itself before retrying, so a failed retry can call show again.
        button.setOnClickListener(ignored -> { clear(status); retry.run(); });
    }
}
