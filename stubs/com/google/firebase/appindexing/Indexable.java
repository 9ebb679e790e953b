// Stand-in for Firebase App Indexing's item (com.google.firebase.appindexing.Indexable), which is
// not available here: a name and a URL.
package com.google.firebase.appindexing;

public class Indexable {
    private final String name;
    private final String url;

    Indexable(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public static class Builder {
        private String name;
        private String url;

        public Builder() {
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Indexable build() {
            return new Indexable(name, url);
        }
    }
}
