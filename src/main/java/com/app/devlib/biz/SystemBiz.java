/*
 * Fetches the app config JSON on a new background thread, copies its data.subscriptions list into
 * MqttBiz.subscriptions and reports status, msg and data through CallBack.
 */
package com.app.devlib.biz;

import android.content.Context;

import com.app.devlib.util.mqtt.MqttBiz;
import com.elvishew.xlog.XLog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.List;

public class SystemBiz {

    public static Gson gson = new Gson();
    public static String appConfigUrl = "http://127.0.0.1:8080/appconfig.json";

    public interface CallBack {
        void onResult(int status, String msg, JsonObject data);
    }

    public static void getAppConfig(Context context, CallBack callBack) {
        new Thread(() -> {
            JsonObject res;
            // The stream is decoded as UTF-8 and closed by try-with-resources, and any failure,
            // including a document without a data object, lands in the catch.
            try (Reader reader = new InputStreamReader(new URL(appConfigUrl).openStream(), "UTF-8")) {
                res = gson.fromJson(reader, JsonObject.class);
                // subscriptions is set before the callback runs; when the fetch fails it stays
                // unchanged.
                MqttBiz.subscriptions = gson.fromJson(res.getAsJsonObject("data").get("subscriptions"),
                        new TypeToken<List<String>>() {}.getType());
            } catch (Exception e) {
                XLog.e("getAppConfig failured, url->" + appConfigUrl, e);
                // Failure reports status -1, the exception text and null data, on the worker
                // thread.
                callBack.onResult(-1, String.valueOf(e), null);
                return;
            }
            callBack.onResult(res.get("status").getAsInt(), res.get("msg").getAsString(), res.getAsJsonObject("data"));
        }).start();
    }
}
