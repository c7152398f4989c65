/*
 * OkHttp interceptor that logs at debug level the method and URL before each call and the status
 * code after it. For example, it logs GET and the URL, then 200 and the URL.
 */
package network;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/** Logs each request's method and URL and the response's code. */
public class ClientInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        final Request request = chain.request();
        Log.d("ClientInterceptor", request.method() + " " + request.url());
        // The request is passed on unchanged; an IOException from proceed propagates with no
        // second log line.
        final Response response = chain.proceed(request);
        Log.d("ClientInterceptor", response.code() + " " + request.url());
        return response;
    }
}
