/*
 * Stand-in for ExoPlayer's OkHttp extension (OkHttpDataSource), which no registry here serves:
 * only what the app calls, an HTTP data source that reads through an OkHttp Call.Factory.
 */
package com.google.android.exoplayer2.ext.okhttp;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public final class OkHttpDataSource extends BaseDataSource {

    public static final class Factory implements DataSource.Factory {
        private final Call.Factory callFactory;
        private String userAgent;

        public Factory(Call.Factory callFactory) {
            this.callFactory = callFactory;
        }

        public Factory setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        @Override
        public OkHttpDataSource createDataSource() {
            return new OkHttpDataSource(callFactory, userAgent);
        }
    }

    private final Call.Factory callFactory;
    private final String userAgent;
    private Response response;
    private InputStream body;

    private OkHttpDataSource(Call.Factory callFactory, String userAgent) {
        super(true);
        this.callFactory = callFactory;
        this.userAgent = userAgent;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        transferInitializing(dataSpec);
        final Request.Builder request = new Request.Builder().url(dataSpec.uri.toString());
        for (Map.Entry<String, String> header : dataSpec.httpRequestHeaders.entrySet()) {
            request.header(header.getKey(), header.getValue());
        }
        if (userAgent != null) {
            request.header("User-Agent", userAgent);
        }
        if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
            request.header("Range", "bytes=" + dataSpec.position + "-"
                    + (dataSpec.length == C.LENGTH_UNSET ? "" : dataSpec.position + dataSpec.length - 1));
        }
        response = callFactory.newCall(request.build()).execute();
        if (!response.isSuccessful()) {
            final int code = response.code();
            close();
            // A failed status gives a plain IOException with the code in its message. ExoPlayer's
            // class throws HttpDataSource.InvalidResponseCodeException instead, which carries the
            // code and headers.
            throw new IOException("HTTP " + code + " for " + dataSpec.uri);
        }
        body = response.body().byteStream();
        transferStarted(dataSpec);
        final long contentLength = response.body().contentLength();
        return contentLength == -1 ? C.LENGTH_UNSET : contentLength;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        // Reads go straight to the body and ignore dataSpec.length. When a server answers a ranged
        // request with 200, nothing is skipped here, whereas ExoPlayer's class counts the bytes
        // remaining and skips to the requested position.
        final int read = body.read(buffer, offset, length);
        if (read == -1) {
            return C.RESULT_END_OF_INPUT;
        }
        bytesTransferred(read);
        return read;
    }

    @Override
    public Uri getUri() {
        return response == null ? null : Uri.parse(response.request().url().toString());
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return response == null ? Collections.emptyMap() : response.headers().toMultimap();
    }

    @Override
    public void close() {
        if (body != null) {
            body = null;
            transferEnded();
        }
        if (response != null) {
            response.close();
            response = null;
        }
    }
}
