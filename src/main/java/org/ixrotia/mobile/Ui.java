/*
 * Provides the app's shared look: a palette and font scale held in static fields, plus builders
 * that create and style views. load() recomputes the palette from the "mobile" preferences, and
 * sync() first copies a server user's appearance settings into those preferences. Each builder
 * copies the palette values at the moment it runs, so load() must run before a screen is built;
 * column() does this for every screen that starts with it. tr() picks one of three strings by the
 * stored or device language, and Busy temporarily disables buttons under a view.
 */
package org.ixrotia.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final class Ui {
    /**
     * These palette fields are mutable and hold light-mode defaults; load() overwrites every one
     * of them, and views built earlier keep the colors they were given.
     */
    static int PAPER = 0xFFFAF6F3, PURPLE = 0xFF8865BC, SURFACE = 0xFFFFFCFA;
    static int LILAC = 0xFFEEE5F7, INK = 0xFF352847, LINE = 0xFFE7DFE9;
    static boolean dark;
    static float fontScale = 1f;
    /**
     * Blends each RGB channel linearly, so t=0 gives a and t=1 gives b; for example, red 0 and red
     * 200 at t=.25 gives 50. Color.rgb returns an opaque color, so any alpha in a or b is dropped.
     */
    static int mix(int a, int b, float t) {
        return Color.rgb(Math.round(Color.red(a) * (1 - t) + Color.red(b) * t), Math.round(Color.green(a) * (1 - t) + Color.green(b) * t), Math.round(Color.blue(a) * (1 - t) + Color.blue(b) * t));
    }
    /**
     * The "system" mode follows the device night-mode bit. LILAC and LINE are derived from SURFACE
     * and the stored accent, so a changed accent also recolors them.
     */
    static void load(Context c) {
        SharedPreferences p = c.getSharedPreferences("mobile", Context.MODE_PRIVATE);
        PURPLE = p.getInt("appearance_accent", 0xFF8865BC);
        String saved = p.getString("appearance_mode", "light");
        dark = saved.equals("dark") || (saved.equals("system") && (c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
        PAPER = dark ? 0xFF211D29 : 0xFFFAF6F3; SURFACE = dark ? 0xFF302A39 : 0xFFFFFCFA;
        INK = dark ? 0xFFF4EDF8 : 0xFF352847; LILAC = mix(SURFACE, PURPLE, dark ? .22f : .14f);
        // "large" gives 1.13 and "small" gives .93; any other stored value, including "medium",
        // gives 1.
        LINE = mix(SURFACE, PURPLE, .15f); fontScale = p.getString("appearance_font", "medium").equals("large") ? 1.13f : p.getString("appearance_font", "medium").equals("small") ? .93f : 1f;
    }
    /**
     * An accent is stored only when it matches # followed by six hex digits, so a missing or
     * malformed accent keeps the previously stored one. The mode comes from
     * interfacePreferences.preferences.mode if that object exists, otherwise from appearance.dark,
     * otherwise "light". The font size is written only when that preferences object exists.
     */
    static void sync(Context c, org.json.JSONObject user) {
        org.json.JSONObject appearance = user.optJSONObject("appearance");
        org.json.JSONObject interfacePreferences = user.optJSONObject("interfacePreferences");
        org.json.JSONObject preferences = interfacePreferences == null ? null : interfacePreferences.optJSONObject("preferences");
        SharedPreferences.Editor editor = c.getSharedPreferences("mobile", Context.MODE_PRIVATE).edit();
        if (appearance != null && appearance.optString("accent").matches("#[A-Fa-f0-9]{6}")) editor.putInt("appearance_accent", Color.parseColor(appearance.optString("accent")));
        editor.putString("appearance_mode", preferences != null ? preferences.optString("mode", "light") : appearance != null && appearance.optBoolean("dark") ? "dark" : "light");
        if (preferences != null) editor.putString("appearance_font", preferences.optString("fontSize", "medium"));
        // apply() updates the in-memory preferences immediately, so the following load() already
        // sees the new values.
        editor.apply(); load(c);
    }
    /**
     * Converts dp to pixels with rounding; for example, 18dp at density 2.75 is 49.5, which rounds
     * to 50.
     */
    static int dp(Context c, int v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }
    /**
     * A stored "language" overrides the language of the first device locale.
     */
    static String lang(Context c) {
        String device = c.getResources().getConfiguration().getLocales().get(0).getLanguage();
        return c.getSharedPreferences("mobile", Context.MODE_PRIVATE).getString("language", device);
    }
    static String tr(Context c, String ar, String en, String pt) {
        String l = lang(c);
        // Only "ar" and "pt" select their own strings; every other language code falls back to
        // English.
        return l.equals("ar") ? ar : l.equals("pt") ? pt : en;
    }
    static GradientDrawable bg(int color, int radius) {
        GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(radius); return d;
    }
    static LinearLayout column(Context c) {
        load(c); LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL); return l;
    }
    static TextView text(Context c, String s, int sp, boolean bold) {
        TextView t = new TextView(c); t.setText(s); t.setTextSize(sp * fontScale); t.setTextColor(INK);
        t.setPadding(0, dp(c, 6), 0, dp(c, 6));
        if (bold) t.setTypeface(null, Typeface.BOLD);
        return t;
    }
    static GradientDrawable panel(Context c, int color, int radius) {
        GradientDrawable d = bg(color, dp(c, radius)); d.setStroke(dp(c,1), LINE); return d;
    }
    static LinearLayout card(LinearLayout parent, int color) {
        Context c = parent.getContext(); LinearLayout box = column(c);
        box.setPadding(dp(c,18), dp(c,16), dp(c,18), dp(c,16));
            // Callers that pass the literal light-mode white or lilac get the current SURFACE or
            // LILAC instead, so their cards follow dark mode. Any other color is used unchanged.
            box.setBackground(panel(c, color == Color.WHITE ? SURFACE : color == 0xFFEEE5F7 ? LILAC : color, 23));
            box.setElevation(dp(c,2));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        p.bottomMargin = dp(c, 15); parent.addView(box, p); return box;
    }
    // Ignores repeated taps within 650 ms.
    private static void click(Button b, Runnable action) {
        // The one-element array lets the lambda update the last tap time, and each button gets its
        // own. elapsedRealtime is monotonic, so wall-clock changes do not affect the 650 ms
        // window.
        final long[] last = new long[1]; b.setOnClickListener(v -> {
            long now = android.os.SystemClock.elapsedRealtime();
            if (now - last[0] < 650) return; last[0] = now; action.run();
        });
    }
    static Button button(LinearLayout p, String s, boolean primary, Runnable action) {
        Context c = p.getContext(); Button b = new Button(c); b.setText(s); b.setTextSize(14*fontScale); b.setAllCaps(false);
        b.setTextColor(INK); b.setTypeface(null, Typeface.BOLD);
        // A primary button's fill is the accent blended 25% into SURFACE, and a secondary button's
        // fill is plain SURFACE.
        b.setBackground(panel(c, primary ? mix(SURFACE, PURPLE, .25f) : SURFACE, 15)); b.setElevation(dp(c,2));
        b.setPadding(dp(c,12), dp(c,6), dp(c,12), dp(c,6));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); b.setMinHeight(dp(c,52)); lp.topMargin = dp(c,12);
        p.addView(b, lp); click(b, action); return b;
    }
    /**
     * Accepts null, and dims a disabled view to half opacity.
     */
    static void enabled(View v, boolean enabled) { if (v != null) { v.setEnabled(enabled); v.setAlpha(enabled ? 1f : .5f); } }
    /**
     * The builder subclass styles every dialog it creates: the show listener recolors the window
     * once it is visible, when its views exist. Overriding show() routes it through the overridden
     * create() so the listener is always attached.
     */
    static android.app.AlertDialog.Builder dialog(Context c) {
        return new android.app.AlertDialog.Builder(c, R.style.DeviceHomeDialog) {
            public android.app.AlertDialog show() { android.app.AlertDialog dialog = create(); dialog.show(); return dialog; }
            public android.app.AlertDialog create() {
                android.app.AlertDialog dialog = super.create();
                dialog.setOnShowListener(d -> {
                    Window w = dialog.getWindow();
                    if (w != null) {
                        w.setBackgroundDrawable(panel(c, SURFACE, 24));
                        // Turning off force dark keeps the system from recoloring the app's own
                        // palette.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) w.getDecorView().setForceDarkAllowed(false);
                        tintText(w.getDecorView());
                    }
                });
                return dialog;
            }
        };
    }
    /**
     * Walks the whole view tree: every TextView, which includes Buttons, gets INK text, and every
     * ListView gets a SURFACE background.
     */
    private static void tintText(View v) { if (v instanceof TextView) ((TextView) v).setTextColor(INK); if (v instanceof ListView) v.setBackgroundColor(SURFACE); if (v instanceof ViewGroup) { ViewGroup g=(ViewGroup)v; for(int i=0;i<g.getChildCount();i++) tintText(g.getChildAt(i)); } }
    /**
     * Replaces the spinner's own popup with a themed single-choice dialog. The dialog lists
     * String.valueOf of each adapter item and preselects the current position; a choice sets the
     * selection and closes the dialog. With no adapter, the click is not handled.
     */
    static Spinner spinner(Context c) {
        Spinner s = new Spinner(c, Spinner.MODE_DIALOG) {
            public boolean performClick() {
                SpinnerAdapter adapter = getAdapter();
                if (adapter == null) return false;
                String[] labels = new String[adapter.getCount()];
                for (int i = 0; i < labels.length; i++) labels[i] = String.valueOf(adapter.getItem(i));
                dialog(c).setSingleChoiceItems(labels, getSelectedItemPosition(), (d, i) -> { setSelection(i); d.dismiss(); }).setNegativeButton(android.R.string.cancel, null).show();
                return true;
            }
        }; s.setBackground(panel(c, SURFACE, 14)); s.setPadding(dp(c,12), dp(c,4), dp(c,12), dp(c,4));
        return s;
    }
    static android.widget.ArrayAdapter<String> adapter(Context c, String[] items) {
        // Drop-down rows reuse getView, so they look the same as the closed spinner: INK text on
        // SURFACE.
        return new android.widget.ArrayAdapter<String>(c, android.R.layout.simple_spinner_dropdown_item, items) {
            public View getDropDownView(int position, View convert, ViewGroup parent) {
                return getView(position, convert, parent);
            }
            public View getView(int position, View convert, ViewGroup parent) {
                View v = super.getView(position, convert, parent);
                ((TextView) v).setTextColor(INK); v.setBackgroundColor(SURFACE);
                return v;
            }
        };
    }
    static void icon(TextView t, int drawable, int dpSize) {
        // mutate() gives this drawable its own state, so the tint does not change other views that
        // use the same resource.
        Context c = t.getContext(); Drawable image = c.getDrawable(drawable).mutate();
        // In dark mode, the icon is ink blended with 30% of the accent, which keeps it lighter
        // against the dark surface.
        image.setTint(dark ? mix(INK, PURPLE, .30f) : PURPLE);
        image.setBounds(0, 0, dp(c, dpSize), dp(c, dpSize)); t.setCompoundDrawables(null, image, null, null);
        t.setCompoundDrawablePadding(dp(c, 6));
    }
    static LinearLayout row(LinearLayout p) {
        // Leaves the default horizontal orientation, so tiles added to the row sit side by side.
        LinearLayout row = new LinearLayout(p.getContext()); row.setPadding(0,dp(p.getContext(),4),0,dp(p.getContext(),4));
        p.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); return row;
    }
    static void tile(LinearLayout row, String label, int drawable, Runnable action) {
        Context c = row.getContext(); Button b = new Button(c); b.setAllCaps(false); b.setText(label); b.setTextSize(13*fontScale); b.setTextColor(INK); b.setTypeface(null, Typeface.BOLD); b.setGravity(Gravity.CENTER); b.setBackground(panel(c, SURFACE, 21)); b.setPadding(dp(c,10), dp(c,15), dp(c,10), dp(c,15)); b.setElevation(dp(c,2));
        icon(b, drawable, 24);
        // A zero width with weight 1 makes all tiles in a row share its width equally, each 112dp
        // tall.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(c,112), 1); lp.setMargins(dp(c,4), dp(c,3), dp(c,4), dp(c,3));
        row.addView(b, lp); click(b, action);
    }
    static void safe(Activity a, View root) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) root.setForceDarkAllowed(false);
        // Arabic gets a right-to-left layout; every other language gets left-to-right.
        root.setLayoutDirection(lang(a).equals("ar") ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        root.setOnApplyWindowInsetsListener((v, in) -> {
            // From API 30, the root is padded by the system bars, display cutout and keyboard.
            // Older versions use the combined system window insets. Returning the insets
            // unconsumed lets child views still receive them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { android.graphics.Insets i = in.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime()); v.setPadding(i.left, i.top, i.right, i.bottom); }
            else v.setPadding(in.getSystemWindowInsetLeft(), in.getSystemWindowInsetTop(), in.getSystemWindowInsetRight(), in.getSystemWindowInsetBottom());
            return in;
        });
        // When not dark, the light-bar appearance bits are set so bar icons stay visible on the
        // light background; in dark mode the same mask clears them. Below API 26, only the status
        // bar flag is available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { WindowInsetsController c = a.getWindow().getInsetsController(); int lightBars = WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS | WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS; if (c != null) c.setSystemBarsAppearance(dark ? 0 : lightBars, lightBars); }
        else a.getWindow().getDecorView().setSystemUiVisibility(dark ? 0 : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0) | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // Requests insets right away so the listener pads the root without waiting for the next
        // layout change.
        root.requestApplyInsets();
    }
    static void logo(LinearLayout parent, int size) {
        ImageView image = new ImageView(parent.getContext()); image.setImageResource(R.drawable.brand_symbol);
        image.setContentDescription("Device home"); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The logo is a square of size dp on each side, centered in the parent.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(parent.getContext(), size), dp(parent.getContext(), size));
        p.gravity = Gravity.CENTER; parent.addView(image, p);
    }
    // Disables every enabled button under a view until finish() restores them.
    static final class Busy {
        /**
         * Holds only the buttons this instance disabled, so finish() never re-enables a button
         * that was already disabled for another reason.
         */
        private final List<View> changed = new ArrayList<>();
        Busy(View root) { visit(root); }
        private void visit(View v) {
            // Does not descend into a Button, and skips disabled buttons without recording them.
            if (v instanceof Button && v.isEnabled()) { changed.add(v); enabled(v, false); return; }
            if (v instanceof ViewGroup) { ViewGroup g = (ViewGroup) v; for (int i = 0; i < g.getChildCount(); i++) visit(g.getChildAt(i)); }
        }
        /**
         * Clearing the list makes a second call to finish() do nothing.
         */
        void finish() { for (View v : changed) enabled(v, true); changed.clear(); }
    }
}
