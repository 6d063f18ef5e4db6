/*
 * Registers the device with a backend through FbbApi, stores the identity it sends back in
 * preferences, and keeps the server's copy of the installed app version up to date. registerUser
 * sends device facts; on a reply, saveUserDetails stores the row id, secret, unique id, the full
 * response and the synced version. checkAndSyncAppVersion compares the installed versionName with
 * the last synced one and sends an update only when they differ, storing the new value on success.
 * The getters read those stored values back, and two checks look for marker files in the root
 * directory.
 */
package com.elrivik.boilerplate.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.elrivik.boilerplate.util.FbbApi.ApiEndpoint;
import com.elrivik.boilerplate.util.FbbApi.ApiRequestTask;
import com.elrivik.boilerplate.util.FbbApi.ObjectCallback;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles registering a user and storing his details
 */

public class UserRegistrationManager {

    /**
     * Lazily created shared instance; the context given on the first getInstance call is the one
     * it keeps.
     */
    private static UserRegistrationManager instance;

    /**
     * Once the instance exists, the context passed on later calls is ignored.
     */
    public static UserRegistrationManager getInstance(Context appContext)
    {
        if(instance == null)
            instance = new UserRegistrationManager(appContext);

        return instance;
    }

    public static void log(String msg)
    {
        Utils.logEvent("UserRegistrationManager", msg);
    }




    /**
     * An Activity is reduced to its application context so the long-lived shared instance does not
     * hold the Activity alive.
     */
    public UserRegistrationManager(Context appContext) {

        if (appContext instanceof Activity)
            this.appContext = ((Activity) appContext).getApplicationContext();
        else
            this.appContext = appContext;
    }

    Context appContext;

    /**
     * Keyed on the full response, which saveUserDetails writes after the row id, secret and unique
     * id, so true means those are stored too.
     */
    public boolean isRegistered()
    {
        return Utils.getStringPreference(appContext, "USER_REGISTRATION_DETAILS", null) != null;
    }

    /**
     * The callback is only called when a request is sent; it is never called when versions match,
     * when unregistered, or when an exception is caught below.
     */
    public void checkAndSyncAppVersion(final AppVersionCallback callback)
    {
        try {

            if(isRegistered()) {
                PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
                String currentAppVersion = pInfo.versionName;
                // The default "1.0" means a registered install without the key sends nothing while
                // its versionName is "1.0", but sends an update at "1.2".
                String syncedCurrentAppVersion = Utils.getStringPreference(appContext,
                        "SYNCED_CURRENT_APP_VERSION", "1.0");

                log("checkAndSyncCurrentAppVersionWithServer : " + currentAppVersion + "," + syncedCurrentAppVersion);

                if (!currentAppVersion.equalsIgnoreCase(syncedCurrentAppVersion)) {
                    buildUpdateAppVersionRequest(callback);
                }
            } else {

                // getRowId gives -1 here when no row id was stored.
                log("checkAndSyncCurrentAppVersionWithServer skipping user Not Registered : " + getRowId());

            }




        } catch(Exception e)
        {
            e.printStackTrace();
        }

    }



    /**
     * Registers a user if not already registered and stores the details
     */
    public boolean registerUser(final RegistrationCallback callback)
    {
        // False means nothing was sent and the callback is not called; true only means the request
        // was started, not that it succeeded.
        if(isRegistered())
            return false;
        else
        {
           buildRegisterUserRequest(callback);
        }

        return true;
    }

    public ApiRequestTask buildRegisterUserRequest(final RegistrationCallback callback) {
        // The returned task comes from FbbApi.executeApiRequest, which uses the endpoint, params
        // and callbacks defined below.
        return FbbApi.executeApiRequest(new ObjectCallback() {
            @Override
            public void onResult(JSONObject result) {
                // The response carries the device secret, so its content is not logged
                log("registerUser onApiRequestDone");
                try {
                    // A response without the details it needs is reported as an error, since
                    // nothing was stored.
                    saveUserDetails(result);
                } catch(JSONException e)
                {
                    e.printStackTrace();
                    callback.onError(e.toString());
                    // Returning here keeps onSuccess from also being called after the error.
                    return;
                }

                callback.onSuccess();
            }

            @Override
            public void onError(String errorStatus) {
                log("registerUser onApiRequestError : " + errorStatus);
                callback.onError(errorStatus);
            }

            @Override
            public ApiEndpoint getEndpoint() {
                return ApiEndpoint.REGISTER_DEVICE;
            }

            @Override
            public JSONObject getParams() throws JSONException {
                JSONObject params = new JSONObject();

                params.put("androidVersionNo", getSdkVersion());
                params.put("brandName", getBrand());
                params.put("androidId", getAndroidId());
                params.put("modelNo", getModel());


                // Version and network type are in their own try, so a failure there drops those
                // keys but still sends the other device details.
                try {
                    PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
                    String version = pInfo.versionName;

                    // At registration the installed version is both the install-time and the
                    // current version.
                    params.put("appVersionDuringInstall", version);
                    params.put("currentAppVersion", version);
                    params.put("networkType", NetworkType.getNetworkType(appContext).toString());
                } catch(Exception e)
                {
                    e.printStackTrace();
                }

                log("Sending config : " + params.toString());
                return params;
            }

            @Override
            public void onResponse(String response) {
                log("registerUser onApiRequestAlways ");
            }
        });
    }

