/*
 * Registers this device for push notifications through a LoopBack installation record.
 * registerDevice fills in the app id, status and subscriptions. If the record already has a device
 * token, it is saved at once; otherwise a GCM registration runs on an AsyncTask, and the record is
 * saved afterwards on the main thread. setInstallationInactive reuses the same record to mark the
 * user inactive, and saves are asynchronous with only failures logged.
 */
package com.teltaria.networking;

import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.strongloop.android.loopback.LocalInstallation;
import com.strongloop.android.loopback.Model;
import com.teltaria.spotlight.SpotlightApp;

import java.io.IOException;

public class InstallationManager {

    /**
     * Any status value other than ACTIVE is sent as "Inactive".
     */
    public static final int INACTIVE = 0;
    public static final int ACTIVE = 1;

    /**
     * Set only in updateRegistration and read by registerInBackground, so a background
     * registration depends on updateRegistration having run first.
     */
    private GoogleCloudMessaging gcm;
    private static final String LOG_TAG = "INSTALLATION_MANAGER";
    /**
     * Request code passed to the Play Services error dialog in NetworkConfig.checkPlayServices.
     */
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private LocalInstallation installation;

    public InstallationManager() {
        installation = new LocalInstallation(
                SpotlightApp.getContext(),
                SpotlightApp.getNotifsAdapter());
    }

    public void registerDevice(int active) {
        updateRegistration(active);
    }

    public String getInstallationId() {
        // Returns null, not the text "null", while the installation has no id.
        if (installation == null || installation.getId() == null) {
            return null;
        } else {
            return installation.getId().toString();
        }
    }

    public void setInstallationInactive() {
        SpotlightApp.getNotifsAdapter();
        // The stored USER_ID is sent as text, and when none is stored the id is "-1". Only user
        // id, app id and status change here, so token and subscriptions keep their last values.
        int id = PreferenceManager.getDefaultSharedPreferences(SpotlightApp.getContext()).getInt("USER_ID", -1);
        installation.setUserId(Integer.toString(id));
        installation.setAppId(NetworkConfig.LOOPBACK_APP_ID);
        installation.setStatus("Inactive");
        saveInstallation(installation);
    }

    private void saveInstallation (final LocalInstallation installation) {
        installation.save(new Model.Callback() {

            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(Throwable t) {
                String msg = "Cannot save Installation: ";
                Log.e(LOG_TAG, msg, t);
            }
        });
    }

    private void updateRegistration(int active) {
        gcm = GoogleCloudMessaging.getInstance(SpotlightApp.getContext());
        installation.setAppId(NetworkConfig.LOOPBACK_APP_ID);
        installation.setStatus(active == ACTIVE ? "Active" : "Inactive");
        installation.setSubscriptions(new String[]{"all"});
        // A token already on the record skips the round trip to GCM.
        if (installation.getDeviceToken() != null) {
            saveInstallation(installation);
        } else {
            registerInBackground(installation);
        }
    }

    private void registerInBackground(final LocalInstallation installation) {
        new AsyncTask<Void,Void,String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    // gcm.register blocks, hence doInBackground. On an IOException the token stays
                    // unset, and onPostExecute still saves the record.
                    String regid = gcm.register(NetworkConfig.GCM_SENDER_ID);
                    installation.setDeviceToken(regid);
                    msg = "Device registered, registration ID=" + regid;
                } catch (IOException ex) {
                    msg = "Cannot register with GCM:" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                // Persist the regID - no need to register again.
                saveInstallation(installation);
            }
        }.execute(null, null, null);
    }
}
