/*
 * Stand-in for the Baidu map SDK's searcher base: not the SDK. a(request) sends the request over
 * HTTP (GET) and hands the answer to the parser in field a, which calls back the result callback.
 */
package com.baidu.platform.base;

import com.baidu.platform.domain.b;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public abstract class a {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    protected SearchParser a;

    /** Sends the request; true when it was sent. The answer reaches the parser later. */
    protected boolean a(f request) {
        final SearchParser parser = a;
        if (parser == null) {
            return false;
        }
        Request httpRequest;
        try {
            httpRequest = new Request.Builder().url(request.url(new b())).get().build();
        } catch (IllegalArgumentException e) {
            return false;
        }
        CLIENT.newCall(httpRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                parser.parse(null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                String answer = null;
                try {
                    if (response.isSuccessful()) {
                        answer = response.body().string();
                    }
                } catch (IOException e) {
                    answer = null;
                }
                parser.parse(answer);
            }
        });
        return true;
    }
}
