/*
 * Persists the signed-in salon user's session in a private SharedPreferences file whose name joins
 * a storage version with the CryptoManager type indicator. Each static accessor opens that file,
 * reads with a default or writes through an editor, and commits synchronously. Secrets such as the
 * password, user token, PIN and authentication method go through saveEncryptedField and
 * readEncryptedField, which tag ciphertext with "CRYPTO:". saveLogIn fills the file after sign-in,
 * logOut drops only the session keys, and clearUserData wipes the account. checkNeedsCleanup and
 * clearOldVersion remove keys left in older file names, and operator preferences are keyed by the
 * effective company, which depends on isDomeUser.
 */
package com.dradavex.simplesalon.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.dradavex.simplesalon.keystore.CryptoManager;
import com.dradavex.simplesalon.model.IAppointmentOption;
import com.dradavex.simplesalon.ui.main.SimpleSalonApplication;

public class SimpleSalonSession {
    /**
     * The two values callers may pass to setAuthenticationMode; whichever is chosen is stored
     * encrypted, like the other secrets.
     */
    public static final String kAuthenticationMethod_Passcode = "passcode";
    public static final String kAuthenticationMethod_Password = "password";

    /**
     * Part of the file name built by getStorage; changing it makes every accessor open a fresh,
     * empty file, and the previous file keeps its data until clearOldVersion is called with the
     * old value.
     */
    public static final String StorageVersion = "v2_";

    // storage keys
    public static final String SharedPrefKey_UserToken = "user_token";
    /**
     * Kept in plain text, unlike the user token; logOut, clearDeviceToken and clearUserData all
     * remove it.
     */
    public static final String SharedPrefKey_DeviceToken = "deviceToken";
    public static final String SharedPrefKey_PIN = "pin";
    public static final String SharedPrefKey_UserLoggedIn = "user_logged_in";
    public static final String SharedPrefKey_PinFails = "pin_fails";
    /**
     * Holds a long written by setNextPinTry; neither logOut nor clearUserData removes it, so it
     * outlives the account data.
     */
    public static final String SharedPrefKey_NextPinTry = "nextPinTry";

    public static final String SharedPrefKey_AuthenticationMethod = "authentication_method";
    public static final String SharedPrefKey_LoginUsername = "login_username";
    public static final String SharedPrefKey_LoginPassword = "login_password";
    /**
     * Code here only ever removes this key, both from the current file and, through
     * clearOldCookie, from the unversioned file.
     */
    public static final String SharedPrefKey_Cookie = "cookie";
    public static final String SharedPrefKey_CheckSession = "check_session";
    public static final String SharedPrefKey_UserRole = "user_role";
    public static final String SharedPrefKey_CompanyName = "company_name";
    public static final String SharedPrefKey_CompanyID = "company_id";
    /**
     * Switches getSoftCompanyID and getSoftCompanyName between the login company and the preferred
     * company.
     */
    public static final String SharedPrefKey_IsDomeUser = "is_dome_user";
    public static final String SharedPrefKey_LoginUserID = "login_user_id";
    public static final String SharedPrefKey_StartupMode = "startup_mode";
    /**
     * Used only as a prefix here: reads and writes go through getPreferredOperatorIDKey, which
     * appends "_" and the effective company ID.
     */
    public static final String SharedPrefKey_PreferredOperatorID = "preferred_operator_id";
    public static final String SharedPrefKey_PreferredOperatorDisplayName = "preferred_operator_display_name";
    public static final String SharedPrefKey_PreferredCompanyID = "preferred_company_id";
    public static final String SharedPrefKey_PreferredCompanyDisplayName = "preferred_company_display_name";

    /**
     * Read back with defaults 8, 17 and 15 until setRecentDayInfo writes all three in one commit.
     */
    public static final String SharedPrefKey_recentStartTimeFloat = "recentStartTimeFloat";
    public static final String SharedPrefKey_recentEndTimeFloat = "recentEndTimeFloat";
    public static final String SharedPrefKey_recentInterval = "recentInterval";

