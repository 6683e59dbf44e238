/*
 * Keeps the app's license key in shared preferences, with a CacheStore copy as a fallback, and
 * turns it into LicenseData: database server and name, service URLs, an encryption key and locale
 * settings. LicenseData is filled in one of two ways: by posting the key to a license server and
 * reading its XML reply, or by decrypting a signup token into JSON. A valid result is saved to
 * preferences as XML together with the time it was saved. Readers can take that cached copy only
 * while it is at most seven days old. The server path falls back to it when validation fails for
 * any reason other than a rejected key. The getters expose settings only while the status is one
 * of three valid values.
 */
package com.dalnolia.app.common;

import android.content.SharedPreferences;
import android.util.Base64;

import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.util.XmlHelper;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * All members are static, so the key and the saved license data live only in the shared stores and
 * never in an instance.
 */
public class LicenseManager {
    /**
     * The same text is the preference key and the CacheStore key, so both stores hold the license
     * key under one name.
     */
    private static final String LicenseKey = "LicenseKey";
    /**
     * Preference key for the moment a valid LicenseData was last saved; DateOp.toXmlString writes
     * it and DateOp.getDateValue reads it back to judge cache age.
     */
    private static final String LICENSE_DATA_DATE = "LicenseDataDate";
    /**
     * 60*60*24*7*1000 = 604,800,000 ms, which is seven days; the product is computed in int
     * arithmetic, where it fits below 2,147,483,647.
     */
    private static final long CACHE_TIME_SPAN = 60*60*24*7*1000; //in milisec

    public static String getLicenseKey() {
        String licenseKey = "";
        try {
            // The preference holds Base64 text, and malformed Base64 throws, which is caught and
            // treated as no key. An absent preference decodes from "" to an empty key, which sends
            // the lookup to CacheStore below.
            licenseKey = new String(Base64.decode(AppPreferences.sharedPreferences().getString(LicenseKey, ""), Base64.DEFAULT));
        } catch (Exception ex) {
            ex.printStackTrace();
            licenseKey = "";
        }

        // License key is not in the shared preferences. Fall back to the cached value
        if (StringUtils.isBlank(licenseKey)) {
            // A null from CacheStore means neither store holds a key, so the result becomes "".
            licenseKey = (String)CacheStore.get(LicenseKey);
            if (licenseKey == null) {
                licenseKey = "";
            }
        }
        
        // Trimming drops surrounding whitespace, so getHasLicenseKey counts only the key's own
        // characters.
        return licenseKey.trim();
    }
    
    public static void clearLicenseKey() {
        // Delete the key from the shared preferences
        SharedPreferences.Editor edt = AppPreferences.sharedPreferences().edit();
        edt.remove(LicenseKey);
        // commit writes synchronously, so the preference is gone before the CacheStore copy is
        // removed.
        edt.commit();

        // Delete the key from the local cache
        CacheStore.remove(LicenseKey);
    }
    
    public static Boolean getHasLicenseKey() {
        // A key counts as present only when its trimmed length is exactly 16; a 15- or
        // 17-character key gives false, as does no key (length 0).
        return (getLicenseKey().length() == 16);
    }
    
    public static void setLicenseKey(String value) {
        SharedPreferences.Editor edt = AppPreferences.sharedPreferences().edit();
        // getBytes uses the platform default charset, the same one new String uses in
        // getLicenseKey, so the key round-trips; value must not be null.
        edt.putString(LicenseKey, Base64.encodeToString(value.getBytes(), Base64.DEFAULT));
        edt.commit();

        // getLicenseKey reads this plain copy only when the preference is blank.
        CacheStore.set(LicenseKey, value);
    }
    
    public static LicenseData getLicenseData() {
        // Contacts the license server on every call; LicenseData.getLicenseData decides when the
        // saved copy is used instead.
        return LicenseData.getLicenseData(getLicenseKey());
    }
    
    public static LicenseData getCachedLicenseData() {
        // Reads only saved preferences and can return null when no copy within seven days exists.
        return LicenseData.getCachedLicenseData(getLicenseKey());
    }
    
    /**
     * The result comes from the cache, not straight from the token. If the token yields a
     * non-valid status nothing is saved, so the caller gets any older cache still within seven
     * days, or null.
     */
    public static LicenseData loadLicenseData(String signupToken) {
        // load in a new LicenseData using the new signupToken object
        LicenseData.loadLicenseData(signupToken);

        // load in the new cached LicenseData from local shared pref
        return getCachedLicenseData();
    }
    
