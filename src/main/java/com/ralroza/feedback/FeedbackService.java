/*
 * Keeps one Retrofit proxy per process for sending feedback as a form POST to the feedback path
 * under the configured base URL, with each report field sent as its own form parameter.
 */
package com.ralroza.feedback;

import android.content.Context;

import com.ralroza.screenrecorder.R;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The feedback server's API. The base URL is the string resource feedback_base_url, so init needs
 * a Context once before getApi; the reply is not read, so Retrofit's own ResponseBody converter
 * is enough.
 */
public final class FeedbackService {
    private static Api api;

    public interface Api {
        @FormUrlEncoded
        @POST("feedback")
        Call<ResponseBody> sendFeedback(@Field("name") String name, @Field("email") String email,
                                        @Field("model") String model, @Field("app_name") String appName,
                                        @Field("package_name") String packageName,
                                        @Field("feedback") String feedback);
    }

    public static void init(Context context) {
        // Later calls keep the first client, so the base URL is read only once. Retrofit rejects a
        // base URL that doesn't end in "/".
        if (api == null)
            api = new Retrofit.Builder()
                    .baseUrl(context.getString(R.string.feedback_base_url))
                    .build()
                    .create(Api.class);
    }

    /**
     * Null until init has run.
     */
    public static Api getApi() {
        return api;
    }
}
