/*
 * Stores the signed-in user's session data and settings as key/value pairs through the
 * SharedPreferencesHelper singleton, fetched anew with the caller's Context on every call. Each
 * getter and setter pair uses one shared literal key, so renaming the key in one method but not
 * its partner leaves the stored value unreachable. The notification switches are read through the
 * two-argument getBooleanValue with true. The guide flags use keys chosen by the caller. clear()
 * nulls the string fields and leaves every boolean flag as it was.
 */
package com.solsazo.jobchat.constans;

import android.content.Context;

import com.solsazo.jobchat.util.SharedPreferencesHelper;

public class Account {

    /**
     * Returns the boolean stored under "isNotFirstTime", which setIsFirstTime writes unchanged;
     * the result before any write depends on the helper's one-argument getBooleanValue.
     */
    public static boolean isFirstTime(Context con) {
        return SharedPreferencesHelper.getInstance(con).getBooleanValue(
                "isNotFirstTime");
    }

    /**
     * Writes flag under the same "isNotFirstTime" key that isFirstTime reads, so after passing
     * true, isFirstTime returns true.
     */
    public static void setIsFirstTime(Context con, boolean flag) {
        SharedPreferencesHelper.getInstance(con).putValue(
                "isNotFirstTime", flag);
    }

    /**
     * Reads the "loginEmail" string that setLoginEmail writes; clear() passes null to the setter
     * for this key.
     */
    public static String getLoginEmail(Context con) {
        return SharedPreferencesHelper.getInstance(con).getStringValue(
                "loginEmail");
    }

    public static void setLoginEmail(Context con, String email) {
        SharedPreferencesHelper.getInstance(con).putValue(
                "loginEmail", email);
    }

    /**
     * Returns the string setLoginPassWord saved under "loginPassword"; clear() resets it together
     * with the email.
     */
    public static String getLoginPassWord(Context con) {
        return SharedPreferencesHelper.getInstance(con).getStringValue(
                "loginPassword");
    }

    public static void setLoginPassWord(Context con, String loginpd) {
        SharedPreferencesHelper.getInstance(con).putValue(
                "loginPassword", loginpd);
    }

    /**
     * Uses the one-argument getBooleanValue, so unlike the isReceiver getters below no true is
     * passed in; clear() leaves "remember" as it is.
     */
    public static boolean getIsRememberPassWord(Context con) {
        return SharedPreferencesHelper.getInstance(con).getBooleanValue(
                "remember");
    }

    public static void setIsRememberPassWord(Context con, boolean flag) {
        SharedPreferencesHelper.getInstance(con).putValue(
                "remember", flag);
    }

    public static String getUserID(Context con) {
        return SharedPreferencesHelper.getInstance(con).getStringValue(
                "userId");
    }

    public static void setUserID(Context con, String userId) {
        SharedPreferencesHelper.getInstance(con).putValue(
                "userId", userId);
    }

    public static String getUserIcon(Context con) {
        return SharedPreferencesHelper.getInstance(con).getStringValue(
                "userIcon");
    }

    public static void setUserIcon(Context con, String userIconPath) {
        SharedPreferencesHelper.getInstance(con).putValue(
                "userIcon", userIconPath);
    }

    /**
     * The key is "userName", not one matching the method name; setRealName writes that same key.
     */
    public static String getRealName(Context con) {
        return SharedPreferencesHelper.getInstance(con).getStringValue(
                "userName");
    }

    public static void setRealName(Context con, String userName) {
        SharedPreferencesHelper.getInstance(con).putValue(
                "userName", userName);
    }

    public static String getUserPosition(Context con) {
        return SharedPreferencesHelper.getInstance(con).getStringValue(
                "userPosition");
    }

    /**
     * Writes the "userPosition" key that getUserPosition reads and clear() nulls.
     */
    public static void setUserPOsition(Context con, String userPosition) {
        SharedPreferencesHelper.getInstance(con).putValue(
                "userPosition", userPosition);
    }

    public static String getSekey(Context con) {
        return SharedPreferencesHelper.getInstance(con).getStringValue(
                "sekey");
    }

    public static void setSeKey(Context con, String sekey) {
        SharedPreferencesHelper.getInstance(con).putValue("sekey", sekey);
    }

    public static String getLevel(Context con) {
        return SharedPreferencesHelper.getInstance(con).getStringValue(
                "userLevel");
    }

    public static void setLevel(Context con, String level) {
        SharedPreferencesHelper.getInstance(con).putValue(
                "userLevel", level);
    }

