/*
 * Installs a BootAnimation received as a Parcelable extra, through BootAnimationInstaller, and
 * mirrors the installer's progress in a notification. onHandleIntent reads the extras and draws
 * two random notification ids. It posts an ongoing progress notification, then runs the installer
 * with this service as its listener. The listener callbacks either redraw that notification in
 * place or cancel it and post a separate result notification. The builder, the ids and
 * installMethod are per-Intent fields that onHandleIntent sets and the callbacks read. Because of
 * this, the callbacks only make sense after onHandleIntent has set those fields for the current
 * Intent.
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
import com.jrummyapps.bootanimations.activities.MainActivity;
import com.jrummyapps.bootanimations.models.BootAnimation;
import com.jrummyapps.bootanimations.utils.BootAnimationInstaller;
import com.jrummyapps.bootanimations.utils.BootAnimationUtils;

public class BootInstallService extends IntentService implements BootAnimationInstaller.InstallListener {

    /**
     * Each extra key is prefixed with the fully qualified class name, so it cannot clash with
     * other extras on the same Intent.
     */
    public static final String BOOT_ANIMATION_KEY = BootInstallService.class.getName() + ".boot_animation";
    public static final String CREATE_BACKUP_KEY = BootInstallService.class.getName() + ".create_backup";
    public static final String INSTALL_METHOD_KEY = BootInstallService.class.getName() + ".install_method";

    /**
     * Set in onCreate, which runs before any Intent is handled, so every callback can use it.
     */
    private NotificationManager notificationManager;
    /**
     * Set for each Intent. onInstalled reads it to decide whether to post a success notification.
     */
    private String installMethod;
    /**
     * The callbacks reuse this one builder: they change its text and bar, then repost it under
     * progressNotificationId, so a single notification updates in place.
     */
    private NotificationCompat.Builder progressBuilder;
    private int progressNotificationId;
    /**
     * The result is kept on its own id, so it is not removed when the progress id is cancelled
     * here or in onDestroy.
     */
    private int resultNotificationId;

    public BootInstallService() {
        super("InstallService");
    }

    /**
     * Returns null when the lookup throws NameNotFoundException, and the result notifications then
     * pass that null to setLargeIcon.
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
    public void onInstalling(BootAnimation animation) {
        progressBuilder.setContentText(getString(R.string.installing));
        // Switches the bar to indeterminate. The max of 100 and progress of 0 matter again only
        // when onProgress reports a determinate value.
        progressBuilder.setProgress(100, 0, true);
        notificationManager.notify(progressNotificationId, progressBuilder.build());
    }

    @Override
    public void onProgress(BootAnimation animation, int progress) {
        progressBuilder.setContentText(getString(R.string.downloading));
        // The bar's max is 100, so progress acts as a percentage. For example, 40 fills the bar to
        // 40/100.
        progressBuilder.setProgress(100, progress, false);
        notificationManager.notify(progressNotificationId, progressBuilder.build());
    }

    /**
     * Parsing leaves the notification unchanged, and the backup argument is not used.
     */
    @Override
    public void onParsed(BootAnimation animation, BootAnimation backup) {

    }

    @Override
    public void onError(BootAnimation animation, Exception e) {
        // The ongoing notification is removed before the error result is posted. The error result
        // is dismissed on tap and opens MainActivity.
        notificationManager.cancel(progressNotificationId);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
        notificationManager.notify(resultNotificationId, new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.stat_boot_animation)
                .setLargeIcon(getAppIcon())
                .setContentIntent(contentIntent)
                .setContentTitle(animation.name)
                .setContentText(getString(R.string.error_occurred))
                .setDefaults(-1)
                .setPriority(2)
                .setAutoCancel(true)
                .build());
    }

    @Override
    public void onResizeStarted(BootAnimation animation) {
        progressBuilder.setContentText(getString(R.string.resizing));
        progressBuilder.setProgress(100, 0, true);
        notificationManager.notify(progressNotificationId, progressBuilder.build());
    }

    @Override
    public void onInstalled(BootAnimation animation) {
        notificationManager.cancel(progressNotificationId);

        // The "flashable" and "cyanogenmod" methods only clear the progress notification. For any
        // other method, the text depends on isBackup(): a backup shows restore_complete, and
        // anything else shows successfully_installed.
        if (!installMethod.equals("flashable") && !installMethod.equals("cyanogenmod")) {
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
            notificationManager.notify(resultNotificationId, new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.stat_boot_animation)
                    .setLargeIcon(getAppIcon())
                    .setContentIntent(contentIntent)
                    .setContentTitle(animation.name)
                    .setContentText(getString(animation.isBackup() ? R.string.restore_complete : R.string.successfully_installed))
                    .setDefaults(-1)
                    .setPriority(2)
                    .setAutoCancel(true)
                    .build());
        }
    }

    @Override
    public void onAlreadyInstalled(BootAnimation animation) {
        // An animation that is already installed is reported to the user with the
        // install_cancelled text.
        notificationManager.cancel(progressNotificationId);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
        notificationManager.notify(resultNotificationId, new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.stat_boot_animation)
                .setLargeIcon(getAppIcon())
                .setContentIntent(contentIntent)
                .setContentTitle(animation.name)
                .setContentText(getString(R.string.install_cancelled))
                .setDefaults(-1)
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
        // This uses the id from the last Intent handled. It clears a progress notification that no
        // callback removed, for example after an exception in onHandleIntent.
        notificationManager.cancel(progressNotificationId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {

            BootAnimation bootAnimation = intent.getParcelableExtra(BOOT_ANIMATION_KEY);
            // createBackup defaults to true and is passed to setParse. The result of that parse
            // step comes back through onParsed.
            boolean createBackup = intent.getBooleanExtra(CREATE_BACKUP_KEY, true);
            // When the Intent has no INSTALL_METHOD_KEY, the method falls back to
            // BootAnimationUtils.getInstallMethod().
            installMethod = intent.getExtras().getString(INSTALL_METHOD_KEY, BootAnimationUtils.getInstallMethod());

            // Fresh ids are drawn for each Intent, before the builder is created, so every
            // callback during this install targets this Intent's notifications.
            progressNotificationId = BootAnimationUtils.nextRandomId();
            resultNotificationId = BootAnimationUtils.nextRandomId();

            progressBuilder = new NotificationCompat.Builder(this)
                    .setContentText(getString(R.string.installing))
                    .setSubText(getString(R.string.please_wait))
                    .setSmallIcon(R.drawable.stat_boot_animation_progress)
                    .setContentTitle(bootAnimation.name)
                    .setProgress(100, 0, true)
                    .setOngoing(true);

            notificationManager.notify(progressNotificationId, progressBuilder.build());

            BootAnimationInstaller.Builder builder = new BootAnimationInstaller.Builder(bootAnimation);
            builder.setMode(installMethod);
            builder.setParse(createBackup);
            builder.setListener(this);
            // runInstall is called on the worker thread after the listener is set. From this point
            // the callbacks above use the fields assigned earlier in this method.
            builder.build().runInstall();

        } catch (Exception e) {
            // Any exception, including a missing extra, is only logged to Crashlytics and the
            // Intent is dropped. A progress notification already posted stays until onDestroy
            // cancels it.
            Crashlytics.logException(e);
        }
    }
}