    public ApiRequestTask buildUpdateAppVersionRequest
            (final AppVersionCallback callback) {
        return FbbApi.executeApiRequest(new ObjectCallback() {
            @Override
            public void onResult(JSONObject result) {
                log("updateUserRegistrationCurrentAppVersion onApiRequestDone : " + result);

                try {
                    // The version stored is the one read when the reply arrives, not the one sent
                    // in the request.
                    Utils.setStringPreference(appContext, "SYNCED_CURRENT_APP_VERSION",
                            appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // onSuccess is called even if storing the version failed above.
                callback.onSuccess();
            }

            @Override
            public void onError(String errorStatus) {
                log("updateUserRegistrationCurrentAppVersion onApiRequestError : " + errorStatus);
                callback.onError(errorStatus);
            }

            @Override
            public ApiEndpoint getEndpoint() {
                return ApiEndpoint.UPDATE_CURRENT_APP_VERSION_IN_ERP;
            }

            @Override
            public JSONObject getParams() throws JSONException {
                JSONObject params = new JSONObject();
                // Comes from the stored registration, so it is null if registration never saved a
                // unique id.
                params.put("deviceUniqueId", getUniqueId());

                PackageInfo pInfo = null;
                String version = null;
                try {
                    pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
                    version = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // Concatenation turns a null version into the text "null" rather than leaving the
                // value out.
                params.put("currentAppVersion", "" + version);
                return params;
            }

            @Override
            public void onResponse(String response) {
                log("updateUserRegistrationCurrentAppVersion onApiRequestAlways ");
            }
        });
    }

    private void saveUserDetails(JSONObject response) throws JSONException {
        // All three fields are read before any write, so a reply missing one throws before
        // anything is stored and isRegistered stays false.
        long rowId = response.getLong("rowId");
        String deviceSecret = response.getString("secret");
        String deviceUniqueId = response.getString("uniqueId");


        Utils.setLongPreference(appContext, "USER_ROW_ID", rowId);
        Utils.setStringPreference(appContext, "DEVICE_SECRET", deviceSecret);
        Utils.setStringPreference(appContext, "DEVICE_UNIQUE_ID", deviceUniqueId);
        Utils.setStringPreference(appContext, "USER_REGISTRATION_DETAILS", response.toString());

        try {
            PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            // Recording the installed version now stops checkAndSyncAppVersion from sending an
            // update right after a fresh registration.
            Utils.setStringPreference(appContext, "SYNCED_CURRENT_APP_VERSION", pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * onError receives either the request's error status or the text of a parse exception.
     */
    public interface RegistrationCallback
    {
        public void onSuccess();
        public void onError(String error);
    }

    /**
     * Called by the version-update request in the same way as RegistrationCallback.
     */
    public interface AppVersionCallback
    {
        public void onSuccess();
        public void onError(String error);
    }


    public int getSdkVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }


    public String getModel()
    {
        return Build.MODEL;
    }

    public String getBrand()
    {
        return Build.BRAND;
    }

    public String getAndroidId()
    {
        // Read from Settings.Secure on every call, not cached.
        return Settings.Secure.getString(appContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public String getSecret()
    {
        return Utils.getStringPreference(appContext, "DEVICE_SECRET", null);
    }

    public String getUniqueId()
    {
        return Utils.getStringPreference(appContext, "DEVICE_UNIQUE_ID", null);
    }

    public long getRowId()
    {
        // -1 stands for no stored row id.
        return Utils.getLongPreference(appContext, "USER_ROW_ID", -1L);
    }

    public boolean isTemplateAdminFilePresent()
    {
        // Only the existence of "templateAdmin.per" in the FileSystem root directory is checked,
        // not its content.
        File rootDir = FileSystem.getRootDirectory();
        File  templateAdminFilePath  = new File(rootDir, "templateAdmin" + ".per");

        return templateAdminFilePath.exists();
    }

    public boolean isTrendingAdminFilePresent()
    {
        // Same check as above for "trendingAdmin.per".
        File rootDir = FileSystem.getRootDirectory();
        File  trendingAdminFilePath  = new File(rootDir, "trendingAdmin" + ".per");

        return trendingAdminFilePath.exists();
    }

}
