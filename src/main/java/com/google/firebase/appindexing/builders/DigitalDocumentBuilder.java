/*
 * Builds an indexable entry with schema type "DigitalDocument" by default, or with a type that
 * package code passes.
 */
package com.google.firebase.appindexing.builders;

public final class DigitalDocumentBuilder extends IndexableBuilder<DigitalDocumentBuilder> {
    DigitalDocumentBuilder() {
        super("DigitalDocument");
    }

    /**
     * Package code can choose another schema type here.
     */
    DigitalDocumentBuilder(String schemaType) {
        super(schemaType);
    }
}
