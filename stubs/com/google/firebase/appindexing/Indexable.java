/*
 * Stand-in for Firebase App Indexing's Indexable, with its Builder. Holds what it was built from;
 * there is no indexing service behind it.
 */
package com.google.firebase.appindexing;

import com.google.firebase.appindexing.builders.IndexableBuilder;

import java.util.Arrays;

public final class Indexable {

    public final String type;
    public final String name;
    public final String url;
    public final String[] keywords;

    public Indexable(String type, String name, String url, String[] keywords) {
        this.type = type;
        this.name = name;
        this.url = url;
        this.keywords = keywords;
    }

    @Override
    public String toString() {
        return type + "{name=" + name + ", url=" + url + ", keywords=" + Arrays.toString(keywords) + "}";
    }

    public static final class Builder extends IndexableBuilder<Builder> {

        public Builder() {
            super("Thing");
        }
    }
}