    /**
     * The only constructor is private, so instances come from the static loaders, which fill
     * fields from the server reply, a token or saved XML.
     */
    public static class LicenseData {
        /**
         * Each constant's name() is the XML element name in server replies and the JSON key in
         * tokens, so renaming a constant changes which key is read.
         */
        private enum LicenseResponseElements {
            LicenseStatus,
            DatabaseServerName,
            CustomerDatabasename,
            MobileApplicationUrl,
            WebSocketURL,
            EncryptionKey,
            CustomerLanguage,
            RestURL,
            SimonSync, 
            BackOfficeURL,
            CultureInfo,
            EmailAddress,
            TimeZone
        }

        /**
         * Names are compared with status text from outside; getIsValid accepts three of them, so
         * NoAvailableCredits still exposes every setting.
         */
        private enum LicenseStatus {
            InvalidValidationKey,
            UnfinishedValidationProcess,
            TrialLicense,
            NoAvailableCredits,
            ActiveLicense
        }
        
        /**
         * Raw status text; it stays "" until a load sets it, and "" counts as not valid.
         */
        private String mStatus = "";
        private String mDbServer = "";
        private String mDbName = "";
        private String mWcfUrl = "";
        private String mWsUrl = "";
        private String mEncKey = "";
        /**
         * Set only by validateLicenseKey, and getErrMessage returns it only while the status is
         * not valid.
         */
        private String mErrMsg = "";
        private String mRestUrl = "";
        private String mSimonSync = "";
        private String mBackOfficeURL = "";
        private String mEmailAddress = "";
        /**
         * Starts as DUTCH, but getCustomerLanguage reports ENGLISH whenever the status is not
         * valid.
         */
        private CustomerLanguage mCustLang = CustomerLanguage.DUTCH;
        private String mCultureInfo = "";
        private String mTimeZone = "";
        
        private LicenseData() { }


        // takes in a signup token and stores the resulting license data
        private static void loadLicenseData(String signupToken) {

            // return if no signupToken is found
            if(StringUtils.isEmpty(signupToken)) {
                // A null or empty token leaves preferences untouched, so nothing is saved or
                // cleared.
                return;
            }

            // load in a new LicenseData
            LicenseData licenseData = new LicenseData();
            // validateLicenseInfo catches its own exceptions, so a bad token only leaves the
            // status non-valid.
            licenseData.validateLicenseInfo(signupToken);

            // save license data to local shared pref
            if (licenseData.getIsValid()) {
                // Only a valid result is stored, so an invalid token never overwrites an earlier
                // good cache; storing one restarts the seven-day window.
                SharedPreferences.Editor edt = AppPreferences.sharedPreferences().edit();
                edt.putString(LICENSE_DATA_DATE, DateOp.toXmlString(new Date()));
                edt.putString("LicenseData", licenseData.toXmlString());
                edt.commit();
            }
        }

        private static LicenseData getLicenseData(String licenseKey) {
            LicenseData licData = new LicenseData();

            // A blank key skips the server and returns an empty instance whose status is "" and
            // which is not valid.
            if (licenseKey.trim().length() > 0)  {

                // make license data request to the license server
                licData.validateLicenseKey(licenseKey);

                // save license data to local shared pref
                if (licData.getIsValid()) {
                    // toXmlString runs here while the instance is valid, so its getters write real
                    // values instead of blanks.
                    SharedPreferences.Editor edt = AppPreferences.sharedPreferences().edit();
                    edt.putString(LICENSE_DATA_DATE, DateOp.toXmlString(new Date()));
                    edt.putString("LicenseData", licData.toXmlString());
                    edt.commit();
                }
                // use cached version of license data when not valid
                else if (!licData.mStatus.equalsIgnoreCase(LicenseStatus.InvalidValidationKey.name())) {
                    // Runs for every non-valid status except InvalidValidationKey, including ""
                    // after a network error or an empty XML reply. Example: saved three days ago
                    // and the server is unreachable; the age is 259,200,000 ms, at most
                    // 604,800,000, so the saved XML is loaded.
                    try {
                        Date lastCacheDate = DateOp.getDateValue(AppPreferences.sharedPreferences().getString(LICENSE_DATA_DATE, ""));
                        long milisecSinceLastCache = new Date().getTime() - lastCacheDate.getTime();
                        // The age must be strictly positive here, so a saved time equal to or
                        // later than now is ignored.
                        if (0 < milisecSinceLastCache && milisecSinceLastCache <= CACHE_TIME_SPAN) {
                            // fromXmlString does not touch mErrMsg. After a successful fallback
                            // the status is valid, so getErrMessage returns "" even though mErrMsg
                            // still holds the network message.
                            licData.fromXmlString(AppPreferences.sharedPreferences().getString("LicenseData", ""));
                        }
                    } catch(Exception cacheEx) { 
                    }
                }
            }
            
            return licData;
        }
        
