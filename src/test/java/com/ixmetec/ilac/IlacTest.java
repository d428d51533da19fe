package com.ixmetec.ilac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class IlacTest {
    static final String DOSES = "{\"voiceOn\":true,\"doses\":["
        + "{\"id\":4,\"name\":\"Aspirin\",\"strength\":\"500 mg\",\"mins\":510,\"tone\":\"Sakin\",\"voice\":true,\"taken\":false},"
        + "{\"id\":5,\"name\":\"Demir\",\"strength\":\"\",\"mins\":1200,\"tone\":\"Net\",\"voice\":true,\"taken\":true},"
        + "{\"id\":6,\"name\":\"Vitamin\",\"strength\":\"\",\"mins\":600,\"tone\":\"Sakin\",\"voice\":false,\"taken\":false}]}";

    Application app;
    AlarmManager alarms;
    NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = app.getSystemService(AlarmManager.class);
        notifications = app.getSystemService(NotificationManager.class);
        // Uygulamanın kendi statik durumu testler arasında kalır.
        RingService.ringingId = -1;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void idleFor(Duration d) { shadowOf(Looper.getMainLooper()).idleFor(d); }

    MainActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    static WebView web(MainActivity act) {
        return (WebView) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
    }

    static Bridge bridge(MainActivity act) { return (Bridge) shadowOf(web(act)).getJavascriptInterface("Android"); }

    List<ScheduledAlarm> alarmsFor(int id) {
        List<ScheduledAlarm> out = new ArrayList<>();
        for (ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms())
            if (shadowOf(a.operation).getSavedIntent().getIntExtra("id", -1) == id) out.add(a);
        return out;
    }

    ScheduledAlarm alarm(int id, int attempt) {
        for (ScheduledAlarm a : alarmsFor(id))
            if (shadowOf(a.operation).getSavedIntent().getIntExtra("attempt", -1) == attempt) return a;
        return null;
    }

    static BroadcastReceiver.PendingResult pendingResult() {
        return new BroadcastReceiver.PendingResult(0, null, null,
            BroadcastReceiver.PendingResult.TYPE_UNREGISTERED, false, false, null, 0, 0);
    }

    /** Starts the ring as the app does and hands the start intent to a real RingService. */
    ServiceController<RingService> ring(int id, String name, String strength) {
        RingService.start(app, id, name, strength, "Sakin");
        return Robolectric.buildService(RingService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    /** Hands the next intent that the app sent to RingService (a stop) to the running service. */
    void deliver(ServiceController<RingService> service) {
        Intent next = shadowOf(app).getNextStartedService();
        assertNotNull("RingService'e niyet gönderilmedi", next);
        service.withIntent(next).startCommand(0, 2);
    }

    static Notification.Action action(Notification n, String title) {
        for (Notification.Action a : n.actions) if (title.equals(a.title.toString())) return a;
        throw new AssertionError("düğme yok: " + title);
    }

    @Test
    public void launcherOpensThePageWithBridge() throws Exception {
        MainActivity act = launch();
        WebView web = web(act);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        assertNotNull(bridge(act));
        act.getAssets().open("index.html").close();
    }

    @Test
    public void syncArmsOneAlarmPerVoiceDoseAndAsksPermissions() {
        MainActivity act = launch();
        bridge(act).sync(DOSES);
        idle();
        assertEquals(Scheduler.nextTime(510, false), alarmsFor(4).get(0).getTriggerAtMs());
        assertEquals(Scheduler.nextTime(1200, true), alarmsFor(5).get(0).getTriggerAtMs());
        assertTrue(alarmsFor(6).isEmpty());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(act).getLastRequestedPermission().requestedPermissions[0]);

        // A new list drops the old doses' alarms; with voice off nothing is armed.
        bridge(act).sync("{\"voiceOn\":false,\"doses\":[]}");
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void speakKeepsTheLatestTextUntilTheEngineIsReady() {
        Bridge bridge = bridge(launch());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        bridge.speak("bir");
        bridge.speak("iki");
        assertNull(shadowOf(tts).getLastSpokenText());
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(List.of("iki"), shadowOf(tts).getSpokenTextList());
        assertEquals(new Locale("tr", "TR"), shadowOf(tts).getCurrentLanguage());
        bridge.speak("üç");
        assertEquals("üç", shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void testRingStartsTheTestRingAfterAtLeastOneSecond() {
        MainActivity act = launch();
        bridge(act).testRing(0);
        idleFor(Duration.ofMillis(999));
        assertNotNull(shadowOf(act).getLastRequestedPermission());
        assertNull(shadowOf(app).peekNextStartedService());
        idleFor(Duration.ofMillis(1));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(RingService.class.getName(), start.getComponent().getClassName());
        assertEquals(0, start.getIntExtra("id", -1));
        assertEquals("Deneme", start.getStringExtra("name"));
    }

    @Test
    public void stopRingStopsOnlyTheRingingId() {
        Bridge bridge = bridge(launch());
        ServiceController<RingService> service = ring(4, "Aspirin", "500 mg");
        bridge.stopRing(5);
        assertNull(shadowOf(app).peekNextStartedService());
        bridge.stopRing(4);
        deliver(service);
        assertEquals(-1, RingService.ringingId);
    }

    @Test
    public void takenIdsReturnsTodaysListOnce() {
        Bridge bridge = bridge(launch());
        Scheduler.markTaken(app, 4);
        Scheduler.markTaken(app, 7);
        Scheduler.markTaken(app, 4);
        assertEquals("[4,7]", bridge.takenIds());
        assertEquals("[]", bridge.takenIds());
    }

    @Test
    public void doseAlarmRearmsTomorrowAndStartsTheRing() {
        Scheduler.sync(app, DOSES);
        ScheduledAlarm today = alarmsFor(4).get(0);
        shadowOf(alarms).fireAlarm(today);
        idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(4, start.getIntExtra("id", -1));
        assertEquals("Aspirin", start.getStringExtra("name"));
        assertEquals(Scheduler.nextTime(510, true), alarmsFor(4).get(0).getTriggerAtMs());

        // A dose taken today keeps tomorrow's alarm but does not ring.
        Scheduler.markTaken(app, 4);
        app.sendBroadcast(Scheduler.alarmIntent(app, Scheduler.findDose(app, 4), 0));
        idle();
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(1, alarmsFor(4).size());
    }

    @Test
    public void alarmFallsBackWhenTheRingCannotStart() {
        Scheduler.sync(app, DOSES);
        Context refusing = new ContextWrapper(app) {
            @Override public ComponentName startForegroundService(Intent service) {
                throw new IllegalStateException("arka planda başlatılamaz");
            }
        };
        BroadcastReceiver receiver = new AlarmReceiver();
        receiver.setPendingResult(pendingResult());
        long before = System.currentTimeMillis();
        receiver.onReceive(refusing, Scheduler.alarmIntent(app, Scheduler.findDose(app, 4), 0));

        long retry = alarm(4, 1).getTriggerAtMs();
        assertTrue(retry >= before + 5 * 60 * 1000L && retry <= System.currentTimeMillis() + 5 * 60 * 1000L);
        assertEquals("İlaç vakti: Aspirin", shadowOf(notifications).getNotification(4).extras.getString(Notification.EXTRA_TITLE));

        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
        assertEquals(List.of(Scheduler.voiceLine("Sakin", "Aspirin", "500 mg")), shadowOf(tts).getSpokenTextList());
        assertTrue(shadowOf(tts).isShutdown());

        // The third attempt arms no further retry.
        int alarmCount = shadowOf(alarms).getScheduledAlarms().size();
        receiver.setPendingResult(pendingResult());
        receiver.onReceive(refusing, Scheduler.alarmIntent(app, Scheduler.findDose(app, 4), 2));
        assertEquals(alarmCount, shadowOf(alarms).getScheduledAlarms().size());
        idleFor(Duration.ofSeconds(9));
    }

    @Test
    public void ringSoundsVibratesSpeaksAndOpensThePanelUntilStopped() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2 * 3600 * 1000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ServiceController<RingService> service = ring(4, "Aspirin", "500 mg");

        Notification n = shadowOf(notifications).getNotification(RingService.NOTIF_ID);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertNotNull(n.fullScreenIntent);
        assertNotNull(action(n, "İlacımı aldım"));
        assertTrue(players.get(0).isPlaying() && players.get(0).isLooping());
        Vibrator vibrator = service.get().getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(AlarmActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idleFor(Duration.ofSeconds(4));
        assertEquals(Scheduler.voiceLine("Sakin", "Aspirin", "500 mg") + " Aldıysanız, İlacımı aldım düğmesine basın.",
            shadowOf(tts).getLastSpokenText());
        idleFor(Duration.ofSeconds(30));
        assertEquals(2, shadowOf(tts).getSpokenTextList().size());

        RingService.stop(app, -1);
        deliver(service);
        assertEquals(-1, RingService.ringingId);
        assertNull(shadowOf(notifications).getNotification(RingService.NOTIF_ID));
        assertFalse(shadowOf(vibrator).isVibrating());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(tts).isShutdown());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    @Test
    public void ringStopsAfterAnHourAndPostsThePlainNotification() {
        ring(4, "Aspirin", "500 mg");
        idleFor(Duration.ofMinutes(59));
        assertEquals(4, RingService.ringingId);
        idleFor(Duration.ofMinutes(1));
        assertEquals(-1, RingService.ringingId);
        assertNull(shadowOf(notifications).getNotification(RingService.NOTIF_ID));
        assertEquals("500 mg", shadowOf(notifications).getNotification(4).extras.getString(Notification.EXTRA_TEXT));
    }

    AlarmActivity openPanel() {
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        return Robolectric.buildActivity(AlarmActivity.class).setup().get();
    }

    static ViewGroup panelRoot(AlarmActivity panel) {
        return (ViewGroup) ((ViewGroup) panel.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void panelButtonMarksTheDoseTakenAndStopsTheRing() {
        Scheduler.sync(app, DOSES);
        ServiceController<RingService> service = ring(4, "Aspirin", "500 mg");
        AlarmActivity panel = openPanel();
        ViewGroup root = panelRoot(panel);
        assertEquals("Aspirin", ((TextView) root.getChildAt(2)).getText().toString());
        assertTrue(((TextView) root.getChildAt(3)).getText().toString().startsWith("500 mg\n"));

        panel.onBackPressed();
        assertFalse(panel.isFinishing());
        ((Button) root.getChildAt(4)).performClick();
        assertTrue(Scheduler.isTakenNative(app, 4));
        assertTrue(panel.isFinishing());
        deliver(service);
        assertEquals(-1, RingService.ringingId);
    }

    // The test ring's texts, and a panel opened when nothing rings
    @Test
    public void panelShowsTestTextsAndClosesWhenIdle() {
        assertTrue(openPanel().isFinishing());

        ServiceController<RingService> service = ring(0, "Deneme", "");
        AlarmActivity panel = openPanel();
        assertEquals("DENEME", ((TextView) panelRoot(panel).getChildAt(1)).getText().toString());
        ((Button) panelRoot(panel).getChildAt(4)).performClick();
        assertEquals("[]", Scheduler.takenIds(app));
        deliver(service);
        assertEquals(-1, RingService.ringingId);
    }

    @Test
    public void snoozeButtonArmsARetryInFifteenMinutesAndStopsTheRing() throws Exception {
        Scheduler.sync(app, DOSES);
        ServiceController<RingService> service = ring(4, "Aspirin", "500 mg");
        Notification n = shadowOf(notifications).getNotification(RingService.NOTIF_ID);
        long before = System.currentTimeMillis();
        action(n, "Ertele").actionIntent.send();
        idle();

        ScheduledAlarm snoozed = alarm(4, 1);
        assertTrue(snoozed.getTriggerAtMs() >= before + 15 * 60 * 1000L);
        assertTrue(snoozed.getTriggerAtMs() <= System.currentTimeMillis() + 15 * 60 * 1000L);
        assertFalse(Scheduler.isTakenNative(app, 4));
        deliver(service);
        assertEquals(-1, RingService.ringingId);
    }

    // The buttons of the test ring (id 0) only stop it
    @Test
    public void testRingButtonsNeitherMarkNorSnooze() throws Exception {
        Scheduler.sync(app, DOSES);
        int alarmCount = shadowOf(alarms).getScheduledAlarms().size();
        ServiceController<RingService> service = ring(0, "Deneme", "");
        action(shadowOf(notifications).getNotification(RingService.NOTIF_ID), "Ertele").actionIntent.send();
        idle();
        assertEquals(alarmCount, shadowOf(alarms).getScheduledAlarms().size());
        deliver(service);

        service = ring(0, "Deneme", "");
        action(shadowOf(notifications).getNotification(RingService.NOTIF_ID), "İlacımı aldım").actionIntent.send();
        idle();
        assertEquals("[]", Scheduler.takenIds(app));
        deliver(service);
        assertEquals(-1, RingService.ringingId);
    }

    @Test
    public void plainNotificationPerDoseOpensTheAppAndHasATakenButton() {
        Notif.show(app, 4, "Aspirin", "500 mg");
        Notif.show(app, 5, "Demir", "");
        Notif.show(app, 4, "Aspirin", "500 mg");
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());

        Notification n = shadowOf(notifications).getNotification(4);
        assertEquals(MainActivity.class.getName(),
            shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        Intent taken = shadowOf(action(n, "Aldım").actionIntent).getSavedIntent();
        assertEquals(ActionReceiver.class.getName(), taken.getComponent().getClassName());
        assertEquals(4, taken.getIntExtra("id", -1));
    }

    @Test
    public void markingTakenCancelsTodayAndRearmsTomorrow() throws Exception {
        Scheduler.sync(app, DOSES);
        Notif.show(app, 4, "Aspirin", "500 mg");
        action(shadowOf(notifications).getNotification(4), "Aldım").actionIntent.send();
        idle();
        assertTrue(Scheduler.isTakenNative(app, 4));
        assertNull(shadowOf(notifications).getNotification(4));
        List<ScheduledAlarm> left = alarmsFor(4);
        assertEquals(1, left.size());
        assertEquals(Scheduler.nextTime(510, true), left.get(0).getTriggerAtMs());

        // With voice off the dose is not re-armed.
        Scheduler.sync(app, DOSES.replace("\"voiceOn\":true", "\"voiceOn\":false"));
        Scheduler.markTaken(app, 5);
        assertTrue(alarmsFor(5).isEmpty());
    }

    // Rules the jobs rest on

    @Test
    public void takenListBelongsToOneDay() {
        Scheduler.prefs(app).edit().putString("takenDay", "2000-1-1").putString("taken", "[4]").apply();
        assertFalse(Scheduler.isTakenNative(app, 4));
        Scheduler.markTaken(app, 5);
        assertEquals("[5]", Scheduler.takenIds(app));
    }

    @Test
    public void nextTimeIsTheNextSuchMinuteOrTomorrowsWhenSkipped() {
        long now = System.currentTimeMillis();
        for (int mins : new int[] { 0, 510, 1439 }) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(Scheduler.nextTime(mins, false));
            assertEquals(mins, c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE));
            assertEquals(0, c.get(Calendar.SECOND));
            assertTrue(c.getTimeInMillis() > now && c.getTimeInMillis() <= now + 24 * 3600 * 1000L);
        }
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        Calendar skipped = Calendar.getInstance();
        skipped.setTimeInMillis(Scheduler.nextTime(1439, true));
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), skipped.get(Calendar.DAY_OF_YEAR));
    }

    @Test
    public void voiceLineFollowsTheTone() {
        assertEquals("Merhaba, Aspirin 500 miligram ilacınızı alma vakti.", Scheduler.voiceLine("Sakin", "Aspirin", "500 mg"));
        assertEquals("Hey! Aspirin vakti geldi, hadi alalım.", Scheduler.voiceLine("Neşeli", "Aspirin", "500 mg"));
        assertEquals("Saat geldi. Aspirin, 1000 uluslararası birim.", Scheduler.voiceLine("Net", "Aspirin", "1000 IU"));
        assertEquals("Saat geldi. İlaç.", Scheduler.voiceLine("Net", "", ""));
        assertEquals("Merhaba, İlaç ilacınızı alma vakti.", Scheduler.voiceLine(null, null, null));
    }
}
