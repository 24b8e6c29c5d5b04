/*
 * Stand-in for Firebase App Indexing's Action (a user action on a piece of content), made by
 * builders.Actions. Holds its type, name and url.
 */
package com.google.firebase.appindexing;

public final class Action {

    public final String type;
    public final String name;
    public final String url;

    public Action(String type, String name, String url) {
        this.type = type;
        this.name = name;
        this.url = url;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Action)) return false;
        Action that = (Action) o;
        return type.equals(that.type) && name.equals(that.name) && url.equals(that.url);
    }

    @Override
    public int hashCode() {
        return (type + name + url).hashCode();
    }

    @Override
    public String toString() {
        return type + "{name=" + name + ", url=" + url + "}";
    }
}