        /**
         * Returns null when the saved date cannot be read or the age falls outside zero to seven
         * days; a zero age is accepted here.
         */
        private static LicenseData getCachedLicenseData(String licenseKey) {
            LicenseData licData = null;

            try {
                Date lastCacheDate = DateOp.getDateValue(AppPreferences.sharedPreferences().getString(LICENSE_DATA_DATE, ""));
                long milisecSinceLastCache = new Date().getTime() - lastCacheDate.getTime();
                if (0 <= milisecSinceLastCache && milisecSinceLastCache <= CACHE_TIME_SPAN) {
                    // Once the age is in range an instance is returned even if the XML fails to
                    // parse; it is then blank, with status "", and not valid.
                    licData = new LicenseData();
                    try {
                        licData.fromXmlString(AppPreferences.sharedPreferences().getString("LicenseData", ""));
                    } catch(Exception cacheEx) { 
                    }
                }
            } catch(Exception cacheEx) {
            }
            
            return licData;
        }

        public boolean getIsValid() {
            // Matching ignores case, so "activelicense" counts as valid; any other text, including
            // "", does not.
            return mStatus.equalsIgnoreCase(LicenseStatus.ActiveLicense.name()) 
                    || mStatus.equalsIgnoreCase(LicenseStatus.NoAvailableCredits.name()) 
                    || mStatus.equalsIgnoreCase(LicenseStatus.TrialLicense.name());
        }
        
        public boolean getIsTrial() {
            return mStatus != null && mStatus.equalsIgnoreCase(LicenseStatus.TrialLicense.name());
        }

        public long getAgeInSeconds() {
            long ageInSeconds = 0;
            try {
                Date lastCacheDate = DateOp.getDateValue(AppPreferences.sharedPreferences().getString(LICENSE_DATA_DATE, ""));
                long milisecSinceLastCache = new Date().getTime() - lastCacheDate.getTime();
                // Uses the last save time in preferences, not when this instance was built,
                // truncated to whole seconds: 90,500 ms gives 90. A future save time gives a
                // negative age, and an unreadable date gives 0.
                ageInSeconds = TimeUnit.SECONDS.convert(milisecSinceLastCache, TimeUnit.MILLISECONDS);
            }
            catch(Exception cacheEx) {
            }

            return ageInSeconds;
        }

        /**
         * Each settings getter returns its field only while the status is valid; otherwise it
         * returns "", while language and culture use the fixed defaults shown in their getters.
         */
        public String getDbServer() {
            String dbServer = "";
            if (getIsValid()) {
                dbServer = mDbServer;
            }
            return dbServer;
        }

        public String getDbName() {
            String dbName = "";
            if (getIsValid()) {
                dbName = mDbName;
            }
            return dbName;
        }
        
        public String getWcfUrl() {
            String wcfUrl = "";
            if (getIsValid()) {
                wcfUrl = mWcfUrl;
            }
            return wcfUrl;
        }
        
        public String getWsUrl() {
            String wcfUrl = "";
            if (getIsValid()) {
                wcfUrl = mWsUrl;
            }
            return wcfUrl;
        }
        
        public String getRestUrl() {
            String restUrl = "";
            if (getIsValid()) {
                restUrl = mRestUrl;
            }
            return restUrl;
        }
        
        public String getEncKey() {
            String encKey = "";
            if (getIsValid()) {
                encKey = mEncKey;
            }
            return encKey;
        }

        public String getSimonSync() {
            String simonSync = "";
            if (getIsValid()) {
                simonSync = mSimonSync;
            }
            return simonSync;
        }

        public String getBackOfficeURL() {
            String backOfficeURL = "";
            if (getIsValid()) {
                backOfficeURL = mBackOfficeURL;
            }
            return backOfficeURL;
        }

