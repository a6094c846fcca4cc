/*
 * Keeps one process-wide Dropbox client in a static field, built from an access key and an
 * optional replacement base URL. ensureInitialized builds it only when none exists, and initialize
 * always rebuilds it. getClient throws until one of them has run.
 */
package com.prilavio.toolrecordercallcore.cloud.dropbox;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Class to initialize and provide access to client.
 */
public class DropboxClientProvider {
    private static DbxClientV2 client;

    /**
     * A client that already exists is kept even if key or baseUrl differ; call initialize to
     * switch.
     */
    public static void ensureInitialized(String key, String baseUrl) {
        if(client == null) {
            initialize(key, baseUrl);
        }
    }

    /**
     * baseUrl null: Dropbox's own hosts. Otherwise every request goes to baseUrl ("http://host:port",
     * a replacement of Dropbox's servers) instead.
     */
    public static void initialize(String key, String baseUrl) {
        // Create Dropbox client
        DbxRequestConfig.Builder configBuilder = DbxRequestConfig.newBuilder("callrecorder-v2");
        OkHttpClient httpClient = OkHttp3Requestor.defaultOkHttpClient();
        if (baseUrl != null) {
            final HttpUrl base = HttpUrl.get(baseUrl);
            // Rewrites only the scheme, host and port of each request and keeps its path and
            // query, so a call aimed at a Dropbox API host reaches the same path on the base
            // server.
            httpClient = httpClient.newBuilder().addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    return chain.proceed(chain.request().newBuilder()
                            .url(chain.request().url().newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build())
                            .build());
                }
            }).build();
        }
        configBuilder.withHttpRequestor(new OkHttp3Requestor(httpClient));
        DbxRequestConfig config = configBuilder.build();

        client = new DbxClientV2(config, key);
    }

    public static DbxClientV2 getClient() {
        if (client == null) {
            throw new IllegalStateException("Client not initialized.");
        }
        return client;
    }
}
