/*
 * Runs a guest login for the map's "activity" and "callback" entries. doInBackground only passes
 * the map through, so the login starts in onPostExecute on the main thread. On success the
 * returned JSON is cached before the caller's callback sees it. A missing callback is tolerated on
 * both paths.
 */
package com.brareno.ui.internal;

import android.app.Activity;
import android.os.AsyncTask;

import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.core.PPCallback;
import com.brareno.ui.PP;
import com.brareno.ui.PPImpl;

import java.util.Map;

/**
 * Logs in again behind loginByGamePlayIdGuestCache: runs loginByGamePlayIdGuest with the map's
 * "activity" and "callback" on the main thread, and caches the new login JSON under
 * KEY_SHARED_LOGIN_INFO for the next cached login.
 */
public class LoginAsyncTask extends AsyncTask<Map<String, Object>, Void, Map<String, Object>> {

    @Override
    protected Map<String, Object> doInBackground(Map<String, Object>... params) {
        // No work happens off the main thread; the map is handed on unchanged.
        return params[0];
    }

    @Override
    protected void onPostExecute(Map<String, Object> param) {
        final PPCallback callback = (PPCallback) param.get("callback");
        PP pp = PPImpl.getInstanceIfValid();
        pp.loginByGamePlayIdGuest((Activity) param.get("activity"), new PPCallback() {
            @Override
            public void onSuccess(String json) {
                // Cached first, so by the time the caller's callback runs the stored value is
                // already the new login.
                PPDataCacheManager.putString("KEY_SHARED_LOGIN_INFO", json);
                if (callback != null) {
                    callback.onSuccess(json);
                }
            }

            @Override
            public void onError(String json) {
                if (callback != null) {
                    callback.onError(json);
                }
            }
        });
    }
}
