/*
 * Shows where a chosen laptop last reported its location, and lets the user ask it for a fresher
 * reading. load fetches the dashboard in the background and hands the result to update on the UI
 * thread. update refreshes the device list and the fix, and render then sets every label and
 * button from the device and fix objects. requestLocation sends a refresh command and then polls
 * load every five seconds until the fix timestamp passes the one recorded before the request. The
 * map is built only on demand and is torn down whenever the fix or the device it showed changes.
 */
package org.ixrotia.mobile;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LocationActivity extends NumberActivity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Device ids in the same order as the picker's entries, so a picker position indexes straight
     * into this list.
     */
    private final ArrayList<String> ids = new ArrayList<>();
    private Spinner picker;
    private TextView state;
    private TextView summary;
    private TextView detail;
    private TextView accuracy;
    private TextView privacy;
    private Button refresh;
    private Button mapButton;
    private Button externalButton;
    private Button copyButton;
    private LinearLayout mapHolder;
    private WebView map;
    /**
     * Id of the laptop being shown; onCreate turns a missing extra into an empty string.
     */
    private String selected = "";
    /**
     * Key of the fix the embedded map was built for, as selected + ":" + fix time; empty when no
     * map exists.
     */
    private String mapped = "";
    private JSONObject device = new JSONObject();
    private JSONObject fix = new JSONObject();
    private boolean loading;
    /**
     * Set while update swaps the picker adapter, so the selection listener ignores the selections
     * that swap causes.
     */
    private boolean choosing;
    private boolean requesting;
    /**
     * Remaining poll rounds after a location request; zero means no request is being tracked.
     */
    private int polls;
    /**
     * Bumped by each load and by onDestroy; a background result whose captured value no longer
     * matches is dropped.
     */
    private int revision;
    /**
     * Fix time recorded when a request was sent; only a fix with a later time ends polling as a
     * success.
     */
    private long baseline;

    public static void open(Activity caller, String initialDevice) {
        caller.startActivity(new Intent(caller, LocationActivity.class)
                .putExtra("deviceId", initialDevice));
    }

    private String tr(String ar, String en, String pt) { return Ui.tr(this, ar, en, pt); }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The extra can be absent, and later code compares selected with equals, so it must never
        // be null.
        selected = getIntent().getStringExtra("deviceId");
        if (selected == null) selected = "";
        build();
        load();
    }

    private void build() {
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.PAPER);
        LinearLayout top = Ui.column(this);
        top.setPadding(Ui.dp(this, 18), 0, Ui.dp(this, 18), 0);
        Ui.button(top, tr("رجوع", "Back", "Voltar"), false, this::finish);
        top.addView(Ui.text(this, tr("موقع اللابتوب", "Laptop location", "Localização do notebook"), 25, true));
        state = Ui.text(this, "", 13, false);
        state.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        top.addView(state);
        root.addView(top);

        ScrollView scroll = new ScrollView(this);
        LinearLayout content = Ui.column(this);
        content.setPadding(Ui.dp(this, 18), Ui.dp(this, 8), Ui.dp(this, 18), Ui.dp(this, 24));
        scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout selectorCard = Ui.card(content, Ui.SURFACE);
        selectorCard.addView(Ui.text(this, tr("اختر اللابتوب", "Choose laptop", "Escolha o notebook"), 15, true));
        picker = Ui.spinner(this);
        picker.setAdapter(Ui.adapter(this, new String[]{tr("جارٍ جلب الأجهزة…", "Loading devices…", "Carregando dispositivos…")}));
        selectorCard.addView(picker, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this,54)));
        picker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
                // Selections caused by update replacing the adapter must not start another load.
                if(choosing)return;
                if(position<ids.size()){
                    String next=ids.get(position);
                    // Switching laptops clears the polling state, the map and the old fix first,
                    // so nothing from the previous device is shown while the new one loads; a
                    // fetch still running for the old one is superseded, not waited for.
                    if(!next.equals(selected)){selected=next;polls=0;requesting=false;loading=false;destroyMap();fix=new JSONObject();render();load();}
                }
            }
            @Override public void onNothingSelected(AdapterView<?> parent){}
        });

        LinearLayout summaryCard = Ui.card(content, Ui.SURFACE);
        summary = Ui.text(this, "", 21, true);
        summaryCard.addView(summary);
        detail = Ui.text(this, "", 15, false);
        summaryCard.addView(detail);
        accuracy = Ui.text(this, "", 15, false);
        summaryCard.addView(accuracy);
        // Keeps a handle to this button so render can enable it only when a request can succeed.
        refresh = Ui.button(summaryCard, tr("تحديد الموقع الآن", "Find current location", "Localizar agora"), true, this::requestLocation);
        Ui.button(summaryCard, tr("تحديث البيانات", "Refresh data", "Atualizar dados"), false, this::load);

        LinearLayout mapCard = Ui.card(content, Ui.SURFACE);
        mapCard.addView(Ui.text(this, tr("الخريطة", "Map", "Mapa"), 20, true));
        // Nothing contacts the map provider until showMap runs.
        privacy = Ui.text(this, tr("الخريطة تُحمّل فقط بعد الضغط. عند فتحها تُرسل الإحداثيات إلى مزوّد الخرائط.", "The map loads only when opened. Coordinates are sent to the map provider.", "O mapa só carrega ao abrir. As coordenadas são enviadas ao provedor de mapas."), 13, false);
        mapCard.addView(privacy);
        mapHolder = Ui.column(this);
        mapCard.addView(mapHolder);
        mapButton = Ui.button(mapCard, tr("عرض الخريطة هنا", "Show map here", "Mostrar mapa aqui"), true, this::showMap);
        externalButton = Ui.button(mapCard, tr("فتح خريطة كاملة", "Open full map", "Abrir mapa completo"), false, this::openMap);
        copyButton = Ui.button(mapCard, tr("نسخ الإحداثيات", "Copy coordinates", "Copiar coordenadas"), false, this::copyCoordinates);

        setContentView(root);
        Ui.safe(this, root);
        // Called once with empty device and fix objects, so the screen opens showing the
        // sharing-off state.
        render();
    }

    private void load() {
        // Only one fetch runs at a time; a second tap on refresh while one is running is ignored.
        if (loading || selected == null || isFinishing() || isDestroyed()) return;
        loading = true;
        state.setText(tr("جارٍ جلب آخر موقع…", "Loading latest location…", "Carregando localização…"));
        // Captures the request number, device and session epoch before the background call, so the
        // callback can tell whether they still hold.
        final int seq = ++revision;
        final String deviceId = selected;
        final long epoch = Api.privateEpoch;
        Api.IO.execute(() -> {
            try {
                JSONObject data = Api.call("dashboard", null, deviceId);
                runOnUiThread(() -> {
                    // Drops the answer when a newer load started or the screen is closing; loading
                    // is left as it is because the newer load owns it.
                    if (seq != revision || isFinishing() || isDestroyed()) return;
                    loading = false;
                    // A changed epoch means the session changed during the call, so its data is
                    // thrown away instead of being shown.
                    if (epoch != Api.privateEpoch) { clearPrivate(); return; }
                    update(data);
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (seq != revision || isFinishing() || isDestroyed()) return;
                    loading = false;
                    // A 403 status is handled as a lost session, so all location data is wiped.
                    if (error instanceof Api.Failure && ((Api.Failure) error).status == 403) clearPrivate();
                    else {
                        state.setText(Api.error(this, error));
                        // A failed fetch ends any polling in progress, which also re-enables the
                        // request button.
                        if (polls > 0) { polls = 0; requesting = false; render(); }
                    }
                });
            }
        });
    }

    private void update(JSONObject data) {
        // Remembers the id before the list refresh, so the code can tell whether update itself
        // moved the selection.
        String rendered = selected;
        JSONArray items = data.optJSONArray("devices");
        if (items != null) {
            ArrayList<String> names = new ArrayList<>();
            ArrayList<String> nextIds = new ArrayList<>();
            for (int index=0; index<items.length(); index++) {
                JSONObject item = items.optJSONObject(index);
                if (item == null) continue;
                String id = item.optString("id");
                // Entries without an id are skipped so that ids and names stay aligned.
                if (!id.isEmpty()) {
                    nextIds.add(id);
                    names.add(item.optString("name", tr("لابتوب", "Laptop", "Notebook")));
                }
            }
            choosing = true;
            ids.clear();
            ids.addAll(nextIds);
            ArrayAdapter<String> adapter = Ui.adapter(this, names.toArray(new String[0]));
            picker.setAdapter(adapter);
            int index = ids.indexOf(selected);
            // If the current laptop is no longer listed, selection falls back to the first one.
            if (index<0 && ids.size()>0){selected=ids.get(0);index=0;}
            if(index>=0)picker.setSelection(index);
            choosing = false;
            if (ids.isEmpty()) {
                device = new JSONObject(); fix = new JSONObject();
                state.setText(tr("لا توجد أجهزة مربوطة.", "No linked devices.", "Nenhum dispositivo vinculado."));
                render(); return;
            }
        }
        JSONObject found = data.optJSONObject("device");
        // The payload may describe a different device than the one now selected; the check
        // compares ids.
        if (found == null || !selected.equals(found.optString("id"))) {
            // When update moved the selection, this payload belongs to the old device, so the new
            // one is fetched. loading is already false at this point, which lets this load run.
            if (!rendered.equals(selected)) load();
            else state.setText(tr("تعذّر جلب بيانات هذا اللابتوب. جرّب تحديث البيانات.", "Could not load this laptop. Refresh data.", "Não foi possível carregar este notebook. Atualize os dados."));
            return;
        }
        device = found;
        JSONObject diagnostics = device.optJSONObject("diagnostics");
        JSONObject nextFix = diagnostics == null ? null : diagnostics.optJSONObject("location");
        fix = nextFix == null ? new JSONObject() : nextFix;
        long at = fix.optLong("at", 0);
        if (polls > 0) {
            // Example: after a request with baseline 1000, a fix with at 1000 counts as no news,
            // while at 1500 ends polling.
            if (at > baseline) {
                polls = 0; requesting = false;
                state.setText(tr("وصل موقع أحدث من اللابتوب.", "New laptop location received.", "Nova localização recebida."));
            } else {
                // polls starts at 6 and each load that finds no newer fix takes one off. Loads at
                // 5, 10 … 30 seconds give the 30-second limit named in the timeout message.
                polls -= 1;
                if (polls > 0) {
                    state.setText(tr("الطلب وصل؛ بانتظار قراءة أحدث…", "Request sent; waiting for a newer fix…", "Solicitação enviada; aguardando nova leitura…"));
                    handler.postDelayed(this::load, 5000);
                } else {
                    requesting=false;state.setText(tr("ما وصلت قراءة أحدث خلال 30 ثانية. تأكد من اتصال اللابتوب وخدمة الموقع.","No newer fix within 30 seconds. Check laptop connection and location services.","Sem nova leitura em 30 segundos. Verifique a conexão e a localização."));
                }
            }
        } else { state.setText(tr("آخر تحديث للبيانات: ", "Data refreshed: ", "Dados atualizados: ") + DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date())); }
        render();
    }

    /**
     * Sharing counts as allowed only when diagnostics.permissions.location is true; missing
     * objects count as not allowed.
     */
    private boolean permitted(){JSONObject diagnostics=device.optJSONObject("diagnostics");JSONObject permissions=diagnostics==null?null:diagnostics.optJSONObject("permissions");return permissions!=null&&permissions.optBoolean("location");}
    /**
     * A fix counts only when it has all three fields, a positive time, and finite coordinates
     * within ±90 latitude and ±180 longitude.
     */
    private boolean hasFix(){return fix.has("latitude")&&fix.has("longitude")&&fix.has("accuracy")&&fix.optLong("at",0)>0&&Double.isFinite(fix.optDouble("latitude",Double.NaN))&&Double.isFinite(fix.optDouble("longitude",Double.NaN))&&Math.abs(fix.optDouble("latitude"))<=90&&Math.abs(fix.optDouble("longitude"))<=180;}

    /**
     * The guard covers calls made before build has created the views.
     */
    private void render() {
        if(summary==null)return;
        boolean canShare=permitted();
        // A stored fix is ignored while the laptop reports sharing as off.
        boolean haveFix=canShare&&hasFix();
        long at=fix.optLong("at",0);
        if(!canShare){summary.setText(tr("مشاركة الموقع متوقفة","Location sharing is off","Compartilhamento desativado"));detail.setText(tr("فعّل إذن الموقع من إعدادات البرنامج على اللابتوب أولاً.","Enable location in the laptop app settings first.","Ative a localização nas configurações do notebook."));accuracy.setText("");}
        else if(!haveFix){summary.setText(tr("بانتظار أول موقع","Waiting for first location","Aguardando primeira localização"));String status=fix.optString("status");detail.setText(status.equals("denied")?tr("ويندوز رفض إذن الموقع. راجع إعدادات الخصوصية على اللابتوب.","Windows denied location access. Check laptop privacy settings.","O Windows negou a localização. Verifique a privacidade."):status.equals("timeout")?tr("انتهت مهلة تحديد الموقع. جرّب مرة أخرى.","Location timed out. Try again.","A localização expirou. Tente novamente."):tr("تأكد إن اللابتوب متصل وخدمة الموقع مفعّلة.","Check laptop connectivity and location services.","Verifique a conexão e o serviço de localização."));accuracy.setText("");}
        else{long age=Math.max(0,System.currentTimeMillis()-at);boolean old=age>600000;summary.setText(tr(old?"آخر موقع معروف":"موقع حديث",old?"Last known location":"Recent location",old?"Última localização conhecida":"Localização recente"));detail.setText(tr("وقت القراءة: ","Fix time: ","Hora da leitura: ")+DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT).format(new Date(at))+" · "+ageLabel(age)+(device.optBoolean("online")?"":tr(" · اللابتوب غير متصل الآن"," · laptop offline now"," · notebook offline agora")));accuracy.setText(tr("هامش الدقة التقريبي: ±","Estimated accuracy: ±","Precisão aproximada: ±")+Math.round(fix.optDouble("accuracy"))+tr(" متر"," m"," m"));}
        // Requests need sharing on, the laptop online, no command pending and no request of our
        // own in flight.
        Ui.enabled(refresh,canShare&&device.optBoolean("online")&&!device.optBoolean("commandPending")&&!requesting);Ui.enabled(mapButton,haveFix);Ui.enabled(externalButton,haveFix);Ui.enabled(copyButton,haveFix);
        // Drops the map when there is no fix, or when it shows a different device or an older fix
        // than the current one.
        if(!haveFix||(map!=null&&!mapped.equals(selected+":"+at)))destroyMap();
    }

    /**
     * Each unit is truncated. For example, 7500000 ms gives m=125, h=2, shown as "2 h ago";
     * anything under a minute is "just now".
     */
    private String ageLabel(long ms){if(ms<60000)return tr("الآن","just now","agora");long m=ms/60000;if(m<60)return tr("منذ "+m+" دقيقة",m+" min ago","há "+m+" min");long h=m/60;if(h<24)return tr("منذ "+h+" ساعة",h+" h ago","há "+h+" h");long d=h/24;return tr("منذ "+d+" يوم",d+" d ago","há "+d+" d");}

    private void requestLocation() {
        // Repeat taps while requesting, and requests the laptop could not answer, are ignored.
        if(requesting||!permitted()||!device.optBoolean("online"))return;
        // The baseline is taken before sending, so any fix stamped later counts as the reply.
        requesting=true;baseline=fix.optLong("at",0);render();final String deviceId=selected;state.setText(tr("جارٍ إرسال طلب الموقع…","Requesting location…","Solicitando localização…"));
        // polls is set only after the command call succeeds. The result is ignored if the user
        // switched laptops meanwhile, and on failure the button becomes usable again.
        Api.IO.execute(()->{try{JSONObject body=new JSONObject().put("kind","refresh-location").put("deviceId",deviceId);Api.call("device-command",body,deviceId);runOnUiThread(()->{if(!deviceId.equals(selected)||isFinishing()||isDestroyed())return;polls=6;state.setText(tr("الطلب وصل؛ بانتظار قراءة اللابتوب…","Request sent; waiting for the laptop…","Solicitação enviada; aguardando notebook…"));handler.postDelayed(this::load,5000);});}catch(Exception e){runOnUiThread(()->{if(!deviceId.equals(selected)||isFinishing()||isDestroyed())return;requesting=false;render();state.setText(Api.error(this,e));});}});
    }

    private android.net.Uri mapUri(boolean embed){
        double lat=fix.optDouble("latitude"), lon=fix.optDouble("longitude");
        // The full-map link puts a marker on the point and opens at zoom 15.
        if(!embed)return android.net.Uri.parse(String.format(Locale.US,"https://www.openstreetmap.org/?mlat=%.6f&mlon=%.6f#map=15/%.6f/%.6f",lat,lon,lat,lon));
        // The box is padded by four times the accuracy, with at least 100 m used. At 111000 m per
        // degree of latitude, accuracy 50 gives 400/111000 ≈ 0.0036° padding, kept within
        // 0.003–0.25.
        double accuracy=Math.max(100,fix.optDouble("accuracy"));
        double pad=Math.max(.003,Math.min(.25,accuracy*4/111000));
        // Longitude degrees shrink by cos(latitude), so the padding is widened to match. At
        // latitude 60 the 0.0036° padding becomes 0.0072°. The 0.2 floor and 0.5 cap keep the box
        // bounded near the poles.
        double lonPad=Math.min(.5,pad/Math.max(.2,Math.cos(Math.toRadians(lat))));
        // The order is west, south, east, north, with each edge clamped to valid coordinates.
        // Locale.US keeps a dot as the decimal separator.
        String bbox=String.format(Locale.US,"%.6f,%.6f,%.6f,%.6f",Math.max(-180,lon-lonPad),Math.max(-90,lat-pad),Math.min(180,lon+lonPad),Math.min(90,lat+pad));
        return android.net.Uri.parse("https://www.openstreetmap.org/export/embed.html").buildUpon().appendQueryParameter("bbox",bbox).appendQueryParameter("layer","mapnik").appendQueryParameter("marker",String.format(Locale.US,"%.6f,%.6f",lat,lon)).build();
    }

    private void showMap(){
        // The key ties the map to both the device and the fix time, so render can tell when it is
        // stale.
        if(!hasFix())return;String next=selected+":"+fix.optLong("at",0);
        // Showing the same fix again keeps the current view. Otherwise the old WebView is released
        // before a new one is built.
        if(map!=null&&next.equals(mapped))return;destroyMap();mapped=next;map=new WebView(this);WebSettings s=map.getSettings();s.setJavaScriptEnabled(true);s.setDomStorageEnabled(false);s.setAllowFileAccess(false);s.setAllowContentAccess(false);s.setGeolocationEnabled(false);s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        map.setWebViewClient(new WebViewClient(){@Override public boolean shouldOverrideUrlLoading(WebView web, WebResourceRequest request){android.net.Uri uri=request.getUrl();return !("https".equals(uri.getScheme())&&"www.openstreetmap.org".equals(uri.getHost()));}});
        mapHolder.addView(map,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,Ui.dp(this,320)));map.loadUrl(mapUri(true).toString());
    }

    /**
     * The link is handed to whatever app handles viewing it.
     */
    private void openMap(){if(hasFix())startActivity(new Intent(Intent.ACTION_VIEW,mapUri(false)));}

    private void copyCoordinates(){
        // Uses six decimals with Locale.US, for example "48.858400, 2.294500", so a comma never
        // serves as the decimal separator.
        if(!hasFix())return;String value=String.format(Locale.US,"%.6f, %.6f",fix.optDouble("latitude"),fix.optDouble("longitude"));((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Laptop location",value));state.setText(tr("اتنسخت الإحداثيات.","Coordinates copied.","Coordenadas copiadas."));
    }
    /**
     * The view is removed from its parent before destroy. Clearing mapped makes the next showMap
     * build a new map.
     */
    private void destroyMap(){if(map==null)return;mapHolder.removeView(map);map.stopLoading();map.destroy();map=null;mapped="";}
    /**
     * Clears the device and fix as well as polling, so no location stays visible after the session
     * ends.
     */
    private void clearPrivate(){polls=0;requesting=false;device=new JSONObject();fix=new JSONObject();destroyMap();state.setText(tr("انتهت جلسة الدخول. افتح التطبيق وسجّل الدخول مجدداً.","Session expired. Sign in again.","Sessão encerrada. Entre novamente."));render();}
    /**
     * Bumping revision makes callbacks still in flight drop their results, and removing the
     * handler's messages cancels queued poll loads.
     */
    @Override protected void onDestroy(){revision++;handler.removeCallbacksAndMessages(null);destroyMap();super.onDestroy();}
}
