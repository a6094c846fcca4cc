package com.lantemex;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.InputStream;

class ContentRequestHandler extends RequestHandler {

    final Context context;

    ContentRequestHandler(final Context context) {
        this.context = context;
    }

    @Override
    public boolean canHandle(final Request data) {
        Uri scheme = data.uri;
        // Only the "content" scheme matches; a URI with no scheme returns false.
        return "content".equals(scheme.getScheme());
    }

    @Override
    public Result load(final Request request) throws FileNotFoundException {
        // The stream goes to the Result unclosed and is reported as loaded from disk.
        InputStream is = openStream(request);
        return new Result(is, LoadedFrom.DISK);
    }

    final InputStream openStream(Request request) throws FileNotFoundException {
        ContentResolver contentResolver = context.getContentResolver();
        return contentResolver.openInputStream(request.uri);
    }
}
