/*
 * Keeps a medication dose list as JSON in SharedPreferences and schedules one wake-up broadcast
 * per dose to AlarmReceiver through AlarmManager. sync cancels the alarms of the previously stored
 * doses, saves the new JSON and calls scheduleAll, which arms the main alarm (attempt 0) for each
 * voice-enabled dose. markTaken records a dose ID in a list that belongs to a single day, cancels
 * that dose's alarms and notification, and re-arms it for tomorrow. snooze arms attempt 1, and
 * voiceLine builds the sentence to be spoken.
 */
package com.ixmetec.ilac;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class Scheduler {
  static final String PREFS = "ilac";

  static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * Month is shifted from Calendar's zero-based value and no part is zero-padded; the string is
   * only compared for equality with takenDay.
   */
  static String today() {
    Calendar c = Calendar.getInstance();
    return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
  }

  static JSONArray takenToday(Context c) {
    SharedPreferences p = prefs(c);
    // On a new day takenDay no longer matches, so the stored list is ignored without being
    // deleted, and the taken state resets itself.
    if (!today().equals(p.getString("takenDay", ""))) return new JSONArray();
    try { return new JSONArray(p.getString("taken", "[]")); } catch (Exception e) { return new JSONArray(); }
  }

  static boolean isTakenNative(Context c, int id) {
    JSONArray a = takenToday(c);
    for (int i = 0; i < a.length(); i++) if (a.optInt(i) == id) return true;
    return false;
  }

  // Kullanıcı bu dozu aldı: bildirim ve alarmlar kapanır, sesli hatırlatma açıksa yarına kurulur
  static void markTaken(Context c, int id) {
    JSONArray a = takenToday(c);
    // Skipping an ID that is already present keeps the list free of duplicates; isTakenNative
    // rereads the same stored list.
    if (!isTakenNative(c, id)) a.put(id);
    // takenDay is written together with the list so that takenToday treats the list as today's.
    prefs(c).edit().putString("takenDay", today()).putString("taken", a.toString()).apply();
    // Passing true also cancels the notification whose ID equals the dose ID.
    cancelDose(c, id, true);
    JSONObject dose = findDose(c, id);
    if (dose != null && voiceOn(c) && dose.optBoolean("voice", true)) {
      // skipToday=true always moves the alarm to the next day, even when today's time is still
      // ahead.
      setAlarm(c, dose, 0, nextTime(dose.optInt("mins"), true)); // yarın için kur
    }
  }

  // Ertele: tekrar alarmını verilen dakika kadar sonraya kur
  static void snooze(Context c, int id, int minutes) {
    JSONObject dose = findDose(c, id);
    if (dose == null) return;
    // Attempt 1 has its own request code, so it does not replace the main alarm; for example, 10
    // minutes adds 600000 ms.
    setAlarm(c, dose, 1, System.currentTimeMillis() + minutes * 60 * 1000L);
  }

  // Bugün alınanları döndür ve listeyi temizle
  static String takenIds(Context c) {
    String s = takenToday(c).toString();
    // takenDay stays unchanged, so takenToday returns an empty list until another dose is marked.
    prefs(c).edit().putString("taken", "[]").apply();
    return s;
  }

  static boolean canExact(Context c) {
    // Exact-alarm permission only exists from API 31, so older versions always allow exact alarms.
    if (Build.VERSION.SDK_INT < 31) return true;
    AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
    return am.canScheduleExactAlarms();
  }

  static boolean voiceOn(Context c) {
    try {
      JSONObject data = new JSONObject(prefs(c).getString("json", "{}"));
      return data.optBoolean("voiceOn");
    } catch (Exception e) { return false; }
  }

  static JSONObject findDose(Context c, int id) {
    try {
      JSONObject data = new JSONObject(prefs(c).getString("json", "{}"));
      JSONArray doses = data.optJSONArray("doses");
      if (doses == null) return null;
      for (int i = 0; i < doses.length(); i++) {
        JSONObject d = doses.getJSONObject(i);
        // optInt yields 0 when "id" is missing, so such a dose matches id 0.
        if (d.optInt("id") == id) return d;
      }
    } catch (Exception e) {}
    return null;
  }

  // benzersiz action ile attempt (0=ana, 1=tekrar) ayrımı için
  static Intent alarmIntent(Context c, JSONObject d, int attempt) {
    int id = d.optInt("id");
    Intent intent = new Intent(c, AlarmReceiver.class);
    intent.setAction("ilac.ALARM." + id + "." + attempt);
    intent.putExtra("id", id);
    intent.putExtra("name", d.optString("name"));
    intent.putExtra("strength", d.optString("strength"));
    intent.putExtra("tone", d.optString("tone", "Sakin"));
    intent.putExtra("mins", d.optInt("mins"));
    intent.putExtra("attempt", attempt);
    return intent;
  }

  static void setAlarm(Context c, JSONObject d, int attempt, long triggerAt) {
    AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
    int id = d.optInt("id");
    // The request code is id*10+attempt, so id 7 with attempt 1 gives 71; FLAG_UPDATE_CURRENT
    // refreshes the extras of an existing matching PendingIntent.
    PendingIntent pi = PendingIntent.getBroadcast(c, id * 10 + attempt, alarmIntent(c, d, attempt),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    try {
      if (canExact(c)) {
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
      } else {
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
      }
    } catch (SecurityException e) {
      // The permission can be revoked between the canExact check and this call, so an inexact
      // alarm is used as a fallback.
      am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
    }
  }

  // skipToday: bugün zaten alındıysa alarmı yarına kur
  static long nextTime(int mins, boolean skipToday) {
    Calendar fire = Calendar.getInstance();
    // mins counts minutes after midnight, so 510 becomes 08:30.
    fire.set(Calendar.HOUR_OF_DAY, mins / 60);
    fire.set(Calendar.MINUTE, mins % 60);
    fire.set(Calendar.SECOND, 0);
    fire.set(Calendar.MILLISECOND, 0);
    // A time equal to now counts as passed and moves to tomorrow.
    if (skipToday || fire.getTimeInMillis() <= System.currentTimeMillis()) {
      fire.add(Calendar.DAY_OF_YEAR, 1);
    }
    return fire.getTimeInMillis();
  }

  static void cancelDose(Context c, int id, boolean killNotification) {
    AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
    // Attempts 0–2 are rebuilt with the same action and request code; FLAG_NO_CREATE returns null
    // when none exists, so nothing new is created.
    for (int a = 0; a < 3; a++) {
      Intent intent = new Intent(c, AlarmReceiver.class);
      intent.setAction("ilac.ALARM." + id + "." + a);
      PendingIntent pi = PendingIntent.getBroadcast(c, id * 10 + a, intent,
          PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
      if (pi != null) { am.cancel(pi); pi.cancel(); }
    }
    if (killNotification) {
      ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }
  }

  // Eski dozların alarmlarını iptal et, yeni JSON'u kaydet, programla.
  static synchronized void sync(Context c, String json) {
    // The method is synchronized, so concurrent syncs cannot interleave cancelling old alarms with
    // saving new JSON.
    SharedPreferences p = prefs(c);
    String old = p.getString("json", null);
    if (old != null) {
      try {
        // Alarms are cancelled by the old IDs, so doses dropped from the new JSON stop firing;
        // their notifications are left alone.
        JSONArray doses = new JSONObject(old).optJSONArray("doses");
        if (doses != null) {
          for (int i = 0; i < doses.length(); i++)
            cancelDose(c, doses.getJSONObject(i).optInt("id"), false);
        }
      } catch (Exception e) {}
    }
    p.edit().putString("json", json).apply();
    // scheduleAll rereads the JSON from prefs, and apply updates the in-memory copy at once, so it
    // sees the new data.
    scheduleAll(c);
  }

  static void scheduleAll(Context c) {
    try {
      JSONObject data = new JSONObject(prefs(c).getString("json", "{}"));
      // With voice off nothing is re-armed; sync has already cancelled the earlier alarms.
      if (!data.optBoolean("voiceOn")) return;
      JSONArray doses = data.optJSONArray("doses");
      if (doses == null) return;
      for (int i = 0; i < doses.length(); i++) {
        JSONObject d = doses.getJSONObject(i);
        if (!d.optBoolean("voice", true)) continue;
        // A taken flag in the JSON or an entry in today's local list pushes the alarm to tomorrow.
        boolean done = d.optBoolean("taken") || isTakenNative(c, d.optInt("id"));
        setAlarm(c, d, 0, nextTime(d.optInt("mins"), done));
      }
    } catch (Exception e) {}
  }

  // seçilen tona göre sesli okunacak cümleyi kur
  static String voiceLine(String tone, String name, String strength) {
    if (name == null || name.isEmpty()) name = "İlaç";
    String s = spoken(strength);
    if ("Neşeli".equals(tone)) {
      return "Hey! " + name + " vakti geldi, hadi alalım.";
    }
    if ("Net".equals(tone)) {
      return "Saat geldi. " + name + (s.isEmpty() ? "" : ", " + s) + ".";
    }
    // trim drops the trailing space when strength is empty.
    return ("Merhaba, " + name + " " + s).trim() + " ilacınızı alma vakti.";
  }

  // Ölçü birimlerini okunacak Türkçeye çevir ("500 mg" -> "500 miligram").
  static String spoken(String s) {
    if (s == null) return "";
    // Each replacement needs a leading space, so "500mg" is left unchanged; the em dash is removed
    // entirely.
    return s.replace(" mg", " miligram")
            .replace(" mcg", " mikrogram")
            .replace(" IU", " uluslararası birim")
            .replace("\u2014", "")
            .trim();
  }
}