    /**
     * Reads "apkVersionURL", the key setApkVersion writes, so this pair round-trips through that
     * key.
     */
    public static String getApkVersion(Context con) {
        return SharedPreferencesHelper.getInstance(con).getStringValue(
                "apkVersionURL");
    }

    public static void setApkVersion(Context con, String version) {
        SharedPreferencesHelper.getInstance(con).putValue(
                "apkVersionURL", version);
    }

    /**
     * Reads "apkVersion", the key setApkVersionURL writes; when editing either method of this pair
     * or the one above, keep it on the key its partner uses.
     */
    public static String getApkVersionURL(Context con) {
        return SharedPreferencesHelper.getInstance(con).getStringValue(
                "apkVersion");
    }

    public static void setApkVersionURL(Context con, String versionURL) {
        SharedPreferencesHelper.getInstance(con).putValue(
                "apkVersion", versionURL);
    }

    /**
     * All six isReceiver getters pass true as the second argument to getBooleanValue; clear()
     * never touches these switches.
     */
    public static boolean getIsReceiverSystemInform(Context con) {
        return SharedPreferencesHelper.getInstance(con).getBooleanValue(
                "isReceiverSystemInform", true);
    }

    public static void setIsReceiverSystemInform(Context con, boolean flag) {
        SharedPreferencesHelper.getInstance(con).putValue(
                "isReceiverSystemInform", flag);
    }

    public static boolean getIsReceiverMatterNotice(Context con) {
        return SharedPreferencesHelper.getInstance(con).getBooleanValue(
                "isReceiverMatterNotice", true);
    }

    public static void setIsReceiverMatterNotice(Context con, boolean flag) {
        SharedPreferencesHelper.getInstance(con).putValue(
                "isReceiverMatterNotice", flag);
    }

    public static boolean getIsReceiverShareUpdateNotice(Context con) {
        return SharedPreferencesHelper.getInstance(con).getBooleanValue(
                "isReceiverShareUpdateNotice", true);
    }

    public static void setIsReceiverShareUpdateNotice(Context con, boolean flag) {
        SharedPreferencesHelper.getInstance(con).putValue(
                "isReceiverShareUpdateNotice", flag);
    }

    public static boolean getIsReceiverShenpiNotice(Context con) {
        return SharedPreferencesHelper.getInstance(con).getBooleanValue(
                "isReceiverShenpiNotice", true);
    }

    public static void setIsReceiverShenpiNotice(Context con, boolean flag) {
        SharedPreferencesHelper.getInstance(con).putValue(
                "isReceiverShenpiNotice", flag);
    }

    public static boolean getIsReceiverTaskShareComment(Context con) {
        return SharedPreferencesHelper.getInstance(con).getBooleanValue(
                "isReceiverTaskShareComment", true);
    }

    public static void setIsReceiverTaskShareComment(Context con, boolean flag) {
        SharedPreferencesHelper.getInstance(con).putValue(
                "isReceiverTaskShareComment", flag);
    }

    public static boolean getIsReceiverUpdtaeApp(Context con) {
        return SharedPreferencesHelper.getInstance(con).getBooleanValue(
                "isReceiverUpdtaeApp", true);
    }

    public static void setIsReceiverUpdtaeApp(Context con, boolean flag) {
        SharedPreferencesHelper.getInstance(con).putValue(
                "isReceiverUpdtaeApp", flag);
    }

    /**
     * 是否已经显示了指定界面的引导页
     *
     * @param con
     * @param act 界面名称
     * @return boolean 非true为未显示
     */
    public static boolean getIsGuidShow(Context con, String act) {
        // The key is act itself, so a screen name equal to another key in this class, such as
        // "remember", would share that stored value.
        return SharedPreferencesHelper.getInstance(con).getBooleanValue(act, false);
    }

    /**
     * 设置指定界面为已经显示引导页
     *
     * @param con
     * @param act
     */
    public static void setGuidShowed(Context con, String act) {
        // Only ever writes true, and nothing in this class writes false back (clear() included),
        // so once set the guide for act stays marked as shown.
        SharedPreferencesHelper.getInstance(con).putValue(act, true);
    }

    /**
     * Nulls all ten string fields through their setters, each one a separate put. The boolean
     * state survives: "remember", "isNotFirstTime", the isReceiver switches and the guide flags.
     */
    public static void clear(Context con) {
        setLoginEmail(con, null);
        setLoginPassWord(con, null);
        setUserIcon(con, null);
        setUserID(con, null);
        setRealName(con, null);
        setLevel(con, null);
        setApkVersion(con, null);
        setSeKey(con, null);
        setApkVersionURL(con, null);
        setUserPOsition(con, null);
    }
}
