// Stand-in for the LoopBack Android SDK, which is not served: this device's push installation,
// saved as JSON to {url}/installations; the id and device token are kept in SharedPreferences.
package com.strongloop.android.loopback;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class LocalInstallation {
    private final SharedPreferences prefs;
    private final RestAdapter adapter;
    private Object id;
    private String appId;
    private String userId;
    private String deviceToken;
    private String status;
    private String[] subscriptions;

    public LocalInstallation(Context context, RestAdapter adapter) {
        this.adapter = adapter;
        prefs = context.getSharedPreferences("LocalInstallation", Context.MODE_PRIVATE);
        id = prefs.getString("id", null);
        deviceToken = prefs.getString("deviceToken", null);
    }

    public Object getId() {
        return id;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSubscriptions(String[] subscriptions) {
        this.subscriptions = subscriptions;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    /**
     * POSTs the installation while it has no id, PUTs it to its id after, off the main thread.
     * The answer's "id" is kept.
     */
    public void save(final Model.Callback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject()
                        .put("id", id)
                        .put("appId", appId)
                        .put("userId", userId)
                        .put("deviceToken", deviceToken)
                        .put("deviceType", "android")
                        .put("status", status)
                        .put("subscriptions", subscriptions == null ? null : new JSONArray(Arrays.asList(subscriptions)));
                String path = adapter.url + "/installations" + (id == null ? "" : "/" + id);
                HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
                conn.setRequestMethod(id == null ? "POST" : "PUT");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                OutputStream out = conn.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
                int code = conn.getResponseCode();
                if (code / 100 != 2) throw new IOException("HTTP " + code + " from " + path);
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder text = new StringBuilder();
                for (String line; (line = in.readLine()) != null; ) text.append(line);
                in.close();
                final Object newId = new JSONObject(text.toString()).get("id");
                main.post(() -> {
                    id = newId;
                    prefs.edit().putString("id", newId.toString()).putString("deviceToken", deviceToken).apply();
                    callback.onSuccess();
                });
            } catch (final Exception e) {
                main.post(() -> callback.onError(e));
            }
        }).start();
    }
}
