/*
 * Stand-in for Firebase App Indexing's Indexables.digitalDocumentBuilder(), under the shortened
 * name the code calls: d.a() gives a builder (the first commit's a.b_2) for a DigitalDocument.
 */
package com.google.firebase.appindexing.digitaldocument;

import com.google.firebase.appindexing.a.b_2;
import com.google.firebase.appindexing.a.c_2;

public final class d {

    public static b_2 a() {
        return c_2.digitalDocument();
    }
}
