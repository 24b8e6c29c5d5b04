/*
 * Converts a boot animation zip into a GIF with GifConverter, showing a progress notification that
 * has a Cancel action. start() packs the arguments into extras, and onHandleIntent unpacks them,
 * posts the ongoing notification and runs the converter with this service as listener. The Cancel
 * action broadcasts ACTION_CANCEL_BOOT_TO_GIF carrying the current ongoingId. The receiver
 * registered in onCreate compares that id with the field and, on a match, calls
 * converter.cancel(). onFrame, onCancelled, onError and onFinished then update, remove or replace
 * the notification. The worker thread writes ongoingId and converter, and the receiver reads them
 * on the main thread.
 */
package com.jrummyapps.bootanimations.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;

import com.crashlytics.android.Crashlytics;
import com.d.a.b_2;
import com.jrummy.apps.boot.animationt.R;
import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.android.util.DocumentIdProvider;
import com.jrummyapps.bootanimations.models.BootAnimationDesc;
import com.jrummyapps.bootanimations.utils.BootAnimationUtils;
import com.jrummyapps.bootanimations.utils.GifConverter;

import java.io.File;

public class BootToGifService extends IntentService implements GifConverter.GifListener {

    /**
     * The keys are namespaced by class name. start() and onHandleIntent must use the same key for
     * each value.
     */
    public static final String BOOT_ANIMATION_ZIP_KEY = BootToGifService.class.getName() + ".boot_animation_zip";
    public static final String DESTINATION_KEY = BootToGifService.class.getName() + ".destination";
    public static final String FRAME_RATE_KEY = BootToGifService.class.getName() + ".frame_rate";
    public static final String QUALITY_KEY = BootToGifService.class.getName() + ".delay";
    public static final String REPEAT_KEY = BootToGifService.class.getName() + ".repeat";

    private NotificationManager notificationManager;
    private NotificationCompat.Builder progressBuilder;
    /**
     * Drawn for each Intent. It is both the progress notification's id and the token that a cancel
     * broadcast must carry.
     */
    private int ongoingId;
    private int resultNotificationId;
    /**
     * Kept as a field only so that cancelReceiver can reach the converter that is running.
     */
    private GifConverter converter;

