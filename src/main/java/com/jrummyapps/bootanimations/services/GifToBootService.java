/*
 * Builds a boot animation from a GIF with BootAnimationCreator, and reports the work through
 * notifications. onHandleIntent reads the extras and decodes the GIF into a GifDrawable. It then
 * draws two random ids, posts an ongoing indeterminate notification and runs the creator with this
 * service as listener. onProgress redraws the notification under progressNotificationId. onError
 * and onComplete cancel it and post a result under resultNotificationId, so the result survives
 * onDestroy's cancel.
 */
package com.jrummyapps.bootanimations.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;

import com.crashlytics.android.Crashlytics;
import com.d.a.b_2;
import com.jrummy.apps.boot.animationt.R;
import com.jrummyapps.android.app.AppContext;
import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.bootanimations.activities.DetailsActivity;
import com.jrummyapps.bootanimations.utils.BootAnimationCreator;
import com.jrummyapps.bootanimations.utils.BootAnimationUtils;

import java.io.File;

public class GifToBootService extends IntentService implements BootAnimationCreator.CreatorListener {

    /**
     * The keys are namespaced by class name. Callers must put each value under the same key that
     * onHandleIntent reads.
     */
    public static final String GIF_FILE_KEY = GifToBootService.class.getName() + ".gif_file";
    public static final String DEST_FILE_KEY = GifToBootService.class.getName() + ".dest_file";
    public static final String FPS_KEY = GifToBootService.class.getName() + ".fps";
    public static final String DELAY_KEY = GifToBootService.class.getName() + ".delay";
    public static final String FIT_TO_SCREEN_KEY = GifToBootService.class.getName() + ".fit_to_screen";

    private NotificationManager notificationManager;
    private NotificationCompat.Builder progressBuilder;
    /**
     * Both ids are drawn again for each Intent. The callbacks and onDestroy read whichever ids
     * were set last.
     */
    private int progressNotificationId;
    private int resultNotificationId;

    public GifToBootService() {
        super("GifToBootService");
    }

    /**
     * Returns null when NameNotFoundException is thrown, and the result notifications then get no
     * large icon.
     */
    private Bitmap getAppIcon() {
        Bitmap appIcon = null;
        try {
            appIcon = b_2.a(this).a(getPackageName());
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return appIcon;
    }

    @Override
    public void onProgress(int progressState, int step, int total) {
        // State 0 shows extracting_frames and state 1 shows compressing. Any other state keeps the
        // previous text but still moves the bar.
        switch (progressState) {
            case 0:
                progressBuilder.setContentText(getString(R.string.extracting_frames));
                break;

            case 1:
                progressBuilder.setContentText(getString(R.string.compressing));
                break;
        }

        // The bar is determinate from here on. For example, step 5 of total 20 shows it a quarter
        // full.
        progressBuilder.setProgress(total, step, false);
        notificationManager.notify(progressNotificationId, progressBuilder.build());
    }

    @Override
    public void onError(BootAnimationCreator creator, Throwable error) {
        notificationManager.cancel(progressNotificationId);
        // The error result is posted under a separate id after the progress notification is
        // cancelled. Its content intent wraps an Intent with no action or component.
        notificationManager.notify(resultNotificationId, new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.stat_boot_animation)
                .setLargeIcon(getAppIcon())
                .setContentTitle(getString(R.string.gif_to_boot_animation))
                .setContentText(getString(R.string.error_occurred))
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(), 0))
                .setDefaults(0)
                .setPriority(2)
                .setAutoCancel(true)
                .build());
    }

    @Override
    public void onComplete(File outputFile) {
        notificationManager.cancel(progressNotificationId);
        Intent intent = new Intent(AppContext.getContext(), DetailsActivity.class);
        // File is Serializable, so the output path travels as a Serializable extra. Extras do not
        // tell PendingIntents apart, so each result gets its own request code.
        intent.putExtra("com.jrummyapps.FILE", outputFile);
        // Tapping the result opens DetailsActivity with the new file, and setAutoCancel removes
        // the notification.
        notificationManager.notify(resultNotificationId, new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.stat_boot_animation)
                .setLargeIcon(getAppIcon())
                .setContentTitle(getString(R.string.gif_to_boot_animation))
                .setContentText(getString(R.string.complete))
                .setContentIntent(PendingIntent.getActivity(AppContext.getContext(), resultNotificationId,
                        intent, 0))
                .setDefaults(0)
                .setPriority(2)
                .setAutoCancel(true)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This clears a progress notification left behind when an exception in onHandleIntent
        // meant neither onError nor onComplete ran.
        notificationManager.cancel(progressNotificationId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            LocalFile gifFile = intent.getParcelableExtra(GIF_FILE_KEY);
            LocalFile destFile = intent.getParcelableExtra(DEST_FILE_KEY);
            // Defaults when an extra is absent: fps 30, delay 0 and fitToScreen true.
            int fps = intent.getIntExtra(FPS_KEY, 30);
            int delay = intent.getIntExtra(DELAY_KEY, 0);
            boolean fitToScreen = intent.getBooleanExtra(FIT_TO_SCREEN_KEY, true);

            // The GIF is decoded before any id or notification exists. An unreadable file
            // therefore throws into the catch below without showing anything.
            pl.droidsonroids.gif.GifDrawable gifDrawable = new pl.droidsonroids.gif.GifDrawable(gifFile);
            progressNotificationId = BootAnimationUtils.nextRandomId();
            resultNotificationId = BootAnimationUtils.nextRandomId();

            progressBuilder = new NotificationCompat.Builder(this)
                    .setContentTitle(getString(R.string.gif_to_boot_animation))
                    .setContentText(getString(R.string.loading))
                    .setSubText(getString(R.string.please_wait))
                    .setSmallIcon(R.drawable.stat_boot_animation_progress)
                    .setProgress(100, 0, true)
                    .setOngoing(true);

            notificationManager.notify(progressNotificationId, progressBuilder.build());

            BootAnimationCreator creator = new BootAnimationCreator(gifDrawable, destFile);
            // The value read from FPS_KEY goes to setFrameDelay, and the DELAY_KEY value goes to
            // setPartOffset.
            creator.setFrameDelay(fps);
            creator.setListener(this);
            creator.setPartOffset(delay);
            creator.setStretchToScreen(fitToScreen);
            // run() is called on the worker thread after every setter, so the listener is in place
            // before the first onProgress.
            creator.run();

        } catch (Exception e) {
            // Exceptions are only logged to Crashlytics. onDestroy removes any progress
            // notification already posted.
            Crashlytics.logException(e);
        }
    }
}
