/*
 * Handles a scheduled dose broadcast. It rebuilds the alarm description from the intent extras,
 * re-arms the next daily alarm on the first delivery, skips doses already recorded as taken and
 * hands the ringing to RingService. If starting the service throws, it falls back to a retry
 * alarm, a plain notification and a one-off spoken announcement. goAsync keeps the broadcast alive
 * until that speech ends or times out.
 */
package com.ixmetec.ilac;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;

import org.json.JSONObject;

// Doz alarmı geldiğinde çağrılır. Ertesi günün alarmını kurar ve zili başlatır;
// zil başlatılamazsa bildirim gösterip sesli anons yapar.
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context ctx, Intent intent) {
        // Missing extras default to 0 or null; attempt counts retries, with 0 being the regular
        // daily firing.
        final int id = intent.getIntExtra("id", 0);
        final int attempt = intent.getIntExtra("attempt", 0);
        final int mins = intent.getIntExtra("mins", 0);
        final String name = intent.getStringExtra("name");
        final String strength = intent.getStringExtra("strength");
        final String tone = intent.getStringExtra("tone");

        // These fields go back into Scheduler.setAlarm, so the rescheduled alarm carries the same
        // extras.
        JSONObject alarm = new JSONObject();
        try {
            alarm.put("id", id); alarm.put("name", name); alarm.put("strength", strength);
            alarm.put("tone", tone); alarm.put("mins", mins);
        } catch (Exception ignored) {}

        // Her gün yinelensin.
        if (attempt == 0) {
            // Only the regular firing re-arms the next day, so retries at attempt 1 and 2 never
            // add extra daily alarms.
            Scheduler.setAlarm(ctx, alarm, 0, Scheduler.nextTime(mins, true));
        }
        // This check comes after the re-arming, so a dose already taken today still keeps
        // tomorrow's alarm; attempt 0 schedules attempt 1, attempt 1 schedules attempt 2, and
        // attempt 2 schedules none.
        if (Scheduler.isTakenNative(ctx, id)) return;

        try {
            // Asıl düzen bu: zili başlat — ön planda tam ekran zil paneli açılır,
            // kilit ekranında bildirim; ikisi de "İlacımı aldım" ile biter. Ses
            // döngüde, en fazla 60 dk çalar.
            RingService.start(ctx, id, name, strength, tone);
        } catch (Exception e) {
            // Zil başlatılamadıysa 5 dk sonra yeniden dene (toplam üç deneme),
            // bildirim göster ve anonsu bir kez oku.
            if (attempt < 2) Scheduler.setAlarm(ctx, alarm, attempt + 1, System.currentTimeMillis() + 5 * 60 * 1000L);
            String line = Scheduler.voiceLine(tone, name, strength);
            Notif.show(ctx, id, name, strength);
            // goAsync is called last, and the application context is passed on, so the broadcast
            // result stays pending until speak calls finish on it.
            speak(ctx.getApplicationContext(), line, goAsync());
        }
    }

    /**
     * result.finish runs exactly once. The done flag guards against init failure, utterance done,
     * utterance error and the fallback timer all reaching it. box holds the engine so that the
     * init listener, created in the same expression, can reach it; a null there also ends early.
     */
    private static void speak(final Context app, final String text, final PendingResult result) {
        final boolean[] done = { false };
        final TextToSpeech[] box = new TextToSpeech[1];
        final Runnable finish = new Runnable() {
            public void run() {
                if (done[0]) return;
                done[0] = true;
                try { if (box[0] != null) box[0].shutdown(); } catch (Exception ignored) {}
                result.finish();
            }
        };
        box[0] = new TextToSpeech(app, new TextToSpeech.OnInitListener() {
            public void onInit(int status) {
                TextToSpeech t = box[0];
                if (status != TextToSpeech.SUCCESS || t == null) { finish.run(); return; }
                t.setLanguage(new Locale("tr", "TR"));
                t.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
                t.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    public void onStart(String s) {}
                    public void onDone(String s) { finish.run(); }
                    public void onError(String s) { finish.run(); }
                });
                t.speak(text, TextToSpeech.QUEUE_FLUSH, null, "ilac");
            }
        });
        // The 9000 ms timer ends the broadcast even if the engine never initialises or never
        // reports completion.
        new Handler(Looper.getMainLooper()).postDelayed(finish, 9000);
    }
}
