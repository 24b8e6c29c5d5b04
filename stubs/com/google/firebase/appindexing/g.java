/*
 * Stand-in for Firebase App Indexing's Indexable (com.google.firebase.appindexing.Indexable), under
 * the shortened name the code calls, with its builder g.a_2 (Indexable.Builder). Holds what it was
 * built from; there is no indexing service behind it.
 */
package com.google.firebase.appindexing;

import com.google.firebase.appindexing.a.c_2;

import java.util.Arrays;

public final class g {

    public final String type;
    public final String name;
    public final String url;
    public final String[] keywords;

    public g(String type, String name, String url, String[] keywords) {
        this.type = type;
        this.name = name;
        this.url = url;
        this.keywords = keywords;
    }

    @Override
    public String toString() {
        return type + "{name=" + name + ", url=" + url + ", keywords=" + Arrays.toString(keywords) + "}";
    }

    public static final class a_2 extends c_2<a_2> {

        public a_2() {
            super("Thing");
        }
    }
}
