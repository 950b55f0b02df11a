package com.brareno.ui;

import android.app.Activity;
import android.graphics.Bitmap;

import com.brareno.core.PPCallback;

/**
 * What a game calls after PPImpl.initialize(ctx, handler).
 */
public interface PP {
    boolean purchase(Activity act, String storeInAppId);
    boolean purchase(Activity act, String storeInAppId, boolean isFirstPay);
    boolean purchase(Activity act, String storeInAppId, String userPayload);
    boolean purchase(Activity act, String storeInAppId, boolean isFirstPay, String userPayload, String ci, String ciIssueDate);
    void finishPurchase(String purchaseId);
    void retryUnfinishedPurchase(PPCallback callback);
    void getBannerRoutine(Activity act);
    void sendDownloadLog(String app_version, int status, int file_count, int file_size, String jsonParam);
    boolean openCustomerCenter(Activity act);
    boolean openCustomerCenter(Activity act, String nation_cd);
    boolean openCustomerCenter(Activity act, String force_lang, String type_cd);
    void conflictwithcheck(String provider, String provider_user_srl, PPCallback callback);
    long exportContacts(PPCallback callback);
    void request(String path, String jsonParam, String method, boolean requireAccessToken, String extraInfo, PPCallback callback);
    Bitmap getContactsProfileImage(String profileImageId);
    void checkPublisherPolicy(Activity activity, PPCallback callback);
    void checkPublisherPolicy(Activity activity, PPCallback callback, String nation_cd);
    void setPublisherPolicy(boolean agree);
    void setMainDelegate(PPDelegate delegate);
    void setProperties(String jsonString);
    void sendReferrer();
    String getGcmRegistrationId();
    void registerAlarm(int alarmId, long intervalTime, String jsonMessage);
    void registerAlarm_fcm(int alarmId, long intervalTime, String jsonMessage);
    void cancelAlarm(int alarmId);
    void cancelAlarm_fcm(int alarmId);
    void vibrate(long vTime);
    void getSubscribedToTopicPush(String requestKey);
    void subscribeToTopicPush(String topic);
    void unsubscribeFromTopicPush(String topic);
    void setPushAllow(boolean allow);
    boolean isPushAllow();
    void setLocalPushAllow(boolean allow);
    boolean isLocalPushAllow();
    void openTermsAndPolicy(Activity activity);
    String getTimeZoneOffset();
    void finishPurchase(String transactionId, String payId);
    void getPriceLocalization(Activity activity, String[] list);
    void getPriceLocalization(Activity activity, String[] list, long measure);
    void setAdvertisePolicy(boolean adTermsAgree, boolean adNightAgree);
    void setAdvertisePolicy(boolean adTermsAgree, boolean adNightAgree, boolean judge);
    void setAdvertisePolicy(boolean adTermsAgree, boolean adNightAgree, String nation_cd);
    void setAdvertisePolicyLocal(boolean adTermsAgree, boolean adNightAgree);
    boolean isAdvertiseTerm();
    boolean isAdvertiseNightTerm();
    void loginByGuest_share(String thread_name, Activity activity, PPCallback callback);
    void loginByGuest_share_tq(String thread_name, Activity activity, PPCallback callback);
    void logoutWithGooglePlay(Activity activity, PPCallback callback);
    void checkOldMember(String memberid, String memberpw, PPCallback callback);
    void loginByGlobalGuest(Activity activity, PPCallback callback);
    void loginByGamePlayIdGuest_DMQ(Activity activity, PPCallback callback);
    void loginByGamePlayIdGuest(Activity activity, PPCallback callback);
    String loginByGamePlayIdGuestCache(Activity activity, PPCallback callback);
    void loginByGamePlayId_DMQ(String thread_name, Activity activity, PPCallback callback);
    void loginByGamePlayId(String thread_name, Activity activity, PPCallback callback);
    void loginByProviderSns(Activity act, PPCallback callback, String provider, String access_token, String sns_user_srl, String access_token_secret);
    void logoutByProviderSns();
    void loginPostProcessWithGlobal();
    void setpushgroup(PPCallback callback, String locale, String group);
    void getpushgroup(PPCallback callback);
    void logTrackingEvent(String category, String action);
    String getAdvertisingID();
}
