/*
 * Stand-in for Firebase App Indexing's IndexableBuilder (com.google.firebase.appindexing.builders),
 * under the shortened name the code calls: base of the first commit's a.b_2 (a digital document
 * builder) and of g.a_2. Only the members the app calls: a(name), b(url), c(keywords), a() build.
 */
package com.google.firebase.appindexing.a;

import com.google.firebase.appindexing.g;

public abstract class c_2<T extends c_2<?>> {

    private final String type;
    private String name;
    private String url;
    private String[] keywords = new String[0];

    protected c_2(String type) {
        this.type = type;
    }

    /** Builder for a digital document; its constructor is only reachable from this package. */
    public static b_2 digitalDocument() {
        return new b_2();
    }

    @SuppressWarnings("unchecked")
    public T a(String name) {
        this.name = name;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T b(String url) {
        this.url = url;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T c(String... keywords) {
        this.keywords = keywords;
        return (T) this;
    }

    public g a() {
        return new g(type, name, url, keywords);
    }
}
