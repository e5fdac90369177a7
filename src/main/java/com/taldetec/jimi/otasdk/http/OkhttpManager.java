/*
 * Async HTTP helpers over one shared OkHttpClient. postAsyncJson and downloadAsync each build a
 * Request and pass it to enqueue together with a ResponseReader that turns a successful response
 * into a result string. enqueue sends connection failures, non-2xx statuses and reader
 * IOExceptions to requestFailure, and the reader's string to requestSuccess.
 */
package com.taldetec.jimi.otasdk.http;

import android.util.Log;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/* OTA服务请求, 回调在OkHttp的请求线程中执行 */
public class OkhttpManager {
    public static final String TAG = OkhttpManager.class.getSimpleName();

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * One static client serves every request, so OkHttp's connection pool and dispatcher are
     * reused.
     */
    private static final OkHttpClient mClient = new OkHttpClient();

    public interface DataCallBack {
        void requestFailure(Request request, Exception e);

        void requestSuccess(String result);
    }

    /**
     * 异步POST JSON数据, 2xx应答回调应答文本, 其它情况回调失败
     */
    public static void postAsyncJson(String url, String json, DataCallBack callBack) {
        Request request = new Request.Builder().url(url).post(RequestBody.create(JSON, json)).build();
        // The whole body is read into memory as text; string() also closes the body.
        enqueue(request, callBack, response -> response.body().string());
    }

    /**
     * 异步下载文件到destDir, 文件名为URL路径的最后一段, 成功回调文件的绝对路径
     */
    public static void downloadAsync(String url, final String destDir, DataCallBack callBack) {
        Request request = new Request.Builder().url(url).build();
        enqueue(request, callBack, response -> {
            // The name is taken from the response's request, which reflects redirects; a final URL
            // ending in /pkg/app.apk gives destDir/app.apk.
            List<String> segments = response.request().httpUrl().pathSegments();
            File file = new File(destDir, segments.get(segments.size() - 1));
            // Both streams and the body are closed even if the copy fails; an existing file with
            // the same name is overwritten.
            try (InputStream in = response.body().byteStream();
                 FileOutputStream out = new FileOutputStream(file)) {
                // Copying in 8 KB chunks streams large packages instead of holding them in memory.
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            }
            Log.v(TAG, "downloadAsync: " + file.getAbsolutePath());
            return file.getAbsolutePath();
        });
    }

    /**
     * Whatever this returns becomes the success result; an IOException it throws is reported as a
     * failure.
     */
    private interface ResponseReader {
        String read(Response response) throws IOException;
    }

    /* 2xx应答由reader读取后回调成功; 无连接, 其它状态或读取失败回调失败 */
    private static void enqueue(Request request, final DataCallBack callBack, final ResponseReader reader) {
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                callBack.requestFailure(request, e);
            }

            @Override
            public void onResponse(Response response) {
                String result;
                try {
                    // A non-2xx body is closed to release the connection, then reaches the same
                    // failure path as a read error, with a message such as HTTP 404 followed by
                    // the URL.
                    if (!response.isSuccessful()) {
                        response.body().close();
                        throw new IOException("HTTP " + response.code() + " " + response.request().urlString());
                    }
                    result = reader.read(response);
                } catch (IOException e) {
                    callBack.requestFailure(response.request(), e);
                    return;
                }
                // Reached only when the status check and the reader both succeeded.
                callBack.requestSuccess(result);
            }
        });
    }
}
