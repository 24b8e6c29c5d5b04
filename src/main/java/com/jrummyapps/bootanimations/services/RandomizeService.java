/*
 * Installs a randomly chosen favorite boot animation with no UI, on the IntentService worker
 * thread. It checks the install method and the favorite count, waits two seconds and picks one md5
 * at random. It then loads that animation from the cached zip in the download directory, or, if
 * that fails, from the catalog's JSON. Each early exit writes a log line and sends a
 * BOOTANIMATION_RANDOMIZE_ERROR event with its own error_code (1 to 4). The installer runs with a
 * listener that only logs.
 */
package com.jrummyapps.bootanimations.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import okhttp3.Request;
import okhttp3.Response;

import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.android.logging.Logger;
import com.jrummyapps.android.util.HttpRequests;
import com.jrummyapps.android.util.NetworkUtils;
import com.jrummyapps.android.prefs.Settings;
import com.jrummyapps.bootanimations.exceptions.BootAnimationException;
import com.jrummyapps.bootanimations.models.BootAnimation;
import com.jrummyapps.bootanimations.utils.BootAnimationInstaller;
import com.jrummyapps.bootanimations.utils.BootAnimationPaths;
import com.jrummyapps.bootanimations.utils.BootAnimationUtils;
import com.jrummyapps.bootanimations.utils.Favorites;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class RandomizeService extends IntentService {

    /**
     * One Random is shared by every instance and every Intent through this static field.
     */
    private static final Random random = new Random();

    public RandomizeService() {
        super("RandomizeService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Only "auto" and "system" pass this check. Any other method ends the call with
            // error_code 1.
            String installMethod = BootAnimationUtils.getInstallMethod();

            if (!installMethod.equals("auto") && !installMethod.equals("system")) {
                // randomizing animations is only supported by the auto and system install methods
                Log.i("RandomizeService", "Installing random boot animations is not supported with the current install method.");
                Logger.newEvent("BOOTANIMATION_RANDOMIZE_ERROR").putInt("error_code", 1).send();
                return;
            }

            // The md5s are copied into a List so that an entry can be picked by index.
            List<String> md5Hashes = new ArrayList<>(Favorites.getInstance().getMd5s());

            if (md5Hashes.size() <= 1) {
                // at least two favorites are needed to pick from
                Log.i("RandomizeService", "There are not enough favorites to install a random boot animation.");
                Logger.newEvent("BOOTANIMATION_RANDOMIZE_ERROR").putInt("error_code", 2).send();
                return;
            }

            Log.i("RandomizeService", "Waiting 2 seconds before installing a random boot animation.");
            // The two-second wait blocks the worker thread. An interrupt throws
            // InterruptedException, which the outer catch logs.
            Thread.sleep(2000);

            // nextInt(size) is uniform over [0, size). For example, 3 favorites give index 0, 1 or
            // 2.
            String md5 = md5Hashes.get(random.nextInt(md5Hashes.size()));
            BootAnimation bootAnimation = null;

            // The cache path is <download dir>/bootanimations/<md5>/bootanimation.zip. The
            // download dir is read from Settings and defaults to BootAnimationPaths.CACHE_DIR.
            String downloadDir = Settings.getInstance().getString("bootanimation_download_directory", BootAnimationPaths.CACHE_DIR);
            LocalFile file = new LocalFile(downloadDir, "bootanimations/" + md5 + "/bootanimation.zip");
            if (file.exists()) {
                try {
                    // A parse failure is logged and leaves bootAnimation null, so control falls
                    // through to the network fetch.
                    bootAnimation = BootAnimation.from(file);
                } catch (BootAnimationException e) {
                    Crashlytics.logException(e);
                }
            }

            // This branch runs when the zip is missing or could not be parsed.
            if (bootAnimation == null) {

                if (!NetworkUtils.isConnected()) {
                    Log.i("RandomizeService", "No network connection. Could not download a random boot animation.");
                    Logger.newEvent("BOOTANIMATION_RANDOMIZE_ERROR").putInt("error_code", 3).send();
                    return;
                }

                // Locale.ENGLISH keeps the formatted URL independent of the device locale.
                String url = String.format(Locale.ENGLISH, "https://catalog.example/animations?id=%s", md5);
                Request request = new Request.Builder().url(url).build();
                Response response = HttpRequests.execute(request);
                // Any status other than 200 closes the response and ends the call with error_code
                // 4.
                if (response.code() != 200) {
                    Log.i("RandomizeService", "Non-200 response from " + url);
                    Logger.newEvent("BOOTANIMATION_RANDOMIZE_ERROR").putInt("error_code", 4).send();
                    response.close();
                    return;
                }
                // The response body is read as a string and mapped by Gson onto BootAnimation's
                // fields.
                bootAnimation = new com.google.gson.Gson().fromJson(response.body().string(), BootAnimation.class);
            }

            Log.i("RandomizeService", "Installing random boot animation: " + bootAnimation.name + " [" + bootAnimation.md5 + "]");

            // setParse(false) skips the parse step, so onParsed is not expected here. No mode is
            // set on this builder.
            BootAnimationInstaller installer = new BootAnimationInstaller.Builder(bootAnimation)
                    .setParse(false)
                    .setListener(new BootAnimationInstaller.InstallListener() {
                        @Override
                        public void onInstalling(BootAnimation animation) {
                            Log.d("RandomizeService", "onInstalling() called with: animation = [" + animation + "]");
                        }

                        @Override
                        public void onProgress(BootAnimation animation, int progress) {
                            Log.d("RandomizeService", "onUpdate() called with: animation = [" + animation + "], progress = [" + progress + "]");
                        }

                        @Override
                        public void onParsed(BootAnimation animation, BootAnimation backup) {
                            Log.d("RandomizeService", "onBackup() called with: animation = [" + animation + "], backup = [" + backup + "]");
                        }

                        @Override
                        public void onError(BootAnimation animation, Exception e) {
                            Log.d("RandomizeService", "onError() called with: animation = [" + animation + "], e = [" + e + "]");
                        }

                        @Override
                        public void onResizeStarted(BootAnimation animation) {
                            Log.d("RandomizeService", "onResizing() called with: animation = [" + animation + "]");
                        }

                        @Override
                        public void onInstalled(BootAnimation animation) {
                            Log.d("RandomizeService", "onFinished() called with: animation = [" + animation + "]");
                        }

                        @Override
                        public void onAlreadyInstalled(BootAnimation animation) {
                            Log.d("RandomizeService", "onCancelled() called with: animation = [" + animation + "]");
                        }
                    })
                    .build();

            // runInstall runs on this worker thread. Its outcome is only written to the debug log,
            // and no notification is posted.
            installer.runInstall();

        } catch (Exception e) {
            // Every failure past the early returns, whether network, parse or install, is only
            // logged to Crashlytics.
            Crashlytics.logException(e);
        }
    }
}
