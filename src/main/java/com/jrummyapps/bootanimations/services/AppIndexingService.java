/*
 * Indexes the keyword rows loaded by BootAnimationUtils in bulk, as Firebase app-index digital
 * documents that all share one catalog URL. The Intent's contents are never read. Each Intent
 * reloads the whole keyword list, builds one document for each row that has a name, and sends them
 * all in a single update call.
 */
package com.jrummyapps.bootanimations.services;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.Indexable;
import com.google.firebase.appindexing.builders.Indexables;
import com.jrummyapps.bootanimations.utils.BootAnimationUtils;

import java.util.ArrayList;

public class AppIndexingService extends IntentService {

    private static final String LOG_TAG = AppIndexingService.class.getSimpleName();

    public AppIndexingService() {
        super(LOG_TAG);
    }

    /**
     * The name is passed to IntentService, which uses it to name its worker thread.
     */
    public AppIndexingService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        ArrayList<Indexable> indexables = new ArrayList<>();
        // An empty list ends the call before the debug log line, so nothing is indexed.
        ArrayList<String[]> keywords = BootAnimationUtils.loadIndexingKeywords(this);

        if (!keywords.isEmpty()) {
            Log.d(LOG_TAG, "Indexing...");

            for (String[] entry : keywords) {

                // Only the first element of each row is used, and rows with an empty or null name
                // are skipped. For example, the rows ["a"], [""] and ["b"] give two documents.
                if (!TextUtils.isEmpty(entry[0])) {
                    indexables.add(
                            Indexables.digitalDocumentBuilder()
                                    .setName(entry[0])
                                    .setUrl("http://catalog.example/animations/top")
                                    .build()
                    );
                }
            }

            // If every row was skipped, no Firebase update is made at all.
            if (indexables.size() > 0) {
                Indexable[] array = indexables.toArray(new Indexable[indexables.size()]);
                FirebaseAppIndex.getInstance().update(array);
            }
        }
    }
}
