/*
 * Exposes methods to JavaScript in a WebView: syncing alarm data, speaking text, starting a
 * delayed test ring, stopping a ring and reading the taken doses. The activity passed in must be a
 * MainActivity, since two methods cast to it. The object owns a text-to-speech engine created at
 * construction, shut down when the screen is destroyed, and holds back at most one text until that
 * engine reports ready.
 */
package com.ixmetec.ilac;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.webkit.JavascriptInterface;

import java.util.Locale;

// Web arayüzü -> Android köprüsü.
public class Bridge {
    private final Activity act;
    private TextToSpeech tts;
    private boolean ready = false;
    /**
     * Holds only the latest text requested before init; an earlier one is overwritten and never
     * spoken.
     */
    private String pending = null;

    Bridge(Activity a) {
        act = a;
        tts = new TextToSpeech(a.getApplicationContext(), new TextToSpeech.OnInitListener() {
            public void onInit(int status) {
                // speak runs on the bridge's own thread, so both hold the same lock.
                synchronized (Bridge.this) {
                    if (status == TextToSpeech.SUCCESS) {
                        tts.setLanguage(new Locale("tr", "TR"));
                        ready = true;
                        if (pending != null) { tts.speak(pending, TextToSpeech.QUEUE_FLUSH, null, "web"); pending = null; }
                    }
                }
            }
        });
    }

    // Web verdiği veriyle alarmları yeniden kurar.
    @JavascriptInterface
    public void sync(String json) {
        Scheduler.sync(act, json);
        // Sesli hatırlatma açıldıysa izinleri şimdi iste.
        if (json != null && json.contains("\"voiceOn\":true")) {
            act.runOnUiThread(new Runnable() { public void run() { ((MainActivity) act).askPermissions(); } });
        }
    }

    // Metni sesli okur; motor henüz hazır değilse hazır olunca okunmak üzere bekletir.
    @JavascriptInterface
    public synchronized void speak(String text) {
        if (ready) tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "web");
        else pending = text;
    }

    // Deneme zili: AlarmReceiver'ı tetiklemez; verilen saniye sonra doğrudan
    // asıl alarmla aynı zil servisini başlatır.
    @JavascriptInterface
    public void testRing(int seconds) {
        act.runOnUiThread(new Runnable() { public void run() { ((MainActivity) act).askPermissions(); } });
        // The delay is at least one second: 0 or a negative value gives 1000 ms, and 10 gives
        // 10000 ms; id 0 marks this as the test ring.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                try { RingService.start(act, 0, "Deneme", "", "Sakin"); }
                catch (Exception e) { /* sessizce geç */ }
            }
        }, Math.max(1, seconds) * 1000L);
    }

    // Ekran kapanınca konuşma motorunu bırakır.
    void shutdown() { tts.shutdown(); }

    // Hatırlatma geldiğinde çalan sesi susturmak için (web üzerinden).
    @JavascriptInterface
    public void stopRing(int id) { RingService.stop(act, id); }

    // Zaten alınmış sayılan dozlar.
    @JavascriptInterface
    public String takenIds() { return Scheduler.takenIds(act); }
}