        public String getErrMessage() {
            String errMsg = "";
            // Inverted on purpose: a message is only returned while the status is not valid.
            if (!getIsValid()) {
                errMsg = mErrMsg;
            }
            return errMsg;
        }

        public CustomerLanguage getCustomerLanguage() {
            CustomerLanguage customerLanguage = CustomerLanguage.ENGLISH;
            if (getIsValid()) {
                customerLanguage = mCustLang;
            }
            return customerLanguage;
        }

        public String getCultureInfo() {
            // A non-valid instance reports "nl-NL" here even though the field starts as "".
            String cultureInfo = "nl-NL";
            if (getIsValid()) {
                cultureInfo = mCultureInfo;
            }
            return cultureInfo;
        }

        public String getEmailAddress() {
            String emailAddress = "";
            if (getIsValid()) {
                emailAddress = mEmailAddress;
            }
            return emailAddress;
        }

        public String getTimeZone() {
            String timeZone = "";
            if (getIsValid()) {
                timeZone = mTimeZone;
            }
            return timeZone;
        }

        private String toXmlString() {
            String format = "<LicenseData><Status>%s</Status><DbServer>%s</DbServer>" +
                    "<DbName>%s</DbName><WcfUrl>%s</WcfUrl><WsUrl>%s</WsUrl><EncKey>%s</EncKey><RestUrl>%s</RestUrl><CustLang>%s</CustLang>" +
                    "<SimonSync>%s</SimonSync><BackOfficeURL>%s</BackOfficeURL><EmailAddress>%s</EmailAddress>" +
                    "<CultureInfo>%s</CultureInfo><TimeZone>%s</TimeZone></LicenseData>";
            // Values go into the XML as given. Because the fields are read through the getters, a
            // non-valid instance writes blanks for everything except the raw status. The language
            // is written as its display text, for example "Dutch".
            return String.format(format, mStatus, getDbServer(), getDbName(), getWcfUrl(), getWsUrl(), getEncKey(), getRestUrl(), getCustomerLanguage().toString(), getSimonSync(), getBackOfficeURL(), getEmailAddress(), getCultureInfo(), getTimeZone());
        }
        
        /**
         * Parses into a temporary instance first, so bad XML, a missing element or an unknown
         * language leaves this instance unchanged.
         */
        private void fromXmlString(String xml) {
            LicenseData lic = null;
            try {
                Document xdoc = XmlHelper.parseXml(xml);
                Element rootEle = xdoc.getDocumentElement();
                lic = new LicenseData();
                lic.mStatus = XmlHelper.getElementData(XmlHelper.getElement("Status", rootEle));
                lic.mDbServer = XmlHelper.getElementData(XmlHelper.getElement("DbServer", rootEle));
                lic.mDbName = XmlHelper.getElementData(XmlHelper.getElement("DbName", rootEle));
                lic.mWcfUrl = XmlHelper.getElementData(XmlHelper.getElement("WcfUrl", rootEle));
                lic.mWsUrl = XmlHelper.getElementData(XmlHelper.getElement("WsUrl", rootEle));
                lic.mEncKey = XmlHelper.getElementData(XmlHelper.getElement("EncKey", rootEle));
                lic.mRestUrl = XmlHelper.getElementData(XmlHelper.getElement("RestUrl", rootEle));
                String tempStr = XmlHelper.getElementData(XmlHelper.getElement("CustLang", rootEle));
                // The display text "Dutch" is upper-cased to "DUTCH" for valueOf, matching what
                // toXmlString writes; any other text throws and the whole load is dropped.
                lic.mCustLang = CustomerLanguage.valueOf(tempStr.toUpperCase(Locale.getDefault()));

                lic.mSimonSync = XmlHelper.getElementData(XmlHelper.getElement("SimonSync", rootEle));
                lic.mBackOfficeURL = XmlHelper.getElementData(XmlHelper.getElement("BackOfficeURL", rootEle));
                lic.mEmailAddress = XmlHelper.getElementData(XmlHelper.getElement("EmailAddress", rootEle));
                lic.mCultureInfo = XmlHelper.getElementData(XmlHelper.getElement("CultureInfo", rootEle));
                lic.mTimeZone = XmlHelper.getElementData(XmlHelper.getElement("TimeZone", rootEle));
            }
            catch(Exception ex) {
                lic = null;
            }
            
            if (lic != null) {
                // The copy goes through lic's getters, so a saved non-valid status copies only
                // mStatus, and the other fields get blanks, ENGLISH and "nl-NL".
                this.mStatus = lic.mStatus;
                this.mDbServer = lic.getDbServer();
                this.mDbName = lic.getDbName();
                this.mWcfUrl = lic.getWcfUrl();
                this.mWsUrl = lic.getWsUrl();
                this.mEncKey = lic.getEncKey();
                this.mRestUrl = lic.getRestUrl();
                this.mCustLang = lic.getCustomerLanguage();
                this.mSimonSync = lic.getSimonSync();
                this.mBackOfficeURL = lic.getBackOfficeURL();
                this.mCultureInfo = lic.getCultureInfo();
                this.mEmailAddress = lic.getEmailAddress();
                this.mTimeZone = lic.getTimeZone();
            }
        }

        
        
