/*
 * Stand-in for Firebase App Indexing's FirebaseUserActions: start(Action) and end(Action) of a
 * user action. No service behind it: it keeps the actions in progress (active()) and logs them.
 */
package com.google.firebase.appindexing;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseUserActions {

    private static final FirebaseUserActions INSTANCE = new FirebaseUserActions();

    private final List<Action> active = Collections.synchronizedList(new ArrayList<Action>());

    public static FirebaseUserActions getInstance() {
        return INSTANCE;
    }

    public void start(Action action) {
        active.add(action);
        Log.i("FirebaseUserActions", "start: " + action);
    }

    public void end(Action action) {
        active.remove(action);
        Log.i("FirebaseUserActions", "end: " + action);
    }

    /** The actions started and not yet ended. */
    public List<Action> active() {
        return active;
    }
}
