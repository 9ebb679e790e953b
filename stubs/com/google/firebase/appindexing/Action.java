// Stand-in for Firebase App Indexing's user action (com.google.firebase.appindexing.Action), which
// is not available here: a type, a name and a URL.
package com.google.firebase.appindexing;

public class Action {
    private final String type;
    private final String name;
    private final String url;

    Action(String type, String name, String url) {
        this.type = type;
        this.name = name;
        this.url = url;
    }

    /**
     * Made by com.google.firebase.appindexing.builders.Actions.
     */
    public static Action create(String type, String name, String url) {
        return new Action(type, name, url);
    }
}
