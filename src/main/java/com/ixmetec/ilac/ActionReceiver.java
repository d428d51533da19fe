/*
 * Handles the notification action button. With "snooze" set it calls Scheduler.snooze for 15
 * minutes, and otherwise Scheduler.markTaken. An id of 0 or below skips both calls, but any
 * ringing is stopped either way.
 */
package com.ixmetec.ilac;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// "İlacımı aldım" (veya Ertele) butonu.
public class ActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        int id = intent.getIntExtra("id", 0);
        boolean snooze = intent.getBooleanExtra("snooze", false);
        if (snooze) {
            if (id > 0) Scheduler.snooze(ctx, id, 15);
        } else {
            if (id > 0) Scheduler.markTaken(ctx, id);
        }
        // Sesi hemen sustur, bildirimi kapat.
        RingService.stop(ctx, -1);
    }
}
