/*
 * Runs a foreground service that shows up to two draggable overlay windows, each playing one
 * device's live screen stream through an RtcSession. An open intent builds a Pane, adds its view
 * to the WindowManager and starts its session, while the stop-all intent or closing the last pane
 * releases everything and stops the service. A main-thread guard runs every three seconds to
 * refresh each pane's frame-age text, and it closes all panes once Api.privateEpoch differs from
 * the value seen in onCreate or overlay permission is gone. Session callbacks are posted to the
 * main handler and dropped when their pane's generation has moved on.
 */
package org.ixrotia.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;

import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.VideoTrack;

public final class FloatingStreamsService extends Service {
    static final String ACTION_OPEN = "org.ixrotia.mobile.FLOAT_OPEN";
    static final String ACTION_STOP_ALL = "org.ixrotia.mobile.FLOAT_STOP_ALL";
    private static final String CHANNEL = "device_home_floating_video";

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by device id, and capped at two entries by onStartCommand; the size at creation time
     * picks each new pane's vertical offset.
     */
    private final LinkedHashMap<String, Pane> panes = new LinkedHashMap<>();
    /**
     * Reposts itself every three seconds until it calls closeAll, which returns without reposting,
     * so the loop ends when the service shuts down.
     */
    private final Runnable guard = new Runnable() {
        @Override public void run() {
            if (privateEpoch != Api.privateEpoch || !Settings.canDrawOverlays(FloatingStreamsService.this)) {
                closeAll(); return;
            }
            for (Pane pane : panes.values()) pane.freshness();
            handler.postDelayed(this, 3000);
        }
    };

    private WindowManager windows;
    /**
     * Snapshot taken in onCreate; the guard closes every pane as soon as Api.privateEpoch no
     * longer matches it.
     */
    private long privateEpoch;

    private String tr(String ar,String en,String pt){return Ui.tr(this,ar,en,pt);}

    @Override public void onCreate() {
        super.onCreate();
        windows = getSystemService(WindowManager.class);
        privateEpoch = Api.privateEpoch;
        createChannel();
    }

    /**
     * Every path returns START_NOT_STICKY, and every rejected intent stops the service only if no
     * pane is open, so existing windows survive a bad request.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            if (panes.isEmpty()) stopSelf();
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        if (ACTION_STOP_ALL.equals(action)) {
            closeAll(); return START_NOT_STICKY;
        }
        if (!ACTION_OPEN.equals(action)) {
            if (panes.isEmpty()) stopSelf();
            return START_NOT_STICKY;
        }
        String id = intent.getStringExtra("deviceId");
        // The id must be exactly 36 characters of lowercase hex digits or dashes; a duplicate id
        // or a third pane is refused, so with two panes open another open request changes nothing.
        if (id == null || !id.matches("[a-f0-9-]{36}") || !Settings.canDrawOverlays(this) || panes.containsKey(id) || panes.size() >= 2) {
            if (panes.isEmpty()) stopSelf();
            return START_NOT_STICKY;
        }
        // Called before the pane exists so the service is already in the foreground while views
        // are built; the second call after put refreshes the window count.
        promote();
        try {
            Pane pane = new Pane(id, panes.size());
            panes.put(id, pane); pane.attach(); pane.connect();
            // Removing first keeps a single copy of the guard loop even when several opens arrive.
            handler.removeCallbacks(guard); handler.post(guard); promote();
        } catch (Exception e) {
            // If the Pane constructor threw, put was never reached and remove returns null, so
            // only a pane that was stored gets released.
            Pane failed = panes.remove(id); if (failed != null) failed.release();
            if (panes.isEmpty()) stopSelf(); else promote();
        }
        return START_NOT_STICKY;
    }

    private void createChannel(){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            NotificationChannel channel=new NotificationChannel(CHANNEL,
                tr("نوافذ البث العائمة","Floating live windows","Janelas flutuantes"),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    private void promote(){
        // Both PendingIntents use fixed request codes, and the stop intent comes back to
        // onStartCommand as ACTION_STOP_ALL.
        PendingIntent stop=PendingIntent.getService(this,37,
            new Intent(this,FloatingStreamsService.class).setAction(ACTION_STOP_ALL),
            PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        PendingIntent open=PendingIntent.getActivity(this,38,
            new Intent(this,FloatingStreamsActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder=Build.VERSION.SDK_INT>=Build.VERSION_CODES.O
            ?new Notification.Builder(this,CHANNEL):new Notification.Builder(this);
        Notification notification=builder
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(tr("بث عائم نشط","Floating live video","Vídeo flutuante ativo"))
            .setContentText(tr("النوافذ المفتوحة: ","Open windows: ","Janelas abertas: ")+Math.max(1,panes.size()))
            .setContentIntent(open)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel,
                tr("إغلاق الكل","Close all","Fechar tudo"),stop)
            .setOngoing(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .build();
        // The notification id 37 is reused on every call, so each promote replaces the same
        // notification instead of adding one.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)startForeground(37,notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        else startForeground(37,notification);
    }

    /**
     * Closing the last pane goes through closeAll so the guard is cancelled and the service leaves
     * the foreground and stops.
     */
    private void close(String id){
        Pane pane=panes.remove(id); if(pane!=null)pane.release();
        if(panes.isEmpty())closeAll(); else promote();
    }

