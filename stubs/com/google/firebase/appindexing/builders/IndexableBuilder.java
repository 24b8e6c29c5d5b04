/*
 * Stand-in for Firebase App Indexing's IndexableBuilder: base of DigitalDocumentBuilder and of
 * Indexable.Builder. Only the members the app calls: setName, setUrl, setKeywords and build.
 */
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Indexable;

public abstract class IndexableBuilder<T extends IndexableBuilder<?>> {

    private final String type;
    private String name;
    private String url;
    private String[] keywords = new String[0];

    protected IndexableBuilder(String type) {
        this.type = type;
    }

    @SuppressWarnings("unchecked")
    public T setName(String name) {
        this.name = name;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T setUrl(String url) {
        this.url = url;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T setKeywords(String... keywords) {
        this.keywords = keywords;
        return (T) this;
    }

    public Indexable build() {
        return new Indexable(type, name, url, keywords);
    }
}
