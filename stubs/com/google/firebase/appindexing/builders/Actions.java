// Stand-in for Firebase App Indexing's action factory (com.google.firebase.appindexing.builders.Actions),
// which is not available here.
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Action;

public class Actions {
    private Actions() {
    }

    public static Action newView(String name, String url) {
        return Action.create("ViewAction", name, url);
    }
}
