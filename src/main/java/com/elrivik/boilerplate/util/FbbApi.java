/*
 * Runs the app's network work as background tasks: JSON API posts over HttpURLConnection,
 * multipart uploads through OkHttp, and file downloads to a local path. Each static entry point
 * wraps a caller-supplied request or listener in a task, starts it and returns it. The background
 * step returns a string, either the server's body or a locally built {"error": true,
 * "errorMessage": ...} object. The completion step parses that string and routes it to onResult,
 * onResponse or onError callbacks. Endpoint URLs are built from the shared static baseUrl and
 * fallbackBaseUrl, which must be set before any request task runs.
 */
package com.elrivik.boilerplate.util;

import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import com.elrivik.boilerplate.base.FbbApplication;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static entry points and nested types, and every request task reads the shared URL
 * prefixes below.
 */
@SuppressWarnings({"WeakerAccess", "Convert2Diamond"})
public class FbbApi {
    // Prefix for every endpoint but one. With the empty default the endpoint string is a bare path
    // such as /registerDevice, which new URL rejects, so the task returns its error JSON.
    public static String baseUrl = "";
    // Prefix read only by CONVERT_STICKER_TO_WEBP_PORT_80, which joins it to the same path as
    // CONVERT_STICKER_TO_WEBP.
    public static String fallbackBaseUrl = "";

    // The download's URL, destination and expected size all come from the listener, and the
    // listener's onStart is called from onPreExecute.
    public static FileDownloadTask downloadFile(final DownloadListener listener) {
        FileDownloadTask task = new FileDownloadTask(listener);
        // The tasks take their inputs from the request or listener, so the argument array is left
        // empty.
        task.executeTask(new String[0]);
        return task;
    }

    // Tags every message from these tasks with the same source name for Utils.logEvent.
    public static void log(String message) {
        Utils.logEvent("FbbApi", message);
    }

    // Results reach the request's callbacks rather than the caller, so the returned task serves
    // only as a handle.
    public static ApiRequestTask executeApiRequest(final ApiRequest request) {
        ApiRequestTask task = new ApiRequestTask(request);
        task.executeTask(new String[0]);
        return task;
    }

    // Same pattern, for requests whose body the caller builds as an OkHttp RequestBody.
    public static MultipartApiTask executeMultipartRequest(final MultipartRequest request) {
        MultipartApiTask task = new MultipartApiTask(request);
        task.executeTask(new String[0]);
        return task;
    }



    // Contract for a JSON API call: it supplies the endpoint and parameters, and receives onError
    // and/or onResponse once the reply is handled.
    private interface ApiRequest {
        JSONObject getParams() throws JSONException;

        void onResponse(String response);

        void onError(String errorMessage);

        ApiEndpoint getEndpoint();
    }

    // Counterpart of ApiRequest where the caller supplies the whole body instead of parameters.
    private interface MultipartRequest {
        RequestBody getRequestBody();

        void onResponse(String response);

        void onError(String errorMessage);

        ApiEndpoint getEndpoint();
    }

    public static class ApiRequestTask extends ExecutorAsyncTask<String, Void, String> {
        ApiRequest request = null;
        JSONObject requestParams = null;
        /**
         * Checked by handleResponse; while it is false every reply is delivered to the request.
         */
        boolean ignoreResult = false;
        /**
         * Kept on the task rather than as a local, and assigned during the background run.
         */
        HttpURLConnection connection = null;
        public ApiRequestTask(ApiRequest request) {
            this.request = request;
            this.ignoreResult = false;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            return executeRequest(params);
        }

        @Override
        protected Executor getExecutor() {
            // Both API task types run on the shared task executor, while downloads use
            // backgroundExecutor.
            return ThreadPools.taskExecutor;
        }

