/*
 * Creates the app's two notification channels and posts the plain dose notification, which is used
 * when starting the ring fails and when a ring times out. ensureChannel runs before every post.
 * show builds one notification per dose id that opens MainActivity on tap and sends an
 * ActionReceiver broadcast from its "Aldım" button.
 */
package com.ixmetec.ilac;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;

class Notif {
    static final String CH = "ilac_doz";
    static final String CH_RING = "ilac_zil";

    static void ensureChannel(Context ctx) {
        // Channels exist only from API 26; on older versions show sets priority and vibration on
        // the builder instead.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // Creating a channel again with an existing id is allowed, so this can run before every
        // notification.
        NotificationChannel c = new NotificationChannel(CH, "İlaç hatırlatmaları", NotificationManager.IMPORTANCE_HIGH);
        c.setDescription("Doz saatinde sesli hatırlatma");
        // Kanalın kendi sesi yok; ses uygulama tarafından çalınır.
        c.setSound(null, null);
        c.enableVibration(true);
        nm.createNotificationChannel(c);

        // Tam ekran zil servisi bunu kullanır (foreground service bildirimi).
        NotificationChannel r = new NotificationChannel(CH_RING, "İlaç zili", NotificationManager.IMPORTANCE_HIGH);
        r.setDescription("Doz saatinde düğmeye basılana kadar çalan zil");
        r.setSound(null, null);
        r.enableVibration(false); // Titreşimi RingService kendi düzenliyor.
        r.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        r.setBypassDnd(true);
        nm.createNotificationChannel(r);
    }

    static void show(Context ctx, int id, String name, String strength) {
        ensureChannel(ctx);
        Intent open = new Intent(ctx, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request codes keep the two PendingIntents apart, and the action string also carries the
        // id: for dose 3 the tap uses code 3 and the button uses 1003.
        PendingIntent pOpen = PendingIntent.getActivity(ctx, id, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent take = new Intent(ctx, ActionReceiver.class);
        take.setAction("ilac.TAKEN." + id);
        take.putExtra("id", id);
        PendingIntent pTaken = PendingIntent.getBroadcast(ctx, id + 1000, take,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) b = new Notification.Builder(ctx, CH);
        else b = new Notification.Builder(ctx).setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_VIBRATE);

        // The dose id is also the notification id, so posting again for the same dose replaces the
        // earlier notification.
        b.setSmallIcon(R.drawable.ic_stat)
         .setContentTitle("İlaç vakti: " + name)
         .setContentText(strength)
         .setAutoCancel(true)
         .setContentIntent(pOpen)
         .addAction(new Notification.Action.Builder(Icon.createWithResource(ctx, R.drawable.ic_stat), "Aldım", pTaken).build());

        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, b.build());
    }
}