    /**
     * The id check means a broadcast without a matching ONGOING_ID is ignored. A missing extra
     * reads as 0. If no conversion has started yet, converter is null, and the resulting exception
     * is caught and logged.
     */
    private final BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getIntExtra("ONGOING_ID", 0) == ongoingId) {
                    converter.cancel();
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    };

    public BootToGifService() {
        super("BootToGifService");
    }

    /**
     * Returns null when NameNotFoundException is thrown, and every notification here then gets a
     * null large icon.
     */
    private Bitmap getAppIcon() {
        Bitmap appIcon = null;
        try {
            appIcon = b_2.a(this).a(getPackageName());
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return appIcon;
    }

    /**
     * frameRate is stored under FRAME_RATE_KEY and quality under QUALITY_KEY. onHandleIntent reads the
     * values back from the same keys, so this pairing must be kept on both sides.
     */
    public static void start(Context context, LocalFile animZipFile, LocalFile destFile, int frameRate, int quality, boolean loop) {
        Intent intent = new Intent(context, BootToGifService.class);
        // The casts select the Parcelable overload of putExtra, so onHandleIntent can read both
        // files back with getParcelableExtra.
        intent.putExtra(BOOT_ANIMATION_ZIP_KEY, (Parcelable) animZipFile);
        intent.putExtra(DESTINATION_KEY, (Parcelable) destFile);
        intent.putExtra(FRAME_RATE_KEY, frameRate);
        intent.putExtra(QUALITY_KEY, quality);
        intent.putExtra(REPEAT_KEY, loop);
        // startService only queues the Intent, and IntentService runs queued conversions one at a
        // time on its single worker thread.
        context.startService(intent);
    }

    @Override
    public void onFrame(BootAnimationDesc.Frame frame, int frameIndex, int numFrames, int overallFrame, int totalFrames) {
        // The bar counts frames across the whole animation rather than within one part. For
        // example, overallFrame 45 of totalFrames 90 shows the bar half full. The notification is
        // reposted on every frame.
        progressBuilder.setProgress(totalFrames, overallFrame, false);
        notificationManager.notify(ongoingId, progressBuilder.build());
    }

    @Override
    public void onCancelled(GifConverter gifConverter) {
        // After a cancel only the progress notification is removed, and no result notification
        // follows.
        notificationManager.cancel(ongoingId);
    }

    @Override
    public void onError(GifConverter gifConverter, Throwable error) {
        notificationManager.cancel(ongoingId);
        // The error result replaces the progress notification under its own id. Its content intent
        // wraps an Intent with no action or component.
        notificationManager.notify(resultNotificationId, new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.stat_boot_animation)
                .setLargeIcon(getAppIcon())
                .setContentTitle(getString(R.string.export_as_gif))
                .setContentText(getString(R.string.error_occurred))
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(), 0))
                .setDefaults(0)
                .setPriority(2)
                .setAutoCancel(true)
                .build());
    }

    @Override
    public void onFinished(File gif) {
        notificationManager.cancel(ongoingId);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The GIF is sent with ACTION_VIEW, using its file URI and the MIME type from
        // DocumentIdProvider, so tapping the result hands the file to a viewer app.
        intent.setDataAndType(Uri.fromFile(gif), DocumentIdProvider.getInstance().getMimeType(gif));
        notificationManager.notify(resultNotificationId, new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.stat_boot_animation)
                .setLargeIcon(getAppIcon())
                .setContentTitle(getString(R.string.export_as_gif))
                .setContentText(getString(R.string.complete))
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, 0))
                .setDefaults(0)
                .setPriority(2)
                .setAutoCancel(true)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The receiver stays registered for the whole life of the service, across every queued
        // Intent, until onDestroy unregisters it.
        IntentFilter filter = new IntentFilter("com.jrummyapps.bootanimations.ACTION_CANCEL_BOOT_TO_GIF");
        registerReceiver(cancelReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This cancels only the id from the last conversion. The receiver is unregistered here
        // because onCreate registered it.
        notificationManager.cancel(ongoingId);
        unregisterReceiver(cancelReceiver);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            LocalFile bootAnimationZip = intent.getParcelableExtra(BOOT_ANIMATION_ZIP_KEY);
            LocalFile destination = intent.getParcelableExtra(DESTINATION_KEY);
            // Defaults when an extra is absent: frame rate 30, quality 0, loop true.
            int frameRate = intent.getIntExtra(FRAME_RATE_KEY, 30);
            int quality = intent.getIntExtra(QUALITY_KEY, 0);
            boolean loop = intent.getBooleanExtra(REPEAT_KEY, true);

            // The id must be assigned before cancelIntent is built, because the receiver compares
            // the id that the action carries with this field.
            ongoingId = BootAnimationUtils.nextRandomId();
            resultNotificationId = BootAnimationUtils.nextRandomId();

            Intent cancelIntent = new Intent("com.jrummyapps.bootanimations.ACTION_CANCEL_BOOT_TO_GIF");
            cancelIntent.putExtra("ONGOING_ID", ongoingId);

            // getBroadcast always uses request code 0 with FLAG_CANCEL_CURRENT. Each new
            // conversion therefore cancels the previous cancel PendingIntent and replaces it with
            // one that carries the new id.
            progressBuilder = new NotificationCompat.Builder(this)
                    .setLargeIcon(getAppIcon())
                    .setSmallIcon(R.drawable.stat_boot_animation_progress)
                    .setContentText(getString(R.string.creating_gif))
                    .setSubText(getString(R.string.please_wait))
                    .setContentTitle(destination.getName())
                    .setProgress(100, 0, true)
                    .addAction(R.drawable.ic_close_white_24dp, getString(android.R.string.cancel), PendingIntent.getBroadcast(this, 0, cancelIntent, PendingIntent.FLAG_CANCEL_CURRENT))
                    .setOngoing(true);

            notificationManager.notify(ongoingId, progressBuilder.build());

            // The converter is configured fully, including the listener, before run() is called on
            // this worker thread. Because it is stored in the field first, a cancel can reach it
            // while run() is going.
            converter = new GifConverter(bootAnimationZip, destination);
            converter.setFrameRate(frameRate);
            converter.setQuality(quality);
            converter.setLoop(loop);
            converter.setListener(this);
            converter.run();

        } catch (Exception e) {
            // Exceptions are only logged. A progress notification that was already posted is
            // removed in onDestroy.
            Crashlytics.logException(e);
        }
    }
}
