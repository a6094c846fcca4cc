package com.prilavio.toolrecordercallcore.cloud.dropbox;

import b.b.a.l;

/**
 * Class to initialize and provide access to client.
 */
public class DropboxClientProvider {
    /**
     * Shared by every caller in the process; only initialize assigns it.
     */
    private static b.b.a.e.a_2 client;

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
        l.a_2 configBuilder = l.a("callrecorder-v2");
        configBuilder.a(new b.b.a.a.c_2(b.b.a.a.c_2.a()));
        l config = configBuilder.a();

        client = new b.b.a.e.a_2(config, key);
    }

    public static b.b.a.e.a_2 getClient() {
        if (client == null) {
            throw new IllegalStateException("Client not initialized.");
        }
        return client;
    }
}
