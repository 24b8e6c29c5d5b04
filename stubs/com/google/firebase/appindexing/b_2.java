/*
 * Stand-in for Firebase App Indexing's FirebaseAppIndex, under the shortened name the code calls:
 * a() is getInstance(), a(g...) is update(Indexable...). No indexing service here: it keeps the
 * indexables it is handed (indexed()) and logs them.
 */
package com.google.firebase.appindexing;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class b_2 {

    private static final b_2 INSTANCE = new b_2();

    private final List<g> indexed = Collections.synchronizedList(new ArrayList<g>());

    public static b_2 a() {
        return INSTANCE;
    }

    public void a(g... indexables) {
        for (g indexable : indexables) {
            indexed.add(indexable);
            Log.i("FirebaseAppIndex", "update: " + indexable);
        }
    }

    /** What has been handed to the index so far. */
    public List<g> indexed() {
        return indexed;
    }
}