    /**
     * Held in memory for the life of the process only; nothing here saves or clears it, so logOut
     * and clearUserData leave it as it is.
     */
    public static IAppointmentOption pendingNewAppointmentOption;

    /**
     * Yields "simple_salon_session" + "v2_" + the type indicator. Every accessor calls this, so a
     * different crypto type indicator means a different file, and values written under the other
     * type are not seen.
     */
    static public final String getStorage(){
        return "simple_salon_session"+StorageVersion+ CryptoManager.getSharedInstance().getTypeIndicator();
    }

    static public void setCheckSession(Context context, boolean flag){
        // commit writes synchronously on the calling thread.
        SharedPreferences storage = context.getSharedPreferences(getStorage(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = storage.edit();

        editor.putBoolean(SharedPrefKey_CheckSession, flag);

        editor.commit();
    }

    /**
     * Returns false when the flag was never set, and after logOut or clearUserData, since both
     * call setCheckSession(false).
     */
    static public boolean getCheckSession(Context context){
        SharedPreferences storage = context.getSharedPreferences(getStorage(), Context.MODE_PRIVATE);
        return storage.getBoolean(SharedPrefKey_CheckSession, false);
    }

    /**
     * Stored in plain text; logOut keeps it, while removeUserName and clearUserData delete it.
     */
    static public String  getUsername(Context context){
        SharedPreferences storage = context.getSharedPreferences(getStorage(), Context.MODE_PRIVATE);
        return storage.getString(SharedPrefKey_LoginUsername, null);
    }

    /**
     * Returns null when no password is stored, when decryption fails, or when encryption failed at
     * save time and the key was removed.
     */
    static public String getPassword(Context context){
        SharedPreferences storage = context.getSharedPreferences(getStorage(), Context.MODE_PRIVATE);
        return readEncryptedField(storage, SharedPrefKey_LoginPassword);
    }

    /**
     * Kept as text because saveLogIn appends "" to the int company ID, so a companyID of 42 reads
     * back as "42"; null until saveLogIn runs.
     */
    static public String getCompanyID(Context context){
        SharedPreferences storage = context.getSharedPreferences(getStorage(), Context.MODE_PRIVATE);
        return storage.getString(SharedPrefKey_CompanyID, null);
    }

    /**
     * Defaults to an empty string rather than null, unlike getCompanyID.
     */
    static public String getCompanyName(Context context){
        SharedPreferences storage = context.getSharedPreferences(getStorage(), Context.MODE_PRIVATE);
        return storage.getString(SharedPrefKey_CompanyName, "");
    }

    static public String getAuthenticationMode(Context context){
        SharedPreferences storage = context.getSharedPreferences(getStorage(), Context.MODE_PRIVATE);
        return readEncryptedField(storage, SharedPrefKey_AuthenticationMethod);
    }

    static public String getPIN(Context context){
        SharedPreferences storage = context.getSharedPreferences(getStorage(), Context.MODE_PRIVATE);
        return readEncryptedField(storage, SharedPrefKey_PIN);
    }

    /**
     * If encryption throws, saveEncryptedField removes the existing PIN instead of keeping it, so
     * a failed setPIN leaves getPIN returning null.
     */
    static public void setPIN(Context context, String value) {
        SharedPreferences storage = context.getSharedPreferences(getStorage(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = storage.edit();
        saveEncryptedField(editor, SharedPrefKey_PIN, value);
        editor.commit();
    }

    static public String getUserToken(Context context){
        SharedPreferences storage = context.getSharedPreferences(getStorage(), Context.MODE_PRIVATE);
        return readEncryptedField(storage, SharedPrefKey_UserToken);
    }

    static public void setAuthenticationMode(Context context, String value) {
        SharedPreferences storage = context.getSharedPreferences(getStorage(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = storage.edit();
        saveEncryptedField(editor, SharedPrefKey_AuthenticationMethod, value);
        editor.commit();
    }

    static public void setDeviceToken(Context context, String value) {
        SharedPreferences storage = context.getSharedPreferences(getStorage(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = storage.edit();

        editor.putString(SharedPrefKey_DeviceToken, value);

        editor.commit();
    }

    /**
     * Returns null until setDeviceToken runs, and again after logOut, clearDeviceToken or
     * clearUserData.
     */
    static public String getDeviceToken(Context context){
        SharedPreferences storage = context.getSharedPreferences(getStorage(), Context.MODE_PRIVATE);
        return storage.getString(SharedPrefKey_DeviceToken, null);
    }

    static public void clearDeviceToken(Context context) {
        SharedPreferences storage = context.getSharedPreferences(getStorage(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = storage.edit();

        editor.remove(SharedPrefKey_DeviceToken);

        editor.commit();
    }

    /**
     * Returns a boxed Long built from a primitive read, or 0 when nothing has been saved.
     */
    static public Long getNextPinTry(Context context){
        SharedPreferences storage = context.getSharedPreferences(getStorage(), Context.MODE_PRIVATE);
        return storage.getLong(SharedPrefKey_NextPinTry, 0);
    }

    static public void setNextPinTry(Context context, long value) {
        SharedPreferences storage = context.getSharedPreferences(getStorage(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = storage.edit();
        editor.putLong(SharedPrefKey_NextPinTry, value);
        editor.commit();
    }

    /**
     * Returns 0 when unset; like the next-try value, this counter survives logOut and
     * clearUserData.
     */
    static public int getPinFails(Context context){
        SharedPreferences storage = context.getSharedPreferences(getStorage(), Context.MODE_PRIVATE);
        return storage.getInt(SharedPrefKey_PinFails, 0);
    }

    static public void setPinFails(Context context, int value) {
        SharedPreferences storage = context.getSharedPreferences(getStorage(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = storage.edit();
        editor.putInt(SharedPrefKey_PinFails, value);
        editor.commit();
    }

    /**
     * All fields go into one editor and one commit, so the file receives them together. The three
     * secrets are encrypted, and if one fails its key is removed while the rest are still written.
     * The int company ID is saved as text (42 becomes "42"), and the logged-in flag is set to true
     * whatever user.userLoggedIn holds.
     */
    static public void saveLogIn(Context context, SimpleSalonUser user){
        SharedPreferences storage = context.getSharedPreferences(getStorage(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = storage.edit();
        saveEncryptedField(editor, SharedPrefKey_LoginPassword, user.password);
        saveEncryptedField(editor, SharedPrefKey_UserToken, user.loginToken);
        saveEncryptedField(editor, SharedPrefKey_AuthenticationMethod, user.authenticationMethod);
        editor.putInt(SharedPrefKey_LoginUserID, user.userID);
        editor.putString(SharedPrefKey_LoginUsername, user.username);
        editor.putString(SharedPrefKey_UserRole, user.roleID);
        editor.putString(SharedPrefKey_CompanyID, user.companyID+"");
        editor.putString(SharedPrefKey_CompanyName, user.companyDisplayName);
        editor.putBoolean(SharedPrefKey_IsDomeUser, user.isDomeUser);
        editor.putBoolean(SharedPrefKey_UserLoggedIn, true);
        editor.commit();
    }

    static public void setPreferredOperatorID(Context context, String value) {
        SharedPreferences storage = context.getSharedPreferences(getStorage(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = storage.edit();
        // The key depends on the effective company at call time, so an operator saved here is
        // found again only while getSoftCompanyID returns the same company.
        editor.putString(getPreferredOperatorIDKey(context), value);
        editor.commit();
    }

    static public String getPreferredOperatorID(Context context) {
        SharedPreferences storage = context.getSharedPreferences(getStorage(), Context.MODE_PRIVATE);
        return storage.getString(getPreferredOperatorIDKey(context), null);
    }

    static public void setPreferredOperatorName(Context context, String value) {
        SharedPreferences storage = context.getSharedPreferences(getStorage(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = storage.edit();
        editor.putString(getPreferredOperatorNameKey(context), value);
        editor.commit();
    }

    static public String getPreferredOperatorName(Context context) {
        SharedPreferences storage = context.getSharedPreferences(getStorage(), Context.MODE_PRIVATE);
        return storage.getString(getPreferredOperatorNameKey(context), null);
    }

    static public void setPreferredCompanyID(Context context, String value) {
        SharedPreferences storage = context.getSharedPreferences(getStorage(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = storage.edit();
        // Not keyed by company: the file holds a single preferred company.
        editor.putString(SharedPrefKey_PreferredCompanyID, value);
        editor.commit();
    }

    static public String getPreferredCompanyID(Context context) {
        SharedPreferences storage = context.getSharedPreferences(getStorage(), Context.MODE_PRIVATE);
        return storage.getString(SharedPrefKey_PreferredCompanyID, null);
    }

    static public void setPreferredCompanyName(Context context, String value) {
        SharedPreferences storage = context.getSharedPreferences(getStorage(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = storage.edit();
        editor.putString(SharedPrefKey_PreferredCompanyDisplayName, value);
        editor.commit();
    }

    static public String getPreferredCompanyName(Context context) {
        SharedPreferences storage = context.getSharedPreferences(getStorage(), Context.MODE_PRIVATE);
        return storage.getString(SharedPrefKey_PreferredCompanyDisplayName, null);
    }

    /**
     * Returns false when unset, so getSoftCompanyID then falls back to the login company.
     */
    static public boolean isDomeUser(Context context){
        SharedPreferences storage = context.getSharedPreferences(getStorage(), Context.MODE_PRIVATE);
        return storage.getBoolean(SharedPrefKey_IsDomeUser, false);
    }

    static public float getRecentStartTime(Context context) {
        SharedPreferences storage = context.getSharedPreferences(getStorage(), Context.MODE_PRIVATE);
        return storage.getFloat(SharedPrefKey_recentStartTimeFloat, 8);
    }

    static public float getRecentEndTime(Context context) {
        SharedPreferences storage = context.getSharedPreferences(getStorage(), Context.MODE_PRIVATE);
        return storage.getFloat(SharedPrefKey_recentEndTimeFloat, 17);
    }

    static public int getRecentInterval(Context context) {
        SharedPreferences storage = context.getSharedPreferences(getStorage(), Context.MODE_PRIVATE);
        return storage.getInt(SharedPrefKey_recentInterval, 15);
    }

    /**
     * Writes all three values in one commit, so the getters never see a partial update.
     */
    static public void setRecentDayInfo(Context context, float startTime, float endTime, int interval) {
        SharedPreferences storage = context.getSharedPreferences(getStorage(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = storage.edit();
        editor.putFloat(SharedPrefKey_recentStartTimeFloat, startTime);
        editor.putFloat(SharedPrefKey_recentEndTimeFloat, endTime);
        editor.putInt(SharedPrefKey_recentInterval, interval);
        editor.commit();
    }

    static public void setLoggedIn(Context context, boolean loggedIn){
        SharedPreferences storage = context.getSharedPreferences(getStorage(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = storage.edit();

        editor.putBoolean(SharedPrefKey_UserLoggedIn, loggedIn);

        editor.commit();
    }


    /**
     * Returns a boxed Boolean; it is false after logOut or clearUserData, since both remove the
     * key.
     */
    static public Boolean isLoggedIn(Context context) {
        SharedPreferences storage = context.getSharedPreferences(getStorage(), Context.MODE_PRIVATE);

        return storage.getBoolean(SharedPrefKey_UserLoggedIn, false);
    }

    static public void setUserName(Context context, String username){
        SharedPreferences storage = context.getSharedPreferences(getStorage(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = storage.edit();

        editor.putString(SharedPrefKey_LoginUsername, username);

        editor.commit();
    }

    /**
     * Drops the single stored username key, after which hasCompleteAuthenticationInfo and
     * hasAuthenticationInfoExceptPassword both return false.
     */
    static public void removeUserName(Context context, String username){
        SharedPreferences storage = context.getSharedPreferences(getStorage(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = storage.edit();

        editor.remove(SharedPrefKey_LoginUsername);

        editor.commit();
    }

    /**
     * Removes the cookie, user token, device token and logged-in flag, but keeps the username,
     * encrypted password and company, so hasCompleteAuthenticationInfo can still return true
     * afterwards.
     */
    static public void logOut(Context context){
        SharedPreferences storage = context.getSharedPreferences(getStorage(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = storage.edit();

        editor.remove(SharedPrefKey_Cookie);
        editor.remove(SharedPrefKey_UserToken);
        editor.remove(SharedPrefKey_UserLoggedIn);
        editor.remove(SharedPrefKey_DeviceToken);
        // setCheckSession opens its own editor and commits before the removals queued above are
        // committed; both edits act on the same file.
        setCheckSession(context, false);
        editor.commit();
    }

    /**
     * Wipes the login, company and preference data and the secrets, but leaves the PIN failure
     * counter, next-try time, recent day info and the cleanup flag in place.
     */
    static public void clearUserData(Context context){
        SharedPreferences storage = context.getSharedPreferences(getStorage(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = storage.edit();

        editor.remove(SharedPrefKey_Cookie);
        editor.remove(SharedPrefKey_UserLoggedIn);
        editor.remove(SharedPrefKey_LoginUsername);
        editor.remove(SharedPrefKey_UserRole);
        editor.remove(SharedPrefKey_CompanyID);
        editor.remove(SharedPrefKey_CompanyName);
        editor.remove(SharedPrefKey_IsDomeUser);
        editor.remove(SharedPrefKey_LoginPassword);
        editor.remove(SharedPrefKey_PreferredCompanyDisplayName);
        editor.remove(SharedPrefKey_PreferredCompanyID);
        editor.remove(SharedPrefKey_PreferredOperatorDisplayName);
        editor.remove(SharedPrefKey_PreferredOperatorID);
        // The preferred operator is also kept per company, under the key plus "_" and the company.
        for (String key : storage.getAll().keySet()) {
            if (key.startsWith(SharedPrefKey_PreferredOperatorID + "_") || key.startsWith(SharedPrefKey_PreferredOperatorDisplayName + "_"))
                editor.remove(key);
        }
        editor.remove(SharedPrefKey_StartupMode);
        editor.remove(SharedPrefKey_UserToken);
        editor.remove(SharedPrefKey_LoginUserID);
        editor.remove(SharedPrefKey_AuthenticationMethod);
        editor.remove(SharedPrefKey_PIN);
        editor.remove(SharedPrefKey_DeviceToken);
        setCheckSession(context, false);
        editor.commit();
    }

    /**
     * Returns true only when the company ID, password and username are all present and the last
     * two are non-empty. For example, company "42", username "desk" and password "" returns false.
     * The password comes through readEncryptedField, so a failed decryption also gives false.
     */
    static public boolean hasCompleteAuthenticationInfo(Context context){
        String password = SimpleSalonSession.getPassword(context);
        String username = SimpleSalonSession.getUsername(context);
        if (SimpleSalonSession.getCompanyID(context) != null && password != null && username != null) {
            if (password.length() > 0 && username.length() > 0)
                return true;
            else
                return false;
        }
        return false;
    }

    /**
     * Applies the same check without the password: a non-null company ID and a non-empty username.
     * A stored company with an empty username returns false.
     */
    static public boolean hasAuthenticationInfoExceptPassword(Context context){
        String username = SimpleSalonSession.getUsername(context);
        if (SimpleSalonSession.getCompanyID(context) != null && username != null) {

        } else {
            return false;
        }
        if (username.length() > 0)
            return true;
        else
            return false;
    }

    /**
     * Prefers the SIM's two-letter ISO code, then the network's code except on CDMA phones, and
     * upper-cases either one, so "it" becomes "IT". Any other length, a null, or an exception from
     * the telephony service leads to "US".
     */
    static public String getUserCountry(Context context) {
        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                return simCountry.toUpperCase();
            }
            else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // network country is not used on CDMA phones
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    return networkCountry.toUpperCase();
                }
            }
        }
        catch (Exception e) { }

        return "US";
    }

    /**
     * Returns the effective company: for a dome user the preferred company, which stays null until
     * setPreferredCompanyID runs; otherwise the login company.
     */
    public static String getSoftCompanyID(Context context) {
        if (isDomeUser(context)) {
            return getPreferredCompanyID(context);
        } else {
            return getCompanyID(context);
        }
    }

    public static String getSoftCompanyName(Context context) {
        if (isDomeUser(context)) {
            return getPreferredCompanyName(context);
        } else {
            return getCompanyName(context);
        }
    }

    // operator preferences are kept per company
    public static String getPreferredOperatorIDKey(Context context) {
        // String concatenation turns a null company into "null", so without a company the key is
        // "preferred_operator_id_null"; with company "42" it is "preferred_operator_id_42".
        String companyID = getSoftCompanyID(context);
        return SharedPrefKey_PreferredOperatorID + "_" + companyID;
    }

    public static String getPreferredOperatorNameKey(Context context) {
        String companyID = getSoftCompanyID(context);
        // Same scheme as the ID key, e.g. "preferred_operator_display_name_42"; clearUserData
        // removes these keys by prefix.
        return SharedPrefKey_PreferredOperatorDisplayName + "_" + companyID;
    }

    /**
     * The tag is 7 characters long; every stored secret that starts with it is treated as Base64
     * ciphertext.
     */
    public static String CRYPTO_TAG = "CRYPTO:";
    /**
     * Returns true only when the value is longer than the tag and starts with it. "CRYPTO:abc" is
     * tagged, while "CRYPTO:" alone is not, so readEncryptedField returns that value as plain
     * text.
     */
    public static boolean isFlaggedEncrypted(String value) {
        if (value.length() > CRYPTO_TAG.length()) {
            if (CRYPTO_TAG.equals(value.substring(0, CRYPTO_TAG.length()))) {
                return true;
            }
        }

        return false;
    }

    public static String flagEncrypted(String value) {
        return CRYPTO_TAG + value;
    }

    /**
     * Strips the first 7 characters when the value is longer than the tag, so "CRYPTO:abc" becomes
     * "abc"; a value of 7 characters or fewer comes back unchanged.
     */
    public static String removeEncryptedFlag(String value) {
        if (value.length() > CRYPTO_TAG.length()) {
            return value.substring(CRYPTO_TAG.length());
        } else {
            return value;
        }
    }

    /**
     * Encrypts the value and stores it as "CRYPTO:" plus the Base64 text. If encryption throws,
     * nothing is stored and any earlier value is removed, so a secret never lands in plain text.
     */
    public static void saveEncryptedField(SharedPreferences.Editor editor, String fieldName, String value){
        String encValue;
        try {
            encValue = CryptoManager.getSharedInstance().encryptTextToBase64(value);
        } catch (Exception e) {
            e.printStackTrace();
            encValue = null;
        }

        // A null result from encryption is handled like a thrown exception and also removes the
        // key.
        if (encValue != null)
            editor.putString(fieldName, flagEncrypted(encValue));
        else
            editor.remove(fieldName);
    }

    /**
     * Returns null when the key is missing, when CryptoManager has no shared instance, or when
     * decryption throws. Untagged values come back as stored.
     */
    public static String readEncryptedField(SharedPreferences storage, String fieldName){
        String encValue = storage.getString(fieldName, null);

        if (encValue == null) {
            return null;
        }

        // Untagged values are passed through, so values saved in plain text still read back.
        if (isFlaggedEncrypted(encValue)) {
            // Without a shared instance nothing can decrypt, and the caller gets the same null as
            // for a missing key.
            if (CryptoManager.getSharedInstance() != null) {
                try {
                    String encValueFlagsRemoved = removeEncryptedFlag(encValue);

                    String plainValue = CryptoManager.getSharedInstance().decryptBase64(encValueFlagsRemoved);

                    return plainValue;
                }catch (Exception e){
                    return null;
                }
            } else {
                return null;
            }
        } else {
            // value was stored unencrypted
            return encValue;
        }
    }

    /**
     * Works on the application-wide cookie store, not on the stored cookie key; below API 21
     * (LOLLIPOP) it does nothing.
     */
    public static void clearCookies() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SimpleSalonApplication.cookieManager.getCookieStore().removeAll();
        }

    }

    /**
     * A null or empty value targets the unversioned file "simple_salon_session". Otherwise the
     * name is built like getStorage's with the given version, so "v1_" gives
     * "simple_salon_sessionv1_" plus the type indicator. Only fixed key names are removed, not the
     * company-suffixed operator keys.
     */
    static public void clearOldVersion(Context context, String value){
        String storage_name;
        if (value == null || value.length() == 0) {
            storage_name = "simple_salon_session";
        } else {
            storage_name = "simple_salon_session"+value+ CryptoManager.getSharedInstance().getTypeIndicator();
        }
        SharedPreferences storage = context.getSharedPreferences(storage_name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = storage.edit();

        editor.remove(SharedPrefKey_Cookie);
        editor.remove(SharedPrefKey_UserLoggedIn);
        editor.remove(SharedPrefKey_LoginUsername);
        editor.remove(SharedPrefKey_UserRole);
        editor.remove(SharedPrefKey_CompanyID);
        editor.remove(SharedPrefKey_CompanyName);
        editor.remove(SharedPrefKey_IsDomeUser);
        editor.remove(SharedPrefKey_LoginPassword);
        editor.remove(SharedPrefKey_PreferredCompanyDisplayName);
        editor.remove(SharedPrefKey_PreferredCompanyID);
        editor.remove(SharedPrefKey_PreferredOperatorDisplayName);
        editor.remove(SharedPrefKey_PreferredOperatorID);
        editor.remove(SharedPrefKey_StartupMode);
        editor.remove(SharedPrefKey_UserToken);
        editor.remove(SharedPrefKey_LoginUserID);
        editor.remove(SharedPrefKey_AuthenticationMethod);
        editor.remove(SharedPrefKey_PIN);
        editor.remove(SharedPrefKey_DeviceToken);

        editor.commit();
    }

    /**
     * Runs on every checkNeedsCleanup call, not just the first one.
     */
    public static void clearOldCookie(Context context) {
        SharedPreferences storage = context.getSharedPreferences("simple_salon_session", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = storage.edit();
        editor.remove(SharedPrefKey_Cookie);
        editor.commit();
    }

    /**
     * The "didClearOldData" flag lives in the current versioned file, so the unversioned file is
     * wiped once per current file, and a new StorageVersion or type indicator triggers the wipe
     * again. The flag is written only after clearOldVersion has committed.
     */
    public static void checkNeedsCleanup(Context context) {
        clearOldCookie(context);
        SharedPreferences storage = context.getSharedPreferences(getStorage(), Context.MODE_PRIVATE);
        boolean needsCleanup = !storage.getBoolean("didClearOldData", false);
        if (needsCleanup) {
            clearOldVersion(context, null);
            SharedPreferences.Editor editor = storage.edit();
            editor.putBoolean("didClearOldData", true);
            editor.commit();
        }
    }
}
