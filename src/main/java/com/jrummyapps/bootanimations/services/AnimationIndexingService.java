/*
 * Adds one animation to the Firebase on-device app index for each Intent handled, on the
 * IntentService worker thread. The entry's name and URL come from the "animation_name" extra, and
 * its keywords come from BootAnimationUtils.
 */
package com.jrummyapps.bootanimations.services;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.Indexable;
import com.jrummyapps.bootanimations.utils.BootAnimationUtils;

public class AnimationIndexingService extends IntentService {

    private static final String LOG_TAG = AnimationIndexingService.class.getSimpleName();

    public AnimationIndexingService() {
        super(LOG_TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String animationName = intent.getStringExtra("animation_name");
        // A missing or empty "animation_name" extra ends the call quietly, with no index entry and
        // no Firebase call.
        if (!TextUtils.isEmpty(animationName)) {
            Indexable indexable = new Indexable.Builder()
                    .setName(animationName)
                    .setUrl("http://catalog.example/animations/" + animationName)
                    .setKeywords(BootAnimationUtils.getKeywords(this))
                    .build();
            // The Task that update returns is not observed, so this method returns without waiting
            // for the index write to finish.
            FirebaseAppIndex.getInstance().update(indexable);
        }
    }
}
