/*
 * Talks to the promo settings server through a process-wide instance. Each request URL is built
 * from the endpoint, an action name, the host package name and a cached encrypted device-info
 * parameter, and runs synchronously with OkHttp. The scalar values of a successful reply are
 * stored in KPCrossSettings. A reply may be plain JSON or AES-encrypted Base64, decrypted with the
 * same key and IV used for the outgoing parameter. The two settings calls report through Handler
 * message 1 or 0 and a listener getting true or false. Because call.execute() blocks, every
 * request method must run off the main thread.
 */
package com.cyvirex.promolab;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import java.io.IOException;
import java.util.Iterator;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KPApiManager {
    public static final String TAG = "KPApiManager";
    /**
     * This is the context given to the first getInstance call; later contexts are ignored because
     * the instance is created only once.
     */
    public Context mContext;
    // region Static Global Variables
    public static final String GET_APP_SETTINGS = "get_app_settings";
    public static final String GET_COMMON_SETTINGS = "get_common_settings";
    public static final String NEW_INSTALL = "new_install";
    /**
     * Created lazily by getInstance and then kept for the life of the process.
     */
    private static KPApiManager mAppManager;
    // endregion

    public final OkHttpClient client = new OkHttpClient();

    // Cached encrypted device info appended to every request
    public String settings_eparam = "";

    protected KPApiManager(Context context) {
        mContext = context;
    }

    /**
     * The network check runs on every call, before the cached instance is returned. Callers
     * therefore get an exception while the device is offline even if the instance already exists.
     */
    public static KPApiManager getInstance(Context context) throws Exception {
        // Check if device was connected to a network
        if (!KPCrossUtils.isNetworkPresent(context)) {
            throw new Exception("No network");
        }

        if (mAppManager == null) {
            mAppManager = new KPApiManager(context);
        }
        return mAppManager;
    }

    private String getEncryptedSettingsExtraParam() {
        // An empty value means the parameter has not been built yet. Once built it is at least
        // "&edata=", so an encryption failure is cached as well and never retried by this
        // instance.
        if (settings_eparam != null && settings_eparam.length() > 0) {
            return settings_eparam;
        }
        // Produces query-style text such as
        // timezone=UTC&carrier=X&brand=Y&devicemodel=Z&deviceversion=11, with the real values
        // upper-cased. The whole string is encrypted and sent as a single value, not as separate
        // parameters.
        String extraParam = "timezone="+ KPCrossUtils.getTimeZone().toUpperCase() +
                "&carrier="+ KPCrossUtils.getCarrierName(mContext).toUpperCase() +
                "&brand="+KPCrossUtils.getBrand().toUpperCase() +
                "&devicemodel="+KPCrossUtils.getModel().toUpperCase() +
                "&deviceversion="+KPCrossUtils.getDeviceVersion().toUpperCase();

        String encrypted = "";
        try {
            // The key is the decoded P1, then ten '*' characters, then the decoded P3. Each part
            // is decoded by StringXORer.decode against its Base64-decoded companion constant, and
            // the IV is built the same way from its own pair. Any failure leaves encrypted empty.
            encrypted = EConstants.java_aes_encrypt(extraParam,
                    StringXORer.decode(EConstants.STRING_DATA_ENCRYPTION_KEY_P1, new String(Base64.decode(EConstants.STRING_DATA_ENCRYPTION_KEY_P1_1))) + EConstants.STRING_DATA_ENCRYPTION_KEY_MIDDLE + StringXORer.decode(EConstants.STRING_DATA_ENCRYPTION_KEY_P3, new String(Base64.decode(EConstants.STRING_DATA_ENCRYPTION_KEY_P3_1))),
                    StringXORer.decode(EConstants.STRING_DATA_ENCRYPTION_IV_1, new String(Base64.decode(EConstants.STRING_DATA_ENCRYPTION_IV_1_1))));
        } catch (Exception ex) {
            // fall back to an empty payload
        }
        // Uri.encode percent-escapes the Base64 characters '+', '/' and '=' so they survive in the
        // query. The leading '&' relies on the value following an existing "?package_name="
        // parameter.
        settings_eparam = "&edata="+ Uri.encode(encrypted);
        return settings_eparam;
    }

    /**
     * Callers append an action name directly, so an override must end with '/' just as the default
     * does.
     */
    public static String getLiveApiEndPoint() {
        // The system property "promolab.api" points the calls at another promo server.
        return System.getProperty("promolab.api", "https://api.promo-server.example/api/");
    }

    public void getCommonAppSettings(KPRequestCompletionListener<Boolean> completionListener, Handler callbackHandler) throws IOException {
        // The URL is the endpoint plus "get_common_settings?package_name=", the host package and
        // "&edata=…". The package name is not URL-encoded, which works because package names
        // contain only letters, digits, dots and underscores.
        String api_url = getLiveApiEndPoint() + GET_COMMON_SETTINGS + "?package_name=" + mContext.getApplicationContext().getPackageName() + getEncryptedSettingsExtraParam();
        Request request = new Request.Builder()
                .url(api_url)
                .build();
        OkHttpClient httpclient = client.newBuilder().build();
        Call call = httpclient.newCall(request);
        // This blocks until the reply arrives. A non-2xx status throws IOException to the caller
        // before any handler or listener is notified.
        Response response = call.execute();
        if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
        JSONObject jObject = null;

        // string() reads and consumes the whole body, so content is the only copy of the reply.
        // Parsing tries plain JSON first, then decrypts with the same key and IV as the outgoing
        // parameter.
        String content = response.body().string();
        try {
            jObject = new JSONObject(content);
        } catch (Exception ex) {
            // response is not plain JSON, try the encrypted form
            try {
                content = EConstants.java_aes_decrypt(content,
                        StringXORer.decode(EConstants.STRING_DATA_ENCRYPTION_KEY_P1, new String(Base64.decode(EConstants.STRING_DATA_ENCRYPTION_KEY_P1_1))) + EConstants.STRING_DATA_ENCRYPTION_KEY_MIDDLE + StringXORer.decode(EConstants.STRING_DATA_ENCRYPTION_KEY_P3, new String(Base64.decode(EConstants.STRING_DATA_ENCRYPTION_KEY_P3_1))),
                        StringXORer.decode(EConstants.STRING_DATA_ENCRYPTION_IV_1, new String(Base64.decode(EConstants.STRING_DATA_ENCRYPTION_IV_1_1))));
                // If decryption or this parse also fails, jObject stays null and the check below
                // treats the reply as a failure.
                jObject = new JSONObject(content);
            } catch (Exception ex2) {
            }
        }

        try {
            // optBoolean yields false when "success" is missing or is neither true nor the text
            // "true", which also leads to the failure branch.
            if (jObject != null && jObject.optBoolean("success")) {
                JSONArray messageArray = jObject.optJSONArray("message");
                if (messageArray != null) {
                    // Each element should be an object of flat key/value pairs that are copied
                    // into KPCrossSettings. A non-object element throws inside the try and is
                    // skipped without stopping the loop.
                    for (int i = 0, messageLength = messageArray.length(); i < messageLength; i++) {
                        try {
                            JSONObject item = messageArray.getJSONObject(i);
                            Iterator<String> itr = item.keys();
                            while (itr.hasNext()) {
                                String key = itr.next();
                                Object obj = item.get(key);
                                // org.json parses whole numbers that fit in an int as Integer,
                                // larger ones as Long, and numbers with a fraction or exponent as
                                // Double. For example, {"a":5,"b":5000000000,"c":1.5} calls
                                // setIntValue, setLongValue and setDoubleValue. Nested objects,
                                // arrays and null match no branch and are not stored.
                                if (obj instanceof Integer) {
                                    KPCrossSettings.getInstance(mContext).setIntValue(key, item
                                            .getInt(key));
                                } else if (obj instanceof String) {
                                    KPCrossSettings.getInstance(mContext).setStringValue(key,
                                            item.getString(key));
                                } else if (obj instanceof Boolean) {
                                    KPCrossSettings.getInstance(mContext).setBoolValue(key,
                                            item.getBoolean(key));
                                } else if (obj instanceof Long) {
                                    KPCrossSettings.getInstance(mContext).setLongValue(key,
                                            item.getLong(key));
                                } else if (obj instanceof Double) {
                                    KPCrossSettings.getInstance(mContext).setDoubleValue(key,
                                            item.getDouble(key));
                                }
                            }
                        } catch (Exception ex) {
                        }
                    }
                }

                // This array is handled after "message", so when both arrays carry the same key,
                // the "app_settings" value is written last.
                JSONArray appSettingsArray = jObject.optJSONArray("app_settings");
                if (appSettingsArray != null) {
                    for (int i = 0, appSettingsLength = appSettingsArray.length(); i < appSettingsLength; i++) {
                        try {
                            JSONObject item = appSettingsArray.getJSONObject(i);
                            Iterator<String> itr = item.keys();
                            while (itr.hasNext()) {
                                String key = itr.next();
                                Object obj = item.get(key);
                                if (obj instanceof Integer) {
                                    KPCrossSettings.getInstance(mContext).setIntValue(key, item
                                            .getInt(key));
                                } else if (obj instanceof String) {
                                    KPCrossSettings.getInstance(mContext).setStringValue(key,
                                            item.getString(key));
                                } else if (obj instanceof Boolean) {
                                    KPCrossSettings.getInstance(mContext).setBoolValue(key,
                                            item.getBoolean(key));
                                } else if (obj instanceof Long) {
                                    KPCrossSettings.getInstance(mContext).setLongValue(key,
                                            item.getLong(key));
                                } else if (obj instanceof Double) {
                                    KPCrossSettings.getInstance(mContext).setDoubleValue(key,
                                            item.getDouble(key));
                                }
                            }
                        }catch (Exception ex) {
                        }
                    }
                }

                // Message what 1 tells the handler about success, and it is sent before the
                // listener is told true.
                if (callbackHandler != null) {
                    callbackHandler.sendEmptyMessage(1);
                }

                if (completionListener != null) completionListener.requestComplete(true);
            } else {
                // This is thrown only to reach the failure branch below, which sends message 0 and
                // false; a bad reply never escapes this method as an exception.
                throw new JSONException("No settings in the reply");
            }

        } catch (Exception e) {
            if (callbackHandler != null) {
                callbackHandler.sendEmptyMessage(0);
            }

            if (completionListener != null) completionListener.requestComplete(false);
        }
        // Closing the body releases the connection, and errors while closing are ignored.
        if (response != null) try {
            response.body().close();
        } catch (Exception ex) {
        }
    }

    public void getPublishersAppSettings(KPRequestCompletionListener<Boolean> completionListener, Handler callbackHandler) throws IOException {
        // Follows the same flow as getCommonAppSettings, against the get_app_settings action.
        String api_url = getLiveApiEndPoint() + GET_APP_SETTINGS + "?package_name=" + mContext.getApplicationContext().getPackageName() + getEncryptedSettingsExtraParam();
        Request request = new Request.Builder()
                .url(api_url)
                .build();
        OkHttpClient httpclient = client.newBuilder().build();
        Call call = httpclient.newCall(request);
        Response response = call.execute();
        if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
        JSONObject jObject = null;

        String content = response.body().string();
        try {
            jObject = new JSONObject(content);
        } catch (Exception ex) {
            // response is not plain JSON, try the encrypted form
            try {
                content = EConstants.java_aes_decrypt(content,
                        StringXORer.decode(EConstants.STRING_DATA_ENCRYPTION_KEY_P1, new String(Base64.decode(EConstants.STRING_DATA_ENCRYPTION_KEY_P1_1))) + EConstants.STRING_DATA_ENCRYPTION_KEY_MIDDLE + StringXORer.decode(EConstants.STRING_DATA_ENCRYPTION_KEY_P3, new String(Base64.decode(EConstants.STRING_DATA_ENCRYPTION_KEY_P3_1))),
                        StringXORer.decode(EConstants.STRING_DATA_ENCRYPTION_IV_1, new String(Base64.decode(EConstants.STRING_DATA_ENCRYPTION_IV_1_1))));
                jObject = new JSONObject(content);
            } catch (Exception ex2) {
            }
        }

        try {
            if (jObject != null && jObject.optBoolean("success")) {
                JSONArray messageArray = jObject.optJSONArray("message");
                if (messageArray != null) {
                    for (int i = 0, messageLength = messageArray.length(); i < messageLength; i++) {
                        try {
                            JSONObject item = messageArray.getJSONObject(i);
                            Iterator<String> itr = item.keys();
                            while (itr.hasNext()) {
                                String key = itr.next();
                                Object obj = item.get(key);
                                if (obj instanceof Integer) {
                                    KPCrossSettings.getInstance(mContext).setIntValue(key, item
                                            .getInt(key));
                                } else if (obj instanceof String) {
                                    KPCrossSettings.getInstance(mContext).setStringValue(key,
                                            item.getString(key));
                                } else if (obj instanceof Boolean) {
                                    KPCrossSettings.getInstance(mContext).setBoolValue(key,
                                            item.getBoolean(key));
                                } else if (obj instanceof Long) {
                                    KPCrossSettings.getInstance(mContext).setLongValue(key,
                                            item.getLong(key));
                                } else if (obj instanceof Double) {
                                    KPCrossSettings.getInstance(mContext).setDoubleValue(key,
                                            item.getDouble(key));
                                }
                            }
                        } catch (Exception ex) {
                        }
                    }
                }

                JSONArray appSettingsArray = jObject.optJSONArray("app_settings");
                if (appSettingsArray != null) {
                    for (int i = 0, appSettingsLength = appSettingsArray.length(); i < appSettingsLength; i++) {
                        try {
                            JSONObject item = appSettingsArray.getJSONObject(i);
                            Iterator<String> itr = item.keys();
                            while (itr.hasNext()) {
                                String key = itr.next();
                                Object obj = item.get(key);
                                if (obj instanceof Integer) {
                                    KPCrossSettings.getInstance(mContext).setIntValue(key, item
                                            .getInt(key));
                                } else if (obj instanceof String) {
                                    KPCrossSettings.getInstance(mContext).setStringValue(key,
                                            item.getString(key));
                                } else if (obj instanceof Boolean) {
                                    KPCrossSettings.getInstance(mContext).setBoolValue(key,
                                            item.getBoolean(key));
                                } else if (obj instanceof Long) {
                                    KPCrossSettings.getInstance(mContext).setLongValue(key,
                                            item.getLong(key));
                                } else if (obj instanceof Double) {
                                    KPCrossSettings.getInstance(mContext).setDoubleValue(key,
                                            item.getDouble(key));
                                }
                            }
                        }catch (Exception ex) {
                        }
                    }
                }

                if (callbackHandler != null) {
                    callbackHandler.sendEmptyMessage(1);
                }

                if (completionListener != null) completionListener.requestComplete(true);

                // Runs only after a successful reply has been stored and the handler and listener
                // have been notified, so the new settings are already written when it is called.
                KPCrossUtils.updateCrossPromoFreq(mContext);
            } else {
                throw new JSONException("No settings in the reply");
            }

        } catch (Exception e) {
            if (callbackHandler != null) {
                callbackHandler.sendEmptyMessage(0);
            }

            if (completionListener != null) completionListener.requestComplete(false);
        }
        if (response != null) try {
            response.body().close();
        } catch (Exception ex) {
        }
    }

    public void onNewInstall() throws IOException, JSONException {
        // FIRST_RUN is set only after the server confirms the install, so a true value skips the
        // request entirely.
        if (KPCrossSettings.getInstance(mContext).getBoolValue(KPCrossConstants.FIRST_RUN)) {
            return;
        }

        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("user_id", "" + KPCrossSettings.getInstance(mContext).getStringValue(KPCrossConstants.USER_UNIQUE_ID))
                .addFormDataPart("package_name", mContext.getApplicationContext().getPackageName())
                .build();

        // The POST also carries package_name and the encrypted device parameter in the query
        // string, in addition to the form body.
        String api_url = getLiveApiEndPoint() + NEW_INSTALL + "?package_name=" + mContext.getApplicationContext().getPackageName() + getEncryptedSettingsExtraParam();
        Request request = new Request.Builder()
                .url(api_url)
                .post(requestBody)
                .build();
        OkHttpClient httpclient = client.newBuilder().build();
        Call call = httpclient.newCall(request);
        // Unlike the settings calls, network, status and JSON errors here all propagate to the
        // caller.
        Response response = call.execute();
        if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
        JSONObject jObject = new JSONObject(response.body().string());
        if (jObject.optBoolean("success")) {
            // Reaching this point requires FIRST_RUN to be false, so the negation stores true and
            // later calls return early. A reply without success leaves the flag false, so the next
            // call reports the install again.
            KPCrossSettings.getInstance(mContext).setBoolValue(KPCrossConstants.FIRST_RUN, !KPCrossSettings
                    .getInstance(mContext).getBoolValue(KPCrossConstants.FIRST_RUN));
        }
    }
}
