// Stand-in for the maker's generated cloud-endpoint client (obfuscated names as called in
// cloud/CloudClient; its server is not here): every request fails with an IOException.
package com.google.b.a.a.a;

import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

import java.io.IOException;

public class a_2 {
    private final String url;

    private a_2(String url) {
        this.url = url;
    }

    // builder: transport, JSON factory and request initializer, then root URL and app name
    public static class a_3 {
        private String rootUrl = "";
        private String appName = "";

        public a_3(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer initializer) {
        }

        public a_3 g(String rootUrl) {
            this.rootUrl = rootUrl;
            return this;
        }

        public a_3 i(String appName) {
            this.appName = appName;
            return this;
        }

        public a_2 a() {
            return new a_2(rootUrl + appName);
        }
    }

    // the entity collection: insert (c), get (a) and update (b) of one entity of a kind
    public class a_4 {
        public a_5 c(String kind, com.google.b.a.a.a.a.a_2 entity) {
            return new a_5("insert " + kind);
        }

        public a_5 a(String kind, com.google.b.a.a.a.a.a_2 entity) {
            return new a_5("get " + kind);
        }

        public a_5 b(String kind, com.google.b.a.a.a.a.a_2 entity) {
            return new a_5("update " + kind);
        }
    }

    public class a_5 {
        private final String call;

        a_5(String call) {
            this.call = call;
        }

        // execute
        public com.google.b.a.a.a.a.a_2 e() throws IOException {
            throw new IOException("no cloud backend at " + url + " for " + call);
        }
    }

    public a_4 i() {
        return new a_4();
    }
}
