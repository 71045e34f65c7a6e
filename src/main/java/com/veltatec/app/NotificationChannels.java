/*
 * Registers the app's four notification channels with the system under the fixed ID constants
 * below. MainActivity calls create on every launch, so it must be safe to repeat. On versions
 * before Android 8.0, or when no NotificationManager is returned, it does nothing.
 */
package com.veltatec.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

// Creates the app's notification channels (Android 8.0+).
final class NotificationChannels {
    /**
     * Each ID is the channel's identity: renaming one registers a new channel and leaves the old
     * one in place, since nothing here deletes channels.
     */
    static final String NEW_ORDERS_CHANNEL_ID = "new_orders";
    static final String ORDER_READY_CHANNEL_ID = "order_ready";
    static final String ALERTS_CHANNEL_ID = "alerts";
    static final String DAILY_SUMMARY_CHANNEL_ID = "daily_summary";

    private NotificationChannels() {}

    static void create(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;

        NotificationChannel newOrders = new NotificationChannel(
            NEW_ORDERS_CHANNEL_ID,
            "New orders",
            NotificationManager.IMPORTANCE_HIGH
        );
        newOrders.setDescription("A guest placed an order with the table QR code.");
        // Points at the raw resource by its numeric ID inside this package, so the sound plays
        // from the app's own files.
        Uri tone = Uri.parse(
            "android.resource://" + context.getPackageName() + "/" + R.raw.new_order_alert
        );
        newOrders.setSound(
            tone,
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        );
        newOrders.enableVibration(true);
        // Values alternate off and on in milliseconds: start at once, buzz 250, pause 120, buzz
        // 250.
        newOrders.setVibrationPattern(new long[] {0, 250, 120, 250});
        newOrders.enableLights(true);
        newOrders.setLightColor(MainActivity.BRAND_GREEN);

        NotificationChannel orderReady = new NotificationChannel(
            ORDER_READY_CHANNEL_ID,
            "Order ready",
            NotificationManager.IMPORTANCE_HIGH
        );
        orderReady.setDescription("The kitchen marked an order ready to serve.");
        orderReady.enableVibration(true);

        NotificationChannel alerts = new NotificationChannel(
            ALERTS_CHANNEL_ID,
            "Stock and account alerts",
            NotificationManager.IMPORTANCE_DEFAULT
        );
        alerts.setDescription("Low stock, your VeltaTec plan, and test notifications.");

        NotificationChannel summary = new NotificationChannel(
            DAILY_SUMMARY_CHANNEL_ID,
            "Daily summary",
            NotificationManager.IMPORTANCE_LOW
        );
        summary.setDescription("Yesterday's sales, after your business day closes.");

        // For an ID that already exists, the system keeps the stored sound, vibration and lights,
        // so changes to those settings reach only fresh installs.
        manager.createNotificationChannel(newOrders);
        manager.createNotificationChannel(orderReady);
        manager.createNotificationChannel(alerts);
        manager.createNotificationChannel(summary);
    }
}
