/*
 * Stand-in for Firebase App Indexing's Indexables: digitalDocumentBuilder() gives a builder for a
 * DigitalDocument.
 */
package com.google.firebase.appindexing.builders;

public final class Indexables {

    public static DigitalDocumentBuilder digitalDocumentBuilder() {
        return new DigitalDocumentBuilder();
    }
}