        private String executeRequest(String... params) {
            URL url;
            OutputStream os;
            OutputStreamWriter osw;
            BufferedWriter writer;
            BufferedReader reader;
            InputStream is;

            // Stays -1 when the failure comes before a response code is read, which lets the catch
            // log separate connection errors from HTTP errors.
            int statusCode = -1;
            String resp = "";
            try {
                url = new URL(request.getEndpoint().toString());
                connection = (HttpURLConnection) url.openConnection();
                // Both timeouts are 30 seconds; hitting either throws into the catch and becomes
                // error JSON.
                connection.setReadTimeout(30000);
                connection.setConnectTimeout(30000);
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                // getOutputStream opens the connection, so URL or network failures surface here,
                // before getParams is ever called.
                os = connection.getOutputStream();
                osw = new OutputStreamWriter(os, "UTF-8");
                writer = new BufferedWriter(osw);
                // Parameter building has its own catch. If a put throws, whatever requestParams
                // already holds is still sent; if getParams itself throws, requestParams stays
                // null and an empty config goes out.
                try {
                    requestParams = request.getParams();
                    if (requestParams != null) {
                        // Every call carries these underscore-prefixed metadata keys alongside the
                        // caller's own parameters.
                        requestParams.put("_appId", "com.elrivik.wasticker");
                        requestParams.put("_appVersionCode", 1);

                        if (FbbApplication.isTestBuild()) {
                            requestParams.put("_isRrm", "1");
                        }

                        // Exactly one of the two version flags is sent, chosen by the build type.
                        if (FbbApplication.isCustomBuild()) requestParams.put("_isGlobalVersion", "1");
                        else requestParams.put("_isMalayalamVersion", "1");

                        // The device id needs a registered device, but the admin flags depend only
                        // on their files being present, as long as the manager exists.
                        UserRegistrationManager userRegistrationMgr = UserRegistrationManager.getInstance(FbbApplication.getAppContext());
                        if (userRegistrationMgr != null) {
                            if (userRegistrationMgr.isRegistered()) {
                                requestParams.put("_deviceUniqueId", userRegistrationMgr.getUniqueId());
                            }
                            if (userRegistrationMgr.isTrendingAdminFilePresent()) {
                                requestParams.put("_isTrendingAdmin", true);
                            }
                            if (userRegistrationMgr.isTemplateAdminFilePresent()) {
                                requestParams.put("_isTemplateAdmin", true);
                            }
                        }
                    }
                } catch (Exception ignore) {
                }

                // The parameters are wrapped under "config" and form-encoded as one "source"
                // field. Params {"a":1} become source= plus the URL-encoded text of
                // {"config":{"a":1,...}}, and null params give source=%7B%7D.
                JSONObject sourceJson = new JSONObject();
                if (requestParams != null) {
                    sourceJson.put("config", requestParams);
                }

                String data = URLEncoder.encode("source", "UTF-8")
                        + "=" + URLEncoder.encode(sourceJson.toString(), "UTF-8");

                // The body is flushed and both streams closed before getResponseCode, which waits
                // for the server's reply.
                writer.write(data);
                writer.flush();
                writer.close();
                os.close();
                statusCode = connection.getResponseCode();
                // Only 200 counts as success. Any other code, such as 201 or 500, returns error
                // JSON like "Error code : 500" without reading the body.
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    return "{ \"error\": true, \"errorMessage\" : " + JSONObject.quote("Error code : " + statusCode) + " }";
                }
                is = connection.getInputStream();
                // Lines are joined with no separator and decoded with the platform default
                // charset, so line breaks inside the body are dropped.
                reader = new BufferedReader(new InputStreamReader(is));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    resp += line;
                }
                return resp;
            } catch (Exception e) {
                // Any failure, from a bad URL to a timeout or read error, is logged with the
                // endpoint and last status and turned into error JSON, so onPostExecute always
                // gets a string.
                log("Error in ExecuteApiRequest (" + request.getEndpoint() + " - " + statusCode + ") " + e.toString());
                e.printStackTrace();
                return "{ \"error\": true, \"errorMessage\" : " + JSONObject.quote(ExceptionReporter.getErrorMessage(e)) + " }";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            handleResponse(result);
        }