        /**
         * Only the database server and name are encrypted by SmartCrypto, and the Base64 result is
         * wrapped in a License element. A non-valid instance encrypts two empty elements.
         */
        public String toLicenseTag() {
            String licTag = String.format("<DbServer>%s</DbServer><DbName>%s</DbName>", getDbServer(), getDbName());
            SmartCrypto crypt = new SmartCrypto();
            licTag = crypt.encryptAsBase64(licTag);
            licTag = String.format("<License>%s</License>", licTag);
            return licTag;
        }

        private void validateLicenseKey (String licenseKey) {
            String apiPath = "/SimonLicenseService.asmx/SimonCheckLicense";
            // Strips any trailing '/', ' ' or '\' from the configured base so apiPath's leading
            // slash is not doubled; "base/" becomes "base" plus apiPath.
            String licSvrUri = StringUtils.stripEnd(ConfigFileUtils.getLicenseServerUri(), "/ \\") + apiPath;
            try {
                RestClient client = new RestClient(licSvrUri, RestClient.MethodType.HTTP_POST);
                client.AddParam("ValidationKey", licenseKey);
                RestClient.ResponseData respData = client.Execute();
                if (respData.getResponseOk()) {
                    Document doc = respData.getXmlResponse();
                    // An OK reply without a parsed document sets nothing, so the status stays ""
                    // and getLicenseData treats it like a network failure.
                    if (doc != null) {
                        Element rootEle = doc.getDocumentElement();
                        mStatus = XmlHelper.getElementData(XmlHelper.getElement(LicenseResponseElements.LicenseStatus.name(), rootEle));

                        // This check is case-sensitive, unlike getIsValid. The two rejected
                        // statuses get a message and no settings; any other status, even one
                        // getIsValid rejects, reads every setting.
                        if (mStatus.equals(LicenseStatus.InvalidValidationKey.name()) || mStatus.equals(LicenseStatus.UnfinishedValidationProcess.name())) {
                            if (mStatus.equals(LicenseStatus.UnfinishedValidationProcess.name())) {
                                mErrMsg = "The Office Id request on ExampleCrm is not finished.";
                            }
                            else {
                                mErrMsg = "Invalid Office Id";
                            }
                        } else {

                            mDbServer = XmlHelper.getElementData(XmlHelper.getElement(LicenseResponseElements.DatabaseServerName.name(), rootEle));
                            mDbName = XmlHelper.getElementData(XmlHelper.getElement(LicenseResponseElements.CustomerDatabasename.name(), rootEle));
                            mWcfUrl = XmlHelper.getElementData(XmlHelper.getElement(LicenseResponseElements.MobileApplicationUrl.name(), rootEle));
                            mWsUrl = XmlHelper.getElementData(XmlHelper.getElement(LicenseResponseElements.WebSocketURL.name(), rootEle));
                            mEncKey = XmlHelper.getElementData(XmlHelper.getElement(LicenseResponseElements.EncryptionKey.name(), rootEle));
                            mRestUrl = XmlHelper.getElementData(XmlHelper.getElement(LicenseResponseElements.RestURL.name(), rootEle));
                            mSimonSync = XmlHelper.getElementData(XmlHelper.getElement(LicenseResponseElements.SimonSync.name(), rootEle));
                            mBackOfficeURL = XmlHelper.getElementData(XmlHelper.getElement(LicenseResponseElements.BackOfficeURL.name(), rootEle));
                            mEmailAddress = XmlHelper.getElementData(XmlHelper.getElement(LicenseResponseElements.EmailAddress.name(), rootEle));
                            mCultureInfo = XmlHelper.getElementData(XmlHelper.getElement(LicenseResponseElements.CultureInfo.name(), rootEle));
                            mTimeZone = XmlHelper.getElementData(XmlHelper.getElement(LicenseResponseElements.TimeZone.name(), rootEle));
                            String tempStr = XmlHelper.getElementData(XmlHelper.getElement(LicenseResponseElements.CustomerLanguage.name(), rootEle));
                            // Unrecognised language text throws and jumps to the catch. The status
                            // and the settings already read stay set, and mErrMsg gets the generic
                            // text, which getErrMessage hides if the status is valid.
                            mCustLang = CustomerLanguage.valueOf(tempStr.toUpperCase(Locale.getDefault()));
                            mErrMsg = "";
                        }
                    }
                }
                else {
                    // A non-OK reply maps HTTP 503, 408 and 404 to specific messages. The status
                    // stays "", so getLicenseData may fall back to the cache.
                    if (respData.getResponseCode() == HttpURLConnection.HTTP_UNAVAILABLE) {
                        mErrMsg = "In order to VALIDATE your office Id, we need a GOOD internet connection at initial startup! Please try again later!";
                    }
                    else if (respData.getResponseCode() == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
                        mErrMsg = "The request to validate your Office Id timed out. Please try again later.";
                    }
                    else if (respData.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                        mErrMsg = "The Office Id validation service can not be found. Please contact ExampleCrm help desk.";
                    }
                    else {
                        mErrMsg = "The request to the Office Id validation service failed. Please contact ExampleCrm help desk.";
                    }
                }
            }
            catch(Exception ex) {
                LogHelper.LogDebug("LicenseManager.validateLicenseKey error.", ex);
                mErrMsg = "The request to the Office Id validation service failed. Please contact ExampleCrm help desk.";
            }
        }

