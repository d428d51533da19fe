/*
 * Runs as a foreground service that rings for one dose at a time. A start intent records the dose
 * in static fields, posts an ongoing alarm notification with a full-screen intent, starts looping
 * sound, vibration, periodic speech and a wake lock, then opens AlarmActivity. All timers share
 * one main-thread handler, so stopAll and every new start clear them together. A stop intent, the
 * one-hour timer or destruction of the service tears everything down and resets ringingId to -1.
 * Both stop and AlarmActivity read -1 as nothing ringing.
 */
package com.ixmetec.ilac;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;

// Dozda çalan zili yöneten ön plan servisi: döngüde alarm sesi, titreşim,
// aralıklı sesli anons ve tam ekran panel. Düğmeye basılana ya da
// MAX_RING_MS dolana kadar sürer.
public class RingService extends Service {
    static final String ACTION_STOP = "ilac.RING_STOP";
    static final String ACTION_START = "ilac.RING_START";
    /**
     * Fixed id of the ringing notification, which stopAll cancels.
     */
    static final int NOTIF_ID = 777;
    // Zil en fazla 60 dk çalar; sonra susup normal bildirime döner.
    static final long MAX_RING_MS = 60L * 60 * 1000;
    // Sesli anons bu aralıkla yinelenir.
    static final long SPEAK_EVERY_MS = 30 * 1000;
    // Şu an çalan zilin bilgisi — AlarmActivity bunları gösterir.
    static volatile int ringingId = -1;
    /**
     * Volatile because stop and AlarmActivity read them outside the service; onStartCommand
     * replaces a null name or strength with an empty string.
     */
    static volatile String ringingName = "";
    static volatile String ringingStrength = "";

    private MediaPlayer player;
    private Vibrator vibrator;
    private TextToSpeech tts;
    /**
     * Set only by the engine's init callback; speakNow does nothing until then.
     */
    private boolean ttsReady = false;
    private PowerManager.WakeLock wakeLock;
    /**
     * Main-looper handler that carries the speech loop, the one-hour stop timer and the volume
     * changes.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The sentence speakNow reads, rebuilt on every start.
     */
    private String line = "";
    private int id = -1;

    /**
     * Speaks, then reposts itself; with the 4 s initial delay, announcements fall at 4 s, 34 s, 64
     * s and so on until the handler is cleared.
     */
    private final Runnable speakLoop = new Runnable() {
        public void run() {
            speakNow();
            handler.postDelayed(this, SPEAK_EVERY_MS);
        }
    };