        /**
         * A "success" key, whatever its value, selects the success branch. Local error JSON has
         * only error and errorMessage, so it always takes the failure branch, and a body that is
         * not JSON ends in the catch with onError alone.
         */
        protected void handleResponse(String result) {
            log("onPostExecute  (" + ignoreResult + ") " + request.getEndpoint() + " ,, \n" + result);
            if (!ignoreResult) {
                try {
                    JSONObject associatedObj = new JSONObject(result);
                    if (associatedObj.has("success")) {
                        // onResult runs before onResponse and gets null when "result" is absent. A
                        // "result" of the wrong JSON type throws before either callback runs, so
                        // only onError is called.
                        if (request instanceof ObjectCallback) {
                            JSONObject res = null;
                            if (associatedObj.has("result")) res = associatedObj.getJSONObject("result");
                            ((ObjectCallback) request).onResult(res);
                        } else if (request instanceof ArrayCallback) {
                            JSONArray res = null;
                            if (associatedObj.has("result")) res = associatedObj.getJSONArray("result");
                            ((ArrayCallback) request).onResult(res);
                        }

                        request.onResponse(result);
                    } else {
                        // On failure both callbacks fire: first onError, with the server's message
                        // or a generic fallback, then onResponse with the raw text.
                        request.onError(associatedObj.optString("errorMessage", "Failed to execute Api Request"));
                        request.onResponse(result);
                    }
                } catch (Exception e) {
                    request.onError(ExceptionReporter.getErrorMessage(e));
                    e.printStackTrace();
                }
            }
        }
    }

    public static class MultipartApiTask extends ExecutorAsyncTask<String, Void, String> {
        /**
         * Each task builds its own OkHttpClient, so no client or connection pool is shared between
         * uploads.
         */
        OkHttpClient httpClient = new OkHttpClient();
        /**
         * Holds the in-flight call only while execute blocks; the finally block clears it on every
         * path.
         */
        Call activeCall = null;
        MultipartRequest request = null;

        public MultipartApiTask(MultipartRequest request) {
            this.request = request;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            return executeRequest(params);
        }

        @Override
        protected Executor getExecutor() {
            return ThreadPools.taskExecutor;
        }

        private String executeRequest(String... params) {
            try {
                Request httpRequest = new Request.Builder().url(request.getEndpoint().toString()).post(request.getRequestBody()).build();
                activeCall = httpClient.newCall(httpRequest);
                Response response = activeCall.execute();
                // isSuccessful accepts any 2xx code, unlike the 200-only check in ApiRequestTask;
                // other codes return error JSON naming the response.
                if (response.isSuccessful()) {
                    return response.body().string();
                } else {
                    log("Error in ExecuteMultipartApiRequest (" + request.getEndpoint() + " - " + -1 + ") " + response);
                    return "{ \"error\": true, \"errorMessage\" : " + JSONObject.quote("Unexpected code " + response) + " }";
                }
            } catch (Exception e) {
                // Exceptions here are converted to error JSON without being logged.
                return "{ \"error\": true, \"errorMessage\" : " + JSONObject.quote(ExceptionReporter.getErrorMessage(e)) + " }";
            } finally {
                activeCall = null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            handleResponse(result);
        }

        /**
         * Routing matches ApiRequestTask, with two differences. The gate is isCancelled, and a
         * failure reply must carry errorMessage: getString throws when it is absent, so the catch
         * calls onError with the parse error and onResponse is skipped.
         */
        protected void handleResponse(String result) {
            if (!isCancelled()) {
                try {
                    JSONObject associatedObj = new JSONObject(result);
                    if (associatedObj.has("success")) {
                        if (request instanceof MultipartObjectCallback) {
                            JSONObject res = null;
                            if (associatedObj.has("result")) {
                                res = associatedObj.getJSONObject("result");
                            }
                            ((MultipartObjectCallback) request).onResult(res);
                        } else if (request instanceof MultipartArrayCallback) {
                            JSONArray res = null;
                            if (associatedObj.has("result")) {
                                res = associatedObj.getJSONArray("result");
                            }
                            ((MultipartArrayCallback) request).onResult(res);
                        }
                        request.onResponse(result);
                    } else {
                        request.onError(associatedObj.getString("errorMessage"));
                        request.onResponse(result);
                    }
                } catch (Exception e) {
                    request.onError(ExceptionReporter.getErrorMessage(e));
                    e.printStackTrace();
                }

            }
        }
    }

    // Implementing this instead of plain ApiRequest makes handleResponse pass the "result" object
    // to onResult; ArrayCallback does the same for an array.
    public interface ObjectCallback extends ApiRequest {
        void onResult(JSONObject resultObj);
    }

    public interface ArrayCallback extends ApiRequest {
        void onResult(JSONArray resultArr);
    }

    public interface MultipartObjectCallback extends MultipartRequest {
        void onResult(JSONObject resultObj);
    }

    public interface MultipartArrayCallback extends MultipartRequest {
        void onResult(JSONArray resultArr);
    }

    // Maps each call to its URL. The prefix is read when toString runs, so a changed baseUrl
    // affects only tasks started afterwards.
    public enum ApiEndpoint {
        REGISTER_DEVICE, UPDATE_CURRENT_APP_VERSION_IN_ERP, REPORT_APP_CRASH, GET_LATEST_PROMO_DETAILS, GET_LATEST_APP_VERSION_DETAILS, UPDATE_LAST_SEEN_OF_DEVICE,
        TOGGLE_VERIFIED_STATUS_OF_TRENDING_WORK, ADD_EXPORTED_IMAGE_AS_TRENDING, REMOVE_EXPORTED_IMAGE_FROM_TRENDING, GET_TRENDING_WORKS,
        GET_FACEBOOK_PAGE_POSTS, GET_FACEBOOK_PAGE_POSTS_GIF, GET_ALL_CLIP_ARTS_DATA, GET_ALL_CUSTOM_FONTS_DATA, TOGGLE_FAVORITE_STATUS_OF_TRENDING_WORK , GET_ALL_TEMPLATES_DATA, UPLOAD_TEMPLATE,
        GET_ALL_PATTERNS_DATA, UPDATE_FACEBOOK_LOGIN_INFORMATION, CONVERT_STICKER_TO_WEBP, CONVERT_STICKER_TO_WEBP_PORT_80, SUBMIT_FEEDBACK;

        @Override
        public String toString() {
            // Every constant has a case. A constant added without one returns null, which makes
            // the URL or request builder throw, so the task fails with error JSON.
            switch (this) {
                case REGISTER_DEVICE:
                    return baseUrl + "/registerDevice";
                case UPDATE_CURRENT_APP_VERSION_IN_ERP:
                    return baseUrl + "/updateCurrentAppVersionInErp";
                case REPORT_APP_CRASH:
                    return baseUrl + "/reportAppCrash";
                case GET_LATEST_PROMO_DETAILS:
                    return baseUrl + "/getLatestPromoDetails";
                case UPDATE_LAST_SEEN_OF_DEVICE:
                    return baseUrl + "/updateLastSeenOfDevice";
                case GET_LATEST_APP_VERSION_DETAILS:
                    return baseUrl + "/getLatestAppVersionDetails";
                case ADD_EXPORTED_IMAGE_AS_TRENDING:
                    return baseUrl + "/addExportedImageAsTrending";
                case REMOVE_EXPORTED_IMAGE_FROM_TRENDING:
                    return baseUrl + "/removeExportedImageFromTrending";
                case GET_TRENDING_WORKS:
                    return baseUrl + "/getTrendingWorks";
                case GET_ALL_CLIP_ARTS_DATA:
                    return baseUrl + "/getAllClipArtsData";
                case GET_ALL_TEMPLATES_DATA:
                    return baseUrl + "/getAllTemplatesData";
                case GET_ALL_PATTERNS_DATA:
                    return baseUrl + "/getAllPatternsData";
                case GET_ALL_CUSTOM_FONTS_DATA:
                    return baseUrl + "/getAllCustomFontsData";
                case TOGGLE_FAVORITE_STATUS_OF_TRENDING_WORK:
                    return baseUrl + "/toggleFavoriteStatusOfTrendingWork";
                case TOGGLE_VERIFIED_STATUS_OF_TRENDING_WORK:
                    return baseUrl + "/toggleVerifiedStatusOfTrendingWork";
                case UPLOAD_TEMPLATE:
                    return baseUrl + "/uploadTemplate";
                case GET_FACEBOOK_PAGE_POSTS:
                    return baseUrl + "/getFacebookPagePosts";
                case GET_FACEBOOK_PAGE_POSTS_GIF:
                    return baseUrl + "/getFacebookPagePosts_Gif";
                case SUBMIT_FEEDBACK:
                    return baseUrl + "/submitFeedback";
                case UPDATE_FACEBOOK_LOGIN_INFORMATION:
                    return baseUrl + "/updateFacebookLoginInformation";
                case CONVERT_STICKER_TO_WEBP:
                    return baseUrl + "/convertStickerToWebp";
                case CONVERT_STICKER_TO_WEBP_PORT_80:
                    return fallbackBaseUrl + "/convertStickerToWebp";
                default:
                    return null;
            }
        }
    }

    /**
     * Asynchronous Task to download given file.
     */
    public static class FileDownloadTask extends ExecutorAsyncTask<String, Integer, String> {
        final DownloadListener listener;
        /**
         * Kept as a field and set to null after a normal close, so the catch closes it only if it
         * is still open.
         */
        InputStream inputStream;

        public FileDownloadTask(final DownloadListener listener) {
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            listener.onStart();
        }

        @Override
        protected String doInBackground(String... args) {
            return downloadFile(args);
        }

        private String downloadFile(String... args) {
            OutputStream output = null;
            int totalExpectedSize;
            try {

                URL url = new URL(listener.getUrl());
                URLConnection connection = url.openConnection();

                // Add Authorization and X-Device-Unique-Id headers
                try {
                    // Header errors are logged and swallowed, so the download proceeds, possibly
                    // without some headers. All headers must be added before connect, since a
                    // connected URLConnection rejects new request properties.
                    UserRegistrationManager registrationManagerInstance = UserRegistrationManager.getInstance(FbbApplication.getAppContext());
                    if (registrationManagerInstance != null && registrationManagerInstance.isRegistered()) {
                        // The same unique id goes into two headers, and only for registered
                        // devices.
                        connection.addRequestProperty("Authorization", "Basic " + registrationManagerInstance.getUniqueId());
                        connection.addRequestProperty("X-Device-Unique-Id", registrationManagerInstance.getUniqueId());
                    }
                    connection.addRequestProperty("X-App-Id", "com.elrivik.wasticker");
                    connection.addRequestProperty("X-App-Version-Code", String.valueOf(1));

                    if (FbbApplication.isTestBuild()) {
                        connection.addRequestProperty("X-Is-Rrm", "1");
                    }
                    if (FbbApplication.isCustomBuild())
                        connection.addRequestProperty("X-Is-Global-Version", "1");
                    else connection.addRequestProperty("X-Is-Malayalam-Version", "1");

                } catch (Exception ignore) {
                    log("Error adding headers to stickers api download async : "+ignore);
                }

                connection.connect();
                // getContentLength returns -1 when the server sends no length; the listener's
                // expected length then sizes the progress.
                int fileLength = connection.getContentLength();
                totalExpectedSize = fileLength >= 0 ? fileLength : listener.getExpectedLength();
                String destinationPath = listener.getDestinationPath();

                // The body is read from the same connection, so it is fetched with the headers
                // added above.
                inputStream = new BufferedInputStream(connection.getInputStream());
                output = new FileOutputStream(destinationPath);

                // Progress is total*100/expected, published only when the whole percent changes:
                // 10000 expected bytes read in 4096-byte chunks give 40, 81, 100. A long total
                // keeps total*100 from overflowing on files above about 21 MB.
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                int progress = 0;
                while ((count = inputStream.read(data)) != -1) {
                    total += count;
                    int progressUpdate = (int) (total * 100 / totalExpectedSize);
                    if (progress != progressUpdate) {
                        progress = progressUpdate;
                        publishProgress(progress);
                    }
                    output.write(data, 0, count);
                }
                // These closes run only on success. On failure the catch closes whichever stream
                // is still open, and the partial file stays at the destination.
                output.flush();
                output.close();
                inputStream.close();
                inputStream = null;
            } catch (Exception e) {
                e.printStackTrace();
                log(" Exp in download file " + e.getMessage());
                e.printStackTrace();
                try {
                    if (output != null) output.close();
                    if (inputStream != null) inputStream.close();
                } catch (Exception ignore) {
                }
                // Only this error string has errorMessage, and handleResponse uses that key to
                // choose onError over onSuccess.
                return " {\"error\" : true, \"errorMessage\" : " + JSONObject.quote(e.toString()) + " } ";
            }
            return "{\"success\" : true}";
        }

        @Override
        protected Executor getExecutor() {
            return ThreadPools.backgroundExecutor;
        }

        @Override
        protected void onProgressUpdate(Integer... args) {
            handleProgress(args);
        }

        /**
         * Forwards the single percent value passed to publishProgress.
         */
        protected void handleProgress(Integer ... args) {
            listener.onProgress(args[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResponse(result);
        }

        /**
         * Skipped entirely when cancelled. Otherwise exactly one of onError or onSuccess runs,
         * then onComplete gets the raw result string.
         */
        protected void handleResponse(String result) {
            if (!isCancelled()) {
                try {
                    JSONObject associatedObj = new JSONObject(result);
                    if (associatedObj.has("errorMessage"))
                        listener.onError(associatedObj.getString("errorMessage"));
                    else listener.onSuccess();

                    listener.onComplete(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Supplies the download's inputs (URL, destination path, fallback length) and receives its
    // events: onStart, onProgress percents, then onError or onSuccess followed by onComplete.
    public interface DownloadListener {
        void onStart();

        void onProgress(int progress);

        void onComplete(String message);

        void onError(String errorMessage);

        int getExpectedLength();

        String getDestinationPath();

        String getUrl();

        void onSuccess();
    }
}