        private void validateLicenseInfo (String signupToken) {

            try {

                // extract the token data into a JSON string
                SmartCrypto crypt = new SmartCrypto();
                // SmartCrypto decrypts the Base64 token into JSON text; this path never sets
                // mErrMsg.
                String tokenDataJsonString = crypt.decryptFromBase64(signupToken);

                // store into a json object
                JSONObject tokenDataJson = new JSONObject(tokenDataJsonString);

                // check status
                mStatus = tokenDataJson.getString(LicenseResponseElements.LicenseStatus.name());
                // For the two rejected statuses the settings stay empty, and any other status
                // reads every key.
                if (mStatus.equals(LicenseStatus.InvalidValidationKey.name()) || mStatus.equals(LicenseStatus.UnfinishedValidationProcess.name())) {} else {

                    // populate license data with values
                    mDbServer = tokenDataJson.getString(LicenseResponseElements.DatabaseServerName.name());
                    mDbName = tokenDataJson.getString(LicenseResponseElements.CustomerDatabasename.name());
                    mWcfUrl = tokenDataJson.getString(LicenseResponseElements.MobileApplicationUrl.name());
                    mWsUrl = tokenDataJson.getString(LicenseResponseElements.WebSocketURL.name());
                    mEncKey = tokenDataJson.getString(LicenseResponseElements.EncryptionKey.name());
                    mRestUrl = tokenDataJson.getString(LicenseResponseElements.RestURL.name());
                    mSimonSync = tokenDataJson.getString(LicenseResponseElements.SimonSync.name());
                    mBackOfficeURL = tokenDataJson.getString(LicenseResponseElements.BackOfficeURL.name());
                    mEmailAddress = tokenDataJson.getString(LicenseResponseElements.EmailAddress.name());
                    mCultureInfo = tokenDataJson.getString(LicenseResponseElements.CultureInfo.name());
                    mTimeZone = tokenDataJson.getString(LicenseResponseElements.TimeZone.name());
                    String tempStr = tokenDataJson.getString(LicenseResponseElements.CustomerLanguage.name());
                    mCustLang = CustomerLanguage.valueOf(tempStr.toUpperCase(Locale.getDefault()));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * toString gives the display text stored in the saved XML, while valueOf needs the upper-case
     * constant name.
     */
    public enum CustomerLanguage {
        DUTCH("Dutch"),
        ENGLISH("English");

        private final String text;

        CustomerLanguage(String text) { this.text = text; }

        @Override
        public String toString() { return this.text; }
    }
    
}