    /**
     * From API 26 this uses startForegroundService, which requires onStartCommand to call
     * startForeground promptly; it does so before the slower setup.
     */
    static void start(Context ctx, int id, String name, String strength, String tone) {
        Intent i = new Intent(ctx, RingService.class);
        i.setAction(ACTION_START);
        i.putExtra("id", id);
        i.putExtra("name", name);
        i.putExtra("strength", strength);
        i.putExtra("tone", tone);
        if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i); else ctx.startService(i);
    }

    // id -1 ise çalan zili hangisi olursa olsun sustur.
    static void stop(Context ctx, int id) {
        // Returns at once when idle, or when a specific id does not match the ringing one; -1
        // matches any. If startService throws, stopService ends the service directly and onDestroy
        // does the cleanup.
        if (ringingId == -1) return;
        if (id != -1 && id != ringingId) return;
        Intent i = new Intent(ctx, RingService.class);
        i.setAction(ACTION_STOP);
        try { ctx.startService(i); } catch (Exception e) { ctx.stopService(new Intent(ctx, RingService.class)); }
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated like a stop, so the service never rings without dose details.
        if (intent == null || ACTION_STOP.equals(intent.getAction())) {
            stopAll();
            return START_NOT_STICKY;
        }

        // A new start replaces any current ring; the static fields are set before the panel
        // launches, so AlarmActivity reads this dose.
        id = intent.getIntExtra("id", 0);
        String name = intent.getStringExtra("name");
        String strength = intent.getStringExtra("strength");
        String tone = intent.getStringExtra("tone");
        if (tone == null) tone = "Sakin";
        ringingId = id;
        ringingName = name == null ? "" : name;
        ringingStrength = strength == null ? "" : strength;

        // id == 0 deneme zilidir.
        line = (id == 0)
                ? "Deneme hatırlatması. Zil, düğmeye basana kadar çalar."
                : Scheduler.voiceLine(tone, name, strength) + " Aldıysanız, İlacımı aldım düğmesine basın.";

        // Needs id already set, since the button's broadcast carries it.
        Notification notif = buildNotification(name, strength);

        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIF_ID, notif);
        }

        // Each step catches its own failures, so missing audio or vibration still leaves the rest
        // running.
        acquireWake();
        startSound();
        startVibration();
        startSpeech();

        // Önceki bir başlatmadan kalan tüm geri çağırımları at (temiz bir başlangıç).
        handler.removeCallbacksAndMessages(null);
        // İlk anons 4 sn sonra, ardından her SPEAK_EVERY_MS'de bir.
        handler.postDelayed(speakLoop, 4000);
        // En fazla MAX_RING_MS sonra sustur ve normal bildirime geri dön.
        handler.postDelayed(new Runnable() {
            // Captures the id and texts before stopAll resets ringingId; the test ring (id 0) ends
            // without a follow-up notification.
            public void run() {
                int doseId = RingService.this.id;
                String n = ringingName, s = ringingStrength;
                stopAll();
                if (doseId > 0) Notif.show(RingService.this, doseId, n, s);
            }
        }, MAX_RING_MS);

        // Tam ekran paneli de açmayı dene; açılmazsa bildirimin tam ekran amacı
        // yine de gösterir, ses ve bildirim çalışmaya devam eder.
        try {
            Intent panel = new Intent(this, AlarmActivity.class);
            panel.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            startActivity(panel);
        } catch (Exception e) {
            /* panel açılmazsa bile ses ve bildirim çalışmaya devam eder */
        }

        return START_NOT_STICKY;
    }

    /**
     * The full-screen intent uses the fixed request code 9001, so every ring reuses one
     * PendingIntent; the taken button's code is the id plus 1000, as in Notif.show, and the snooze
     * button's the id plus 2000.
     */
    private Notification buildNotification(String name, String strength) {
        Notif.ensureChannel(this);

        Intent full = new Intent(this, AlarmActivity.class);
        full.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        PendingIntent pFull = PendingIntent.getActivity(this, 9001, full,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent take = new Intent(this, ActionReceiver.class);
        take.setAction("ilac.TAKEN." + id);
        take.putExtra("id", id);
        PendingIntent pTaken = PendingIntent.getBroadcast(this, id + 1000, take,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent snooze = new Intent(this, ActionReceiver.class);
        snooze.setAction("ilac.SNOOZE." + id);
        snooze.putExtra("id", id);
        snooze.putExtra("snooze", true);
        PendingIntent pSnooze = PendingIntent.getBroadcast(this, id + 2000, snooze,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) b = new Notification.Builder(this, Notif.CH_RING);
        else b = new Notification.Builder(this).setPriority(Notification.PRIORITY_MAX);

        b.setSmallIcon(R.drawable.ic_stat)
         .setContentTitle(id == 0 ? "Deneme hatırlatması" : ("İlaç vakti: " + (name == null ? "" : name)))
         .setContentText((strength == null || strength.isEmpty() ? "" : (strength + " · ")) + "Zil, düğmeye basana kadar çalar")
         .setCategory(Notification.CATEGORY_ALARM)
         .setOngoing(true)
         .setAutoCancel(false)
         .setContentIntent(pFull)
         .setFullScreenIntent(pFull, true)
         .addAction(new Notification.Action.Builder(Icon.createWithResource(this, R.drawable.ic_stat), "İlacımı aldım", pTaken).build());
        b.addAction(new Notification.Action.Builder(Icon.createWithResource(this, R.drawable.ic_stat), "Ertele", pSnooze).build());

        b.setVisibility(Notification.VISIBILITY_PUBLIC);
        return b.build();
    }

    private void acquireWake() {
        try {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ilac:ring");
                wakeLock.setReferenceCounted(false);
            }
            // The timeout is one minute past the ring limit, 3,660,000 ms. With reference counting
            // off, a repeat start just extends the one lock, and a single release frees it.
            wakeLock.acquire(MAX_RING_MS + 60_000);
        } catch (Exception ignored) {}
    }

    // Sistemin varsayılan alarm sesini döngüde çalar; yoksa zil sesini,
    // o da yoksa bildirim sesini kullanır.
    private void startSound() {
        // Releasing first stops a previous player when a new start arrives during a ring.
        releasePlayer();
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (uri == null) return;
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            player.setDataSource(this, uri);
            player.setLooping(true);
            // prepare is synchronous; any failure releases the player and leaves vibration and
            // speech running.
            player.prepare();
            player.start();
        } catch (Exception e) {
            releasePlayer();
        }
    }

    private void startVibration() {
        try {
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator == null || !vibrator.hasVibrator()) return;
            // The waveform starts with 0 ms off, then 700 on, 500 off, 700 on and 1200 off; repeat
            // index 0 loops the whole 3100 ms cycle.
            long[] pattern = { 0, 700, 500, 700, 1200 };
            if (Build.VERSION.SDK_INT >= 26) {
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0),
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
            } else {
                vibrator.vibrate(pattern, 0);
            }
        } catch (Exception e) { /* titreşim yoksa sessizce geç */ }
    }

    private void startSpeech() {
        // Motor zaten kurulmuşsa yenisini kurma.
        if (tts != null) return;

        tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            public void onInit(int status) {
                // The null check covers stopAll shutting the engine down before initialisation
                // finished.
                if (status != TextToSpeech.SUCCESS || tts == null) return;
                tts.setLanguage(new Locale("tr", "TR"));
                tts.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build());
                // Konuşma başlayınca zil sesini kıs (duck), bitince eski haline dön.
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    public void onStart(String u) { duck(true); }
                    public void onDone(String u) { duck(false); }
                    public void onError(String u) { duck(false); }
                });
                ttsReady = true;
            }
        });
    }

    // Zil sesini konuşma sırasında kısar, konuşma bitince eski değerine döndürür.
    private void duck(final boolean on) {
        // Progress callbacks may arrive off the main thread, so volume changes go through the
        // handler: 0.15 while speaking and 1.0 afterwards.
        handler.post(new Runnable() {
            public void run() {
                try {
                    if (player != null) {
                        float v = on ? 0.15f : 1.0f;
                        player.setVolume(v, v);
                    }
                } catch (Exception ignored) {}
            }
        });
    }

    private void speakNow() {
        if (!ttsReady || tts == null) return;
        // QUEUE_FLUSH cuts off any unfinished announcement, so announcements never pile up.
        try { tts.speak(line, TextToSpeech.QUEUE_FLUSH, null, "ring"); } catch (Exception ignored) {}
    }

    private void releasePlayer() {
        if (player != null) {
            try { player.stop(); } catch (Exception ignored) {}
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
    }

    /**
     * Timers are cleared first so no queued speech or timeout runs during teardown. ringingId is
     * reset before closeIfOpen, and stopSelf then ends the service.
     */
    private void stopAll() {
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        try { if (vibrator != null) vibrator.cancel(); } catch (Exception ignored) {}
        if (tts != null) {
            try { tts.stop(); tts.shutdown(); } catch (Exception ignored) {}
            tts = null; ttsReady = false;
        }
        try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Exception ignored) {}
        ringingId = -1;
        stopForeground(STOP_FOREGROUND_REMOVE);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIF_ID);
        AlarmActivity.closeIfOpen();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Repeats the teardown for a destroy that did not pass through stopAll, resetting
        // ringingId and closing the panel the same way.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        try { if (vibrator != null) vibrator.cancel(); } catch (Exception ignored) {}
        if (tts != null) { try { tts.shutdown(); } catch (Exception ignored) {} }
        try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Exception ignored) {}
        ringingId = -1;
        AlarmActivity.closeIfOpen();
        super.onDestroy();
    }
}
