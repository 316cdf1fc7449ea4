/*
 * Runs a file-transfer screen for the device id stored in the "mobile" preferences. The screen has
 * four tabs: browse the device's folders, track uploads, send a phone file, and view send history.
 * Every state change rebuilds the whole view through render, which bumps revision. Server requests
 * go through call, which runs on Api.IO and hands the reply to the UI thread only if revision has
 * not moved since the request, so replies meant for an older screen are dropped. Browsing,
 * deleting and thumbnails each start a server job and then poll it with handler delays, and
 * polling stops when the activity leaves the foreground. Sending copies and hashes the picked
 * document, then uploads it in resumable chunks.
 */
package org.ixrotia.mobile;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilesActivity extends NumberActivity {
    /**
     * Click action that may throw; button turns any exception from it into a status message.
     */
    interface Work { void run() throws Exception; }
    /**
     * Handler for a parsed server reply, run on the UI thread only while the revision it was
     * requested under is still current.
     */
    interface Result { void accept(JSONObject object) throws Exception; }
    /**
     * tab holds one of browse, uploads, send or history. listingId is the id of the last listing
     * job. A null directoryToken means the top of the root named by rootId. downloadPath is the
     * source read when a save-document result with request code 82 arrives.
     */
    private String device, tab = "browse", listingId, rootId, directoryToken, downloadPath;
    private TextView status; private LinearLayout content;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * foreground is set in onResume and cleared in onStop, and polling checks it. previewCapable
     * and deleteAllowed come from each files-status reply. thumbnailBusy lets only one thumbnail
     * batch be in flight.
     */
    private boolean foreground, previewCapable, deleteAllowed, thumbnailBusy;
    /**
     * Tokens of checked entries, kept in check order and sent as the upload array; browse and
     * Clear selection empty it.
     */
    private final Set<String> selected = new LinkedHashSet<String>();
    private final ArrayDeque<String> stack = new ArrayDeque<String>();
    /**
     * listing is the finished listing job result that showListing draws, or null to show the root
     * folders. replaceEntry is the entry a picked file will replace, or null for a plain send.
     */
    private JSONObject listing, replaceEntry;
    private String sourceFilter = "all";
    /**
     * Maps token to placeholder view for the current render only; render clears it because the
     * views are rebuilt.
     */
    private final Map<String, ImageView> thumbnailViews = new LinkedHashMap<String, ImageView>();
    /**
     * Tokens already requested in a batch, so scrolling does not ask for them again.
     */
    private final Set<String> thumbnailSeen = new HashSet<String>();
    /**
     * No sizeOf override, so the cache limit counts entries: it keeps at most 32 bitmaps, keyed by
     * token, and they survive renders.
     */
    private final LruCache<String, Bitmap> thumbnailCache = new LruCache<String, Bitmap>(32);
    /**
     * One listener for every listing, so a redraw replaces it on the window's observer instead of
     * adding another.
     */
    private final ViewTreeObserver.OnScrollChangedListener scrolled = () -> handler.post(this::loadVisibleThumbnails);
    // Bumped on every render; stale async results compare against it and are dropped.
    private int revision;
    /**
     * An empty device id is used when no device has been saved.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state); device = getSharedPreferences("mobile", MODE_PRIVATE).getString("device", ""); render();
    }
    /**
     * Builds a JSONObject from alternating key and value arguments, for example obj("id","x")
     * gives {"id":"x"}. An odd argument count throws ArrayIndexOutOfBoundsException, and a
     * non-String key throws ClassCastException.
     */
    private JSONObject obj(Object... values) throws JSONException {
        JSONObject item = new JSONObject();
        for (int index = 0; index < values.length; index += 2) item.put((String) values[index], values[index + 1]);
        return item;
    }
    private String tr(String ar, String en, String pt) { return Ui.tr(this, ar, en, pt); }
    /**
     * Wraps the click so that any exception, such as a JSONException from getString, shows a
     * generic failure in status instead of reaching the framework.
     */
    private Button button(LinearLayout parent, String label, boolean primary, Work work) {
        return Ui.button(parent, label, primary, () -> {
            try { work.run(); } catch (Exception exception) { status.setText(tr("تعذر إكمال الطلب","Could not complete request","Não foi possível concluir")); }
        });
    }
    private LinearLayout card() { return Ui.card(content, Color.WHITE); }
    private void line(LinearLayout parent, String text) { parent.addView(Ui.text(this, text, 15, false)); }
    /**
     * Runs one server action off the main thread. The generation check on the UI thread makes sure
     * result only sees replies for the screen that made the request.
     */
    private void call(String action, JSONObject body, Result result) {
        int generation = revision;
        RetryNotice.clear(status);
        // For actions where Api.readable is false, a Busy overlay covers content until the reply
        // arrives. Readable actions show no overlay, clear the status on success and offer a retry
        // on failure.
        Ui.Busy wait = Api.readable(action) ? null : new Ui.Busy(content);
        status.setText(tr("جارٍ الاتصال…","Connecting…","Conectando…"));
        Api.IO.execute(() -> {
            try {
                JSONObject response = Api.call(action, body, device);
                runOnUiThread(() -> {
                    if (wait != null) wait.finish();
                    // The overlay is finished before the staleness check, so it never stays up
                    // even when the reply is dropped.
                    if (isDestroyed() || generation != revision) return;
                    status.setText(Api.readable(action) ? "" : tr("تم تنفيذ الطلب","Done","Concluído"));
                    try { result.accept(response); } catch (Exception exception) { status.setText(tr("تعذر عرض البيانات","Could not show data","Falha ao mostrar dados")); }
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    if (wait != null) wait.finish();
                    // The failure path checks only the revision before writing the error.
                    if (generation != revision) return;
                    status.setText(Api.error(this, exception));
                    // The retry calls call again with the same arguments. The new call captures
                    // the revision that is current at that moment.
                    if (Api.readable(action)) RetryNotice.show(status, () -> call(action, body, result));
                });
            }
        });
    }
    /**
     * Rebuilds the header, the tab spinner and an empty scrolling content column, then fills
     * content for the current tab.
     */
    private void render() {
        // Incrementing revision here invalidates every call and poll that is still running. The
        // thumbnail bookkeeping is reset because the views it pointed at are being replaced.
        revision++; thumbnailViews.clear(); thumbnailSeen.clear(); thumbnailBusy = false;
        LinearLayout root = Ui.column(this); root.setBackgroundColor(Ui.PAPER);
        LinearLayout header = Ui.column(this); header.setPadding(Ui.dp(this,18),0,Ui.dp(this,18),0);
        button(header,tr("رجوع","Back","Voltar"),false,this::finish);
        header.addView(Ui.text(this,tr("نقل الملفات","File transfer","Transferência de arquivos"),25,true));
        status=Ui.text(this,"",13,false); header.addView(status); root.addView(header);
        // tabIds and labels are parallel arrays; a spinner position indexes both.
        Spinner navSpinner = Ui.spinner(this); final String[] tabIds = {"browse","uploads","send","history","distribution"};
        String[] labels={tr("استعراض الجهاز","Browse device","Explorar dispositivo"),tr("الملفات المرفوعة","Uploaded files","Arquivos enviados"),tr("الإرسال والاستبدال","Send and replace","Enviar e substituir"),tr("سجل الإرسال والنسخ السابقة","Sent files and backups","Envios e cópias anteriores"),tr("توزيع على الأجهزة","Distribute to devices","Distribuir para dispositivos")};
        navSpinner.setAdapter(Ui.adapter(this,labels));
        navSpinner.setSelection(Arrays.asList(tabIds).indexOf(tab)); header.addView(navSpinner);
        button(header,tr("الدعم والصيانة","Support and maintenance","Suporte e manutenção"),false,()->startActivity(new Intent(this,SupportActivity.class)));
        // The spinner fires onItemSelected for its initial selection, and the tab equality check
        // stops that from causing a render loop. Choosing distribution puts the spinner back on
        // the current tab and opens DistributionActivity, so tab never becomes distribution.
        navSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?>parent,View view,int position,long id){String nextTab=tabIds[position]; if(nextTab.equals("distribution")){navSpinner.setSelection(Arrays.asList(tabIds).indexOf(tab));startActivity(new Intent(FilesActivity.this,DistributionActivity.class));} else if(!tab.equals(nextTab)){tab=nextTab;render();}} public void onNothingSelected(AdapterView<?>ignored){}});
        ScrollView scroller=new ScrollView(this); content=Ui.column(this); content.setPadding(Ui.dp(this,18),Ui.dp(this,12),Ui.dp(this,18),Ui.dp(this,24));
        scroller.addView(content); root.addView(scroller,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1)); setContentView(root); Ui.safe(this, root);
        // History does not need files-status, so it returns before that call.
        try { if(tab.equals("history")) { history(); return; }
        // The preview and delete flags are stored before any branch, so showListing and
        // loadVisibleThumbnails see the values from this reply.
        call("files-status",obj("deviceId",device),payload->{previewCapable=payload.optBoolean("previewCapable");deleteAllowed=payload.optBoolean("deleteAllowed");
            if(tab.equals("uploads")){uploads(payload.optJSONArray("transfers"));return;}
            // The send tab needs listingId from an earlier browse. Without one it offers a button
            // that switches to the browse tab.
            if(tab.equals("send")){line(card(),tr("اختر المجلد أولًا من الاستعراض. يمكنك إرسال مستند أو وسائط حتى 64 MiB. استبدال ملف يتطلب وجود نسخة أصلية مرفوعة.","Choose a folder in Browse first. Send documents or media up to 64 MiB. Replacing requires an uploaded original.","Escolha uma pasta em Explorar. Envie documentos ou mídia até 64 MiB. A substituição exige o original enviado."));
                if(listingId!=null)button(content,tr("اختيار ملف من الموبايل وإرساله","Choose phone file to send","Escolher arquivo do telefone"),true,()->pick(null)); else button(content,tr("اختيار مجلد","Choose folder","Escolher pasta"),true,()->{tab="browse";render();});return;}
            // Only the browse path checks allowed. The uploads and send tabs were handled above,
            // before this check.
            if(!payload.optBoolean("allowed")){line(card(),tr("إذن نقل الملفات متوقف على الجهاز","File transfer is disabled on the device","Transferência desativada no dispositivo"));return;}
            if(listing!=null){showListing();return;}
            // One button per source filter. The button for the active filter is drawn as primary,
            // and pressing any of them re-renders with the new filter.
            String[] sources={"all","local","cloud"}; for(String source:sources)button(content,tr(source.equals("all")?"كل المصادر":source.equals("cloud")?"ملفات سحابية":"ملفات محلية",source.equals("all")?"All sources":source.equals("cloud")?"Cloud files":"Local files",source.equals("all")?"Todas as origens":source.equals("cloud")?"Arquivos na nuvem":"Arquivos locais"),sourceFilter.equals(source),()->{sourceFilter=source;render();});
            // Roots with no source count as local. A JSON null provider comes back from optString
            // as the text "null", so it is shown as an empty line.
            JSONArray roots=payload.optJSONArray("roots");int visible=0;for(int index=0;roots!=null&&index<roots.length();index++){JSONObject item=roots.getJSONObject(index);if(!sourceFilter.equals("all")&&!sourceFilter.equals(item.optString("source","local")))continue;visible++;line(content,item.optString("provider","").equals("null")?"":item.optString("provider",""));
                // The label falls back from name to label to id. Picking a root resets
                // directoryToken, so browsing starts at that root's top.
                button(content,item.optString("name",item.optString("label",item.optString("id"))),false,()->{rootId=item.getString("id");directoryToken=null;browse(0);});}
            if(visible==0)line(card(),tr("لا توجد مجلدات مسموحة. اختر مجلدات الخدمة من إعدادات برنامج اللابتوب.","No approved folders. Choose service folders in the laptop app settings.","Nenhuma pasta autorizada. Selecione as pastas no aplicativo do laptop."));
        } ); } catch(Exception e){status.setText(e.getMessage());}
    }
    /**
     * JSONObject.NULL is sent for the root because put with a Java null would drop the token key.
     * The job id from the reply becomes listingId, and polling starts under the current revision.
     */
    private void browse(int offset) throws Exception { selected.clear(); listing=null; call("files-browse",obj("deviceId",device,"rootId",rootId,"token",directoryToken==null?JSONObject.NULL:directoryToken,"offset",offset),payload->{listingId=payload.getString("id");pollListing(revision,0);}); }
    /**
     * When not in the foreground, the poll stops quietly and onResume starts it again; a poll from
     * an earlier render also stops quietly. Attempts 0 to 45 give at most 46 polls, about 1.5 s
     * apart.
     */
    private void pollListing(int generation,int attempt)throws Exception{if(!foreground||generation!=revision)return;if(attempt>45){status.setText(tr("انتهت مهلة الجهاز. أعد المحاولة.","Device timed out. Retry.","Tempo do dispositivo esgotado. Tente novamente."));return;}
        // When the job is done, its result is stored and render runs. Because listing is now
        // non-null, the browse path calls showListing after files-status.
        call("files-job",obj("id",listingId),payload->{if(payload.optString("state").equals("done")){listing=payload.getJSONObject("result");render();return;}if(payload.optString("state").equals("failed")){status.setText(payload.optString("error"));return;}
            status.setText(tr("بانتظار قائمة الجهاز…","Waiting for device listing…","Aguardando lista do dispositivo…"));handler.postDelayed(()->{try{pollListing(generation,attempt+1);}catch(Exception ignored){}},1500);});}
    /**
     * Root folders clears listing, listingId and directoryToken, so the send tab again asks for a
     * folder.
     */
    private void showListing() throws Exception { line(card(),listing.optString("directory")); button(content,tr("المجلدات الرئيسية","Root folders","Pastas principais"),false,()->{listing=null;listingId=null;directoryToken=null;render();});
        // Refresh starts a new listing job for the same page offset. Upload sends the selected
        // tokens against the current listingId and switches to the uploads tab.
        button(content,tr("تحديث المجلد","Refresh folder","Atualizar pasta"),false,()->browse(listing.optInt("offset"))); button(content,tr("رفع المحدد إلى الموقع","Upload selected to server","Enviar selecionados ao servidor"),true,()->call("files-upload",obj("deviceId",device,"listingId",listingId,"tokens",new JSONArray(selected)),payload->{tab="uploads";render();}));
        button(content,tr("إلغاء التحديد","Clear selection","Limpar seleção"),false,()->{selected.clear();render();}); button(content,tr("إرسال ملف إلى هذا المجلد","Send file to this folder","Enviar arquivo para esta pasta"),false,()->pick(null));
        // Each entry gets a card with a placeholder icon: 160 dp tall for image or video, 48 dp
        // otherwise. Only non-directory image and video entries are registered for thumbnails, and
        // a bitmap already in the cache is shown at once.
        JSONArray entries=listing.optJSONArray("entries");for(int index=0;entries!=null&&index<entries.length();index++){JSONObject entry=entries.getJSONObject(index);LinearLayout box=card();String token=entry.getString("token");String kind=MediaKind.of(entry.optString("name"));ImageView preview=new ImageView(this);preview.setBackground(Ui.panel(this,Ui.LILAC,16));preview.setScaleType(ImageView.ScaleType.FIT_CENTER);preview.setImageResource(entry.optString("kind").equals("directory")?android.R.drawable.ic_menu_agenda:kind.equals("video")?android.R.drawable.ic_media_play:kind.equals("image")?android.R.drawable.ic_menu_gallery:android.R.drawable.ic_menu_save);preview.setContentDescription(entry.optString("name"));box.addView(preview,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,Ui.dp(this,kind.equals("image")||kind.equals("video")?160:48)));if(!entry.optString("kind").equals("directory")&&(kind.equals("image")||kind.equals("video"))){thumbnailViews.put(token,preview);Bitmap cached=thumbnailCache.get(token);if(cached!=null)preview.setImageBitmap(cached);preview.setOnClickListener(unused->{try{preview(entry,box);}catch(Exception ignored){}});} line(box,entry.optString("name")); line(box,entry.optString("source").equals("cloud")?tr("سحابي — قد يحتاج جلبًا من الإنترنت","Cloud — may require download","Nuvem — pode precisar baixar"):tr("محلي","Local","Local")); if(deleteAllowed)button(box,tr("حذف","Delete","Excluir"),false,()->confirmDelete(entry));
            // Size shown in MiB, for example 5242880 bytes gives 5.0 MiB. Opening a directory
            // keeps rootId and starts a listing for that token at offset 0.
            line(box,String.format(Locale.getDefault(),"%.1f MiB",entry.optLong("bytes")/1048576.0)); if(entry.optString("kind").equals("directory"))button(box,tr("فتح المجلد","Open folder","Abrir pasta"),false,()->{directoryToken=token;browse(0);});
            else{CheckBox check=new CheckBox(this);check.setText(tr("تحديد","Select","Selecionar"));check.setTextColor(Ui.INK);check.setChecked(selected.contains(token));check.setOnCheckedChangeListener((button,checked)->{if(checked)selected.add(token);else selected.remove(token);});box.addView(check);
                // Preview buttons appear only for image or video kinds.
                if(kind.equals("image")||kind.equals("video"))button(box,tr("معاينة","Preview","Prévia"),false,()->preview(entry,box));
                // isNull is checked first because optString returns "null" for a JSON null.
                // Replace opens the picker with this entry as the target, so the send keeps its
                // name.
                if(!entry.isNull("uploadedId")&&!entry.optString("uploadedId").isEmpty()){button(box,tr("تنزيل النسخة المرفوعة","Download uploaded copy","Baixar cópia enviada"),false,()->download(entry.optString("uploadedId"),entry.optString("name")));button(box,tr("استبدال بهذا الاسم","Replace using this name","Substituir com este nome"),false,()->pick(entry));}}}
        // Scroll changes post a thumbnail check. The 200 ms delay gives the first layout time to
        // finish, because getGlobalVisibleRect reports nothing before views are placed.
        content.getViewTreeObserver().removeOnScrollChangedListener(scrolled); content.getViewTreeObserver().addOnScrollChangedListener(scrolled); handler.postDelayed(this::loadVisibleThumbnails,200);
        // Paging starts a new listing job at nextOffset, which replaces the current page.
        if(!listing.isNull("nextOffset"))button(content,tr("المزيد من الملفات","More files","Mais arquivos"),false,()->browse(listing.getInt("nextOffset")));}
    // Requests previews for up to six on-screen thumbnails not yet asked for.
    private void loadVisibleThumbnails(){if(!foreground||!previewCapable||thumbnailBusy||listingId==null||!tab.equals("browse")||isDestroyed())return;
        // Goes through views in listing order, since LinkedHashMap keeps insertion order. It skips
        // tokens already requested and views with no on-screen area.
        ArrayList<String>pending=new ArrayList<String>();Rect bounds=new Rect();for(Map.Entry<String,ImageView>thumbnail:thumbnailViews.entrySet()){if(thumbnailSeen.contains(thumbnail.getKey())||!thumbnail.getValue().getGlobalVisibleRect(bounds))continue;pending.add(thumbnail.getKey());if(pending.size()==6)break;}
        // Tokens are marked seen and busy is set before the request, so scroll events during the
        // request cannot queue the same tokens. The local listing copies listingId, so a later
        // browse does not change which listing is polled.
        if(pending.isEmpty())return;thumbnailBusy=true;thumbnailSeen.addAll(pending);int generation=revision;String listing=listingId;
        // After a failed request the tokens stay in thumbnailSeen. They are asked for again only
        // through preview, which removes a token, or through onResume, which drops uncached
        // tokens.
        Api.IO.execute(()->{try{Api.call("files-preview-request",obj("deviceId",device,"listingId",listing,"tokens",new JSONArray(pending)),device);runOnUiThread(()->{if(generation==revision)pollThumbnails(pending,listing,generation,0);});}catch(Exception exception){runOnUiThread(()->{if(generation==revision){thumbnailBusy=false;for(String token:pending){ImageView image=thumbnailViews.get(token);if(image!=null)image.setContentDescription(tr("تعذرت المعاينة. اضغط لإعادة المحاولة.","Preview failed. Tap to retry.","Falha na prévia. Toque para tentar."));}status.setText(exception instanceof Api.Failure?exception.getMessage():tr("تعذرت معاينات الملفات","File previews unavailable","Prévias indisponíveis"));}});}});}
    /**
     * Ready items are decoded, cached and set on their view if it is still registered. Items that
     * are failed or unsupported are dropped. Any other state, including a missing one, is kept for
     * the next poll.
     */
    private void pollThumbnails(ArrayList<String> pending,String listing,int generation,int attempt){if(foreground&&generation==revision&&!isDestroyed())Api.IO.execute(()->{try{JSONObject response=Api.call("files-preview-status",obj("deviceId",device,"listingId",listing,"tokens",new JSONArray(pending)),device);runOnUiThread(()->{if(generation!=revision||isDestroyed())return;ArrayList<String>unfinished=new ArrayList<String>();JSONArray items=response.optJSONArray("items");for(int index=0;items!=null&&index<items.length();index++){JSONObject item=items.optJSONObject(index);String token=item.optString("token");if(item.optString("state").equals("ready")){Bitmap bitmap=decodePreview(item.optString("jpeg"));if(bitmap!=null){thumbnailCache.put(token,bitmap);ImageView image=thumbnailViews.get(token);if(image!=null)image.setImageBitmap(bitmap);}}else if(!Arrays.asList("failed","unsupported").contains(item.optString("state")))unfinished.add(token);}
            // Only unfinished tokens are polled again, every 1.2 s, for at most 26 polls (attempts
            // 0 to 25). After that, busy is cleared and the next visible batch is requested.
            if(!unfinished.isEmpty()&&attempt<25)handler.postDelayed(()->pollThumbnails(unfinished,listing,generation,attempt+1),1200);else{thumbnailBusy=false;loadVisibleThumbnails();}});}catch(Exception exception){runOnUiThread(()->{if(generation==revision){thumbnailBusy=false;status.setText(exception instanceof Api.Failure?exception.getMessage():tr("تعذرت المعاينات","Previews unavailable","Prévias indisponíveis"));}});}});}
    /**
     * Accepts only JPEG data URLs of at most 65000 characters and decodes the Base64 after the
     * first comma. A bad prefix, a decode error or an undecodable image all return null.
     */
    private Bitmap decodePreview(String url){try{if(!url.startsWith("data:image/jpeg;base64,")||url.length()>65000)return null;byte[]bytes=Base64.decode(url.substring(url.indexOf(',')+1),Base64.DEFAULT);return BitmapFactory.decodeByteArray(bytes,0,bytes.length);}catch(Exception ignored){return null;}}
    /**
     * With a cached bitmap, the full image is shown in a dialog. Otherwise the token is removed
     * from thumbnailSeen so the next visible batch asks for it again; this works only if the card
     * is on screen and no batch is busy.
     */
    private void preview(JSONObject entry,LinearLayout box)throws Exception{String token=entry.getString("token");Bitmap bitmap=thumbnailCache.get(token);if(bitmap!=null){ImageView image=new ImageView(this);image.setImageBitmap(bitmap);image.setAdjustViewBounds(true);image.setScaleType(ImageView.ScaleType.FIT_CENTER);Ui.dialog(this).setTitle(entry.optString("name")).setView(image).setPositiveButton(android.R.string.ok,null).show();return;}
        thumbnailSeen.remove(token);loadVisibleThumbnails();status.setText(tr("جارٍ طلب المعاينة؛ ستظهر داخل بطاقة الملف.","Requesting preview; it will appear in the file card.","Solicitando prévia; aparecerá no cartão do arquivo."));}
    /**
     * Local working copies come first. Refresh calls render, which fetches files-status again to
     * get fresh transfers.
     */
    private void uploads(JSONArray transfers) throws Exception{drafts();button(content,tr("تحديث حالة النقل","Refresh transfers","Atualizar transferências"),false,this::render);
        // Progress is received bytes over expected, capped at 100. For example 30 of 120 gives 25.
        // An expected value of 0 is treated as 1, so there is no division by zero.
        for(int index=0;transfers!=null&&index<transfers.length();index++){JSONObject item=transfers.getJSONObject(index);LinearLayout box=card();line(box,item.optString("name"));ImageView preview=new ImageView(this);Bitmap thumbnail=decodePreview(item.optString("thumbnail"));if(thumbnail!=null)preview.setImageBitmap(thumbnail);else preview.setImageResource(MediaKind.of(item.optString("name")).equals("video")?android.R.drawable.ic_media_play:android.R.drawable.ic_menu_gallery);preview.setScaleType(ImageView.ScaleType.FIT_CENTER);preview.setBackground(Ui.panel(this,Ui.LILAC,16));box.addView(preview,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,Ui.dp(this,130)));line(box,item.optString("state"));ProgressBar bar=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);bar.setProgress((int)Math.min(100,item.optLong("bytes")*100.0/Math.max(1,item.optLong("expected"))));box.addView(bar);
        if(item.optString("state").equals("ready"))button(box,tr("تنزيل","Download","Baixar"),true,()->download(item.getString("id"),item.getString("name")));
        if(item.optBoolean("editable")&&item.optString("state").equals("ready"))button(box,tr("تعديل وإرجاع الملف","Edit and return file","Editar e devolver arquivo"),false,()->startActivity(new Intent(this,EditFileActivity.class).putExtra("device",device).putExtra("source",item.getString("id"))));
        // Cancel is offered only while a transfer is queued or uploading; the re-render then shows
        // its new state.
        if(Arrays.asList("queued","uploading").contains(item.optString("state")))button(box,tr("إلغاء النقل","Cancel transfer","Cancelar transferência"),false,()->call("files-cancel",obj("id",item.getString("id")),payload->render()));}
    }
    /**
     * Adds nothing when EditDrafts has no items. Each button opens EditFileActivity with the draft
     * id instead of a device and source.
     */
    private void drafts(){JSONArray items=EditDrafts.list(this);if(items.length()==0)return;LinearLayout box=card();line(box,tr("نسخ العمل على الموبايل","Phone working copies","Cópias de trabalho no telefone"));for(int index=0;index<items.length();index++){JSONObject item=items.optJSONObject(index);button(box,item.optString("deviceName")+" · "+item.optString("name"),false,()->startActivity(new Intent(this,EditFileActivity.class).putExtra("draft",item.optString("id"))));}}
    /**
     * The history tab lists inbox requests from files-inbox-list. An error line is added only when
     * error is not JSON null.
     */
    private void history(){try{call("files-inbox-list",obj("deviceId",device),payload->{JSONArray items=payload.optJSONArray("items");for(int index=0;items!=null&&index<items.length();index++){JSONObject item=items.getJSONObject(index);LinearLayout box=card();line(box,item.optString("name")+" · "+item.optString("kind"));line(box,item.optString("state"));if(!item.isNull("error"))line(box,item.optString("error"));
        // Cancel is offered for uploading, queued and receiving states.
        if(Arrays.asList("uploading","queued","receiving").contains(item.optString("state")))button(box,tr("إلغاء الطلب","Cancel request","Cancelar solicitação"),false,()->call("files-inbox-cancel",obj("id",item.getString("id")),next->render()));
        // Download and restore both need a done item with an originalId. Restore asks for
        // confirmation, then calls files-inbox-restore and re-renders.
        if(item.optString("state").equals("done")&&!item.isNull("originalId")){button(box,tr("تنزيل النسخة السابقة","Download previous version","Baixar versão anterior"),false,()->download(item.getString("originalId"),item.getString("name")));button(box,tr("استرجاع النسخة السابقة","Restore previous version","Restaurar versão anterior"),false,()->Ui.dialog(this).setMessage(tr("استبدال الملف بالنسخة السابقة؟","Replace file with the previous version?","Substituir pela versão anterior?")).setPositiveButton(android.R.string.ok,(dialog,which)->{try{call("files-inbox-restore",obj("deviceId",device,"id",item.getString("id")),next->render());}catch(Exception ignored){}}).setNegativeButton(android.R.string.cancel,null).show());}}
    });}catch(Exception ignored){}}
    /**
     * listingId, device, name and token are captured when the dialog opens, so the request targets
     * the listing shown even if state changes before confirming. The device name falls back to the
     * device id. Both confirm flags are sent as true.
     */
    private void confirmDelete(JSONObject entry)throws Exception{String listing=listingId,name=entry.getString("name"),token=entry.getString("token"),selectedDevice=device,deviceName=getSharedPreferences("mobile",MODE_PRIVATE).getString("deviceName",device);Ui.dialog(this).setTitle(tr("حذف من الجهاز","Delete from device","Excluir do dispositivo")).setMessage(deviceName+"\n"+name+"\n\n"+tr("نقل العنصر ومحتويات المجلد إلى سلة محذوفات الجهاز. الحذف داخل مجلد متزامن قد ينتقل للسحابة والأجهزة الأخرى. إذا تعذرت السلة لن ننفذ حذفًا نهائيًا.","Move this item and folder contents to the device Recycle Bin. Deletion in synced folders may propagate to cloud and other devices. No permanent deletion fallback.","Mover o item e conteúdo à Lixeira. Em pastas sincronizadas, a exclusão pode chegar à nuvem e outros dispositivos. Sem exclusão permanente alternativa.")).setNegativeButton(android.R.string.cancel,null).setPositiveButton(tr("تأكيد الحذف","Confirm deletion","Confirmar exclusão"),(dialog,which)->{try{call("files-delete",obj("deviceId",selectedDevice,"listingId",listing,"token",token,"name",name,"confirm",true,"cloudConfirmed",true),payload->pollDelete(payload.getString("id"),0));}catch(Exception exception){status.setText(exception.getMessage());}}).show();}
    /**
     * At most 60 polls, attempts 0 to 59, before giving up with a refresh hint.
     */
    private void pollDelete(String deleteId,int attempt)throws Exception{if(attempt>=60){status.setText(tr("لم يصل تأكيد نهائي؛ حدّث المجلد قبل إعادة الطلب.","No final confirmation; refresh the folder before retrying.","Sem confirmação final; atualize a pasta antes de repetir."));return;}
        // Once the delete is done, browse(0) reloads the first page of the current directory so
        // the removed item disappears.
        call("files-job",obj("id",deleteId),payload->{String deleteState=payload.optString("state");if(deleteState.equals("done")){Ui.dialog(this).setMessage(tr("تم النقل إلى سلة محذوفات الجهاز.","Moved to device Recycle Bin.","Movido para a Lixeira do dispositivo.")).setPositiveButton(android.R.string.ok,null).show();browse(0);return;}
            if(deleteState.equals("failed")){status.setText(tr("تعذر تأكيد الحذف؛ حدّث المجلد. السبب: ","Deletion not confirmed; refresh folder. Reason: ","Exclusão não confirmada; atualize a pasta. Motivo: ")+payload.optString("error"));return;}
            // A poll that fires while not in the foreground ends the loop, and nothing resumes
            // delete polling afterwards.
            handler.postDelayed(()->{if(foreground){try{pollDelete(deleteId,attempt+1);}catch(Exception ignored){}}},1500);});}
    /**
     * Opens the system document picker for any openable type with request code 81; the result
     * comes back in onActivityResult.
     */
    private void pick(JSONObject entry){replaceEntry=entry;Intent picker=new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);startActivityForResult(picker,81);}
    /**
     * The file is fetched from the device-files path for the given id and saved under fileName.
     */
    private void download(String source,String fileName){Downloads.enqueue(this,"/device-files/"+source,"application/octet-stream",fileName);}
    /**
     * Results that were cancelled or have no URI are ignored. Code 82 streams the downloadPath
     * response into the chosen document in 32 KiB blocks. Code 81 captures replaceEntry, listingId
     * and device, then reads the display name; when replacing, the label uses the target's name
     * instead.
     */
    @Override public void onActivityResult(int request,int result,Intent intent){super.onActivityResult(request,result,intent);if(result!=RESULT_OK||intent==null||intent.getData()==null)return;Uri uri=intent.getData();if(request==82){String url=downloadPath;Api.IO.execute(()->{HttpURLConnection connection=null;try{connection=Api.connection(url);if(connection.getResponseCode()!=200)throw new IOException();try(InputStream input=connection.getInputStream();OutputStream output=getContentResolver().openOutputStream(uri)){byte[]buffer=new byte[32768];int read;while((read=input.read(buffer))!=-1)output.write(buffer,0,read);}notice(tr("تم التنزيل","Downloaded","Baixado"));}catch(Exception exception){notice(tr("تعذر التنزيل","Download failed","Falha no download"));}finally{if(connection!=null)connection.disconnect();}});return;}if(request==81){JSONObject target=replaceEntry;String targetListing=listingId,targetDevice=device;Cursor cursor=getContentResolver().query(uri,new String[]{OpenableColumns.DISPLAY_NAME},null,null,null);String name="";if(cursor!=null)try{if(cursor.moveToFirst())name=cursor.getString(0);}finally{cursor.close();}String label=target!=null?target.optString("name"):name;
        // The dialog text differs for send and replace. OK passes the captured values to sendFile,
        // so changes made later do not alter the target.
        Ui.dialog(this).setMessage(tr(target==null?"إرسال الملف إلى المجلد المختار؟":"استبدال الملف بالنسخة المختارة؟ النسخة السابقة تبقى وفق سياسة الخادم.",target==null?"Send file to the selected folder?":"Replace with the selected file? The previous copy follows server retention.",target==null?"Enviar arquivo à pasta selecionada?":"Substituir pelo arquivo escolhido? A cópia anterior segue a retenção do servidor.")+"\n"+label).setPositiveButton(android.R.string.ok,(dialog,which)->sendFile(uri,label,target,targetListing,targetDevice)).setNegativeButton(android.R.string.cancel,null).show();}}
    // Copies the file to a temporary file while hashing it, then uploads it in chunks resuming from the server's offset.
    private void sendFile(Uri uri,String name,JSONObject target,String targetListing,String targetDevice){if(targetListing==null)return;notice(tr("جارٍ فحص الملف ورفعه…","Checking and uploading file…","Verificando e enviando arquivo…"));Api.IO.execute(()->{File temporary=null;try{temporary=File.createTempFile("dh-outgoing-",".tmp",getCacheDir());long total=0;MessageDigest digest=MessageDigest.getInstance("SHA-256");try(InputStream input=getContentResolver().openInputStream(uri);OutputStream copy=new FileOutputStream(temporary)){byte[]buffer=new byte[32768];int read;while((read=input.read(buffer))!=-1){total+=read;if(total>64L*1024*1024)throw new IOException("64 MiB");digest.update(buffer,0,read);copy.write(buffer,0,read);}}StringBuilder hash=new StringBuilder();for(byte item:digest.digest())hash.append(String.format(Locale.ROOT,"%02x",item&255));JSONObject create=obj("deviceId",targetDevice,"listingId",targetListing,"name",name,"bytes",total,"sha256",hash.toString());if(target!=null){create.put("replace",true);create.put("token",target.getString("token"));create.put("originalId",target.getString("uploadedId"));}String inboxId=Api.call("files-inbox-create",create,targetDevice).getString("id");try(RandomAccessFile file=new RandomAccessFile(temporary,"r")){while(true){long byteOffset=Api.call("files-inbox-status",obj("id",inboxId),targetDevice).getLong("bytes");if(byteOffset==total)break;file.seek(byteOffset);int length=(int)Math.min(1048576,total-byteOffset);byte[]chunk=new byte[length];file.readFully(chunk);HttpURLConnection connection=Api.connection("/device-files/"+inboxId+"/inbox-upload");try{connection.setRequestMethod("POST");connection.setDoOutput(true);connection.setRequestProperty("Content-Type","application/octet-stream");connection.setRequestProperty("X-File-Offset",Long.toString(byteOffset));connection.setFixedLengthStreamingMode(length);try(OutputStream output=connection.getOutputStream()){output.write(chunk);}if(connection.getResponseCode()!=200)throw new IOException("Upload failed");}finally{connection.disconnect();}}}Api.call("files-inbox-finish",obj("id",inboxId),targetDevice);notice(tr("تم الإرسال للخادم، وبانتظار استقبال الجهاز","Uploaded; waiting for the device to receive it","Enviado; aguardando o dispositivo receber"));}catch(Exception exception){notice(exception instanceof Api.Failure?exception.getMessage():tr("تعذر نقل الملف. راجع نوعه وحجمه والاتصال.","Transfer failed. Check file type, size and connection.","Falha na transferência. Confira tipo, tamanho e conexão."));}finally{if(temporary!=null)temporary.delete();}});}
    /**
     * Safe to call from the IO thread; the update is posted to the UI thread and skipped once
     * destroyed.
     */
    private void notice(String text){runOnUiThread(()->{if(!isDestroyed())status.setText(text);});}
    /**
     * Seen tokens with no cached bitmap, because they were evicted or failed, are forgotten so
     * they can be requested again. A listing job interrupted by onStop restarts polling from
     * attempt 0 under the current revision.
     */
    @Override protected void onResume(){super.onResume();foreground=true;thumbnailSeen.removeIf(token->thumbnailCache.get(token)==null);handler.post(this::loadVisibleThumbnails);if(listingId!=null&&listing==null&&tab.equals("browse")){try{pollListing(revision,0);}catch(Exception ignored){}}}
    /**
     * Removing all handler callbacks stops pending listing, delete and thumbnail polls. busy is
     * reset so the next resume can start a batch.
     */
    @Override protected void onStop(){foreground=false;handler.removeCallbacksAndMessages(null);thumbnailBusy=false;super.onStop();}
    /**
     * Bumping revision makes replies still in flight be ignored.
     */
    @Override protected void onDestroy(){revision++;handler.removeCallbacksAndMessages(null);super.onDestroy();}
}
