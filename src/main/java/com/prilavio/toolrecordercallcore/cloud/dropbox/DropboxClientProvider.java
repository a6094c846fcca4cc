package com.prilavio.toolrecordercallcore.cloud.dropbox;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Class to initialize and provide access to client.
 */
public class DropboxClientProvider {
    /**
     * Shared by every caller in the process; only initialize assigns it.
     */
    private static DbxClientV2 client;

    /**
     * Keeps an existing client even when a different key is passed; call initialize to switch
     * keys.
     */
    public static void ensureInitialized(String key) {
        if(client == null) {
            initialize(key);
        }
    }

    public static void initialize(String key) {
        // Create Dropbox client
        DbxRequestConfig.Builder configBuilder = DbxRequestConfig.newBuilder("callrecorder-v2");
        configBuilder.withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()));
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