    private void closeAll(){
        handler.removeCallbacks(guard);
        for(Pane pane:panes.values())pane.release(); panes.clear();
        stopForeground(STOP_FOREGROUND_REMOVE); stopSelf();
    }

    /**
     * release returns early on a pane that is already closed, so a closeAll followed by onDestroy
     * does not free anything twice.
     */
    @Override public void onDestroy(){
        handler.removeCallbacks(guard);
        for(Pane pane:panes.values())pane.release(); panes.clear();
        super.onDestroy();
    }
    @Override public IBinder onBind(Intent intent){return null;}

    /**
     * One overlay window: it owns its own EglBase, video surface, RTC session and current video
     * track, and its views live only while attached to the WindowManager.
     */
    private final class Pane{
        final String id; final VideoSurface video; final EglBase egl;
        final LinearLayout root; final DragHeader header; final TextView title,status;
        final Button sound,retry,size; final WindowManager.LayoutParams params;
        RtcSession session; VideoTrack track; boolean closed,audible,attached,large;
        /**
         * Bumped by connect and release; callbacks compare it with the value they captured to
         * discard work from replaced or released sessions.
         */
        int generation;
        /**
         * order is the number of panes already open, 0 or 1, which places the second window below
         * the first.
         */
        Pane(String id,int order){
            this.id=id; egl=EglBase.create(); video=new VideoSurface(FloatingStreamsService.this,egl.getEglBaseContext(),null);
            root=Ui.column(FloatingStreamsService.this); root.setBackground(Ui.panel(FloatingStreamsService.this,Ui.SURFACE,17));
            root.setElevation(Ui.dp(FloatingStreamsService.this,12));
            header=new DragHeader(FloatingStreamsService.this); root.addView(header);
            header.setBackgroundColor(Ui.LILAC); header.setGravity(Gravity.CENTER_VERTICAL);
            header.setContentDescription(tr("اسحب النافذة","Drag window","Mover janela"));
            title=Ui.text(FloatingStreamsService.this,tr("جهاز ","Device ","Dispositivo ")+id.substring(0,8),14,true);
            title.setPadding(Ui.dp(FloatingStreamsService.this,10),0,0,0);
            header.addView(title,new LinearLayout.LayoutParams(0,Ui.dp(FloatingStreamsService.this,42),1));
            Button close=new Button(FloatingStreamsService.this); close.setText("×"); close.setAllCaps(false);
            header.addView(close,new LinearLayout.LayoutParams(
                Ui.dp(FloatingStreamsService.this,44),Ui.dp(FloatingStreamsService.this,42)));
            close.setOnClickListener(v->close(id));
            root.addView(video,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
            status=Ui.text(FloatingStreamsService.this,tr("جارٍ الاتصال…","Connecting…","Conectando…"),12,false);
            status.setSingleLine(true); status.setPadding(Ui.dp(FloatingStreamsService.this,9),0,Ui.dp(FloatingStreamsService.this,9),0);
            root.addView(status);
            LinearLayout bar=Ui.row(root);
            sound=small(bar,tr("صامت","Muted","Mudo"),this::toggleSound);
            retry=small(bar,tr("إعادة الاتصال","Reconnect","Reconectar"),this::connect);
            size=small(bar,tr("تكبير","Expand","Ampliar"),this::resize);
            Point screen=new Point(); windows.getDefaultDisplay().getSize(screen);
            // Width is the smaller of Ui.dp 310 and the screen width less Ui.dp 20; the window
            // takes no focus and FLAG_SECURE keeps its contents out of screenshots.
            params=new WindowManager.LayoutParams(
                Math.min(Ui.dp(FloatingStreamsService.this,310),screen.x-Ui.dp(FloatingStreamsService.this,20)),
                Ui.dp(FloatingStreamsService.this,255),
                Build.VERSION.SDK_INT>=Build.VERSION_CODES.O?WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY:WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_SECURE,
                PixelFormat.TRANSLUCENT);
            params.gravity=Gravity.TOP|Gravity.START;
            params.x=Ui.dp(FloatingStreamsService.this,10);
            // The second pane starts Ui.dp 275 lower, which is the Ui.dp 255 window height plus a
            // gap of Ui.dp 20.
            params.y=Ui.dp(FloatingStreamsService.this,80+order*275);
            // Dragging the header moves the overlay window.
            header.setOnTouchListener(new View.OnTouchListener(){
                int startX,startY; float downX,downY;
                @Override public boolean onTouch(View view,MotionEvent event){
                    if(event.getActionMasked()==MotionEvent.ACTION_DOWN){
                        // Positions are measured from the window and raw pointer values at
                        // touch-down, and returning true here is what lets the later move events
                        // arrive.
                        startX=params.x; startY=params.y; downX=event.getRawX(); downY=event.getRawY(); return true;
                    }
                    if(event.getActionMasked()==MotionEvent.ACTION_MOVE){
                        // New position is start plus pointer delta, clamped at zero so the window
                        // cannot be dragged past the top or left edge.
                        params.x=Math.max(0,startX+Math.round(event.getRawX()-downX));
                        params.y=Math.max(0,startY+Math.round(event.getRawY()-downY));
                        // updateViewLayout is skipped while the view is not attached to the
                        // WindowManager.
                        if(attached)windows.updateViewLayout(root,params); return true;
                    }
                    // A release counts as a click, which DragHeader accepts.
                    if(event.getActionMasked()==MotionEvent.ACTION_UP){view.performClick();return true;}
                    return false;
                }
            });
        }
        /**
         * Adds an equal-weight button to the bar that runs the given action on each tap.
         */
        Button small(LinearLayout bar,String label,Runnable action){
            Button button=new Button(FloatingStreamsService.this); button.setAllCaps(false); button.setText(label);
            button.setTextSize(11); button.setTextColor(Ui.INK); button.setBackground(Ui.bg(Ui.SURFACE,Ui.dp(FloatingStreamsService.this,10)));
            bar.addView(button,new LinearLayout.LayoutParams(0,Ui.dp(FloatingStreamsService.this,42),1));
            button.setOnClickListener(v->action.run()); return button;
        }
        /**
         * attached is set only after addView returns, so a failed add leaves release from trying
         * to remove the view.
         */
        void attach(){windows.addView(root,params); attached=true;}
        void connect(){
            // Callbacks from an older session are ignored once the generation moves on.
            if(closed)return; final int current=++generation;
            if(track!=null){track.removeSink(video.renderer);track=null;}
            if(session!=null){session.dispose();session=null;}
            // Resetting lastFrameAt to zero stops freshness from overwriting the status until the
            // new session delivers a frame.
            video.renderer.clearImage(); video.lastFrameAt=0; status.setText(tr("جارٍ الاتصال…","Connecting…","Conectando…"));
            session=new RtcSession(FloatingStreamsService.this,id,egl.getEglBaseContext(),new RtcSession.Listener(){
                @Override public void status(String value){handler.post(()->{
                    // Known states map to fixed messages; any other value is shown as the session
                    // reported it.
                    if(closed||current!=generation)return; String text=value.equals("pending")?tr("بانتظار الجهاز…","Waiting for laptop…","Aguardando notebook…"):value;
                    if(value.equals("connected"))text=tr("متصل، بانتظار الصورة…","Connected, waiting for video…","Conectado, aguardando vídeo…");
                    if(value.equals("failed")||value.equals("disconnected"))text=tr("انقطع الاتصال. اضغط إعادة الاتصال.","Disconnected. Tap reconnect.","Desconectado. Toque em reconectar.");
                    if(value.equals("stopped"))text=tr("توقف البث. اضغط إعادة الاتصال.","Stream stopped. Tap reconnect.","Transmissão encerrada. Reconecte.");
                    status.setText(text);
                });}
                @Override public void video(String id,VideoTrack next,boolean screenAudio){
                    // Tracks flagged as screen audio are not drawn.
                    if(screenAudio)return;
                    handler.post(()->{
                        // Re-delivery of the current track is ignored so the renderer is not added
                        // as a sink twice.
                        if(closed||current!=generation||track==next)return;
                        if(track!=null)track.removeSink(video.renderer);
                        track=next;track.setEnabled(true);track.addSink(video.renderer);
                    });
                }
                @Override public void stream(JSONObject stream){
                    handler.post(()->{
                        if(closed||current!=generation)return;
                        JSONObject capabilities=stream.optJSONObject("deviceCapabilities");
                        if(capabilities!=null&&!capabilities.optString("name").isEmpty())
                            title.setText(capabilities.optString("name"));
                    });
                }
                @Override public void control(JSONObject event){}
                @Override public void command(String type,boolean ok,String error){}
            });
            // Mute is applied before start so a reconnected session keeps the pane's current sound
            // setting.
            session.mute(!audible); session.start("screen",false);
        }
        void freshness(){
            if(closed)return; long lastFrameAt=video.lastFrameAt;
            // Age is whole seconds since the last frame; a frame 7.5 s ago gives 7, shown as no
            // frame for 7 seconds, while anything under 4 reads as connected.
            if(lastFrameAt<=0)return; long age=(SystemClock.elapsedRealtime()-lastFrameAt)/1000;
            status.setText(age<4?tr("الصورة متصلة","Video connected","Vídeo conectado")
                :tr("الصورة متوقفة منذ ","No frame for ","Sem imagem há ")+age+tr(" ثانية"," seconds"," segundos"));
        }
        /**
         * Turning sound on mutes any other audible pane and its button; turning it off touches
         * only this pane.
         */
        void toggleSound(){
            // Only one pane plays audio at a time.
            audible=!audible;
            if(audible)for(Pane pane:panes.values())if(pane!=this&&pane.audible){
                pane.audible=false; if(pane.session!=null)pane.session.mute(true); pane.sound.setText(tr("صامت","Muted","Mudo"));
            }
            if(session!=null)session.mute(!audible); sound.setText(audible?tr("كتم الصوت","Mute","Silenciar"):tr("صامت","Muted","Mudo"));
        }
        /**
         * Toggles between Ui.dp 420 by 340 and Ui.dp 310 by 255, with the same width cap as
         * creation, and keeps the window's position.
         */
        void resize(){
            large=!large;Point screen=new Point();windows.getDefaultDisplay().getSize(screen);
            params.width=Math.min(Ui.dp(FloatingStreamsService.this,large?420:310),screen.x-Ui.dp(FloatingStreamsService.this,20));
            params.height=Ui.dp(FloatingStreamsService.this,large?340:255);
            if(attached)windows.updateViewLayout(root,params);
            size.setText(large?tr("تصغير","Shrink","Reduzir"):tr("تكبير","Expand","Ampliar"));
        }
        void release(){
            // The closed flag makes release idempotent, and bumping generation makes callbacks
            // already posted return early.
            if(closed)return;closed=true;generation++;
            if(track!=null){track.removeSink(video.renderer);track=null;}
            if(session!=null){session.dispose();session=null;}
            if(attached){try{windows.removeView(root);}catch(Exception ignored){}attached=false;}
            // Renderer and EGL context are freed last, after the track is detached and the session
            // disposed.
            video.renderer.release();egl.release();
        }
    }

    /**
     * Clickable header whose performClick always returns true, so the drag listener can report a
     * click on release.
     */
    private static final class DragHeader extends LinearLayout{
        DragHeader(Context context){super(context);setClickable(true);}
        @Override public boolean performClick(){super.performClick();return true;}
    }
}
