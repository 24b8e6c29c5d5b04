/*
 * Stand-in for Firebase App Indexing's FirebaseAppIndex. No indexing service here: it keeps the
 * indexables it is handed to update() (indexed()) and logs them.
 */
package com.google.firebase.appindexing;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAppIndex {

    private static final FirebaseAppIndex INSTANCE = new FirebaseAppIndex();

    private final List<Indexable> indexed = Collections.synchronizedList(new ArrayList<Indexable>());

    public static FirebaseAppIndex getInstance() {
        return INSTANCE;
    }

    public void update(Indexable... indexables) {
        for (Indexable indexable : indexables) {
            indexed.add(indexable);
            Log.i("FirebaseAppIndex", "update: " + indexable);
        }
    }

    /** What has been handed to the index so far. */
    public List<Indexable> indexed() {
        return indexed;
    }
}
