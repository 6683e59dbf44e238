/*
 * Sends HTTP GET and POST requests with Apache HttpClient and wraps each reply in a ResponseData
 * holding the status code, body text, error message and lazily parsed XML or JSON. A caller builds
 * a RestClient with a URL and a MethodType, which seeds the Content-Type and Accept headers, adds
 * params and headers, then calls Execute. Execute routes to the GET or POST builder and then to
 * executeRequest, which makes a fresh client for the call and can update a progress dialog on the
 * UI thread. Network failures come back as a ResponseData carrying a message instead of as
 * exceptions. Static helpers log in to get a token kept in shared preferences, and probe whether
 * the service answers.
 */
package com.dalnolia.app.common;

import android.app.ProgressDialog;
import android.util.Base64;

import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.util.XmlHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.net.ssl.SSLException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RestClient {

    /**
     * Inner class, so only RestClient builds it, through its private constructors. A ResponseData
     * exists after every request, and callers tell success from failure with getResponseOk and
     * getErrorMessage.
     */
    public class ResponseData {
        public String getResponse() {
            return mResponse;
        }

        /**
         * Parses the body on the first call and caches the result; if the body is null nothing is
         * parsed and null is returned.
         */
        public Document getXmlResponse() {
            if (null == mXmlDocument && null != mResponse) {
                mXmlDocument = XmlHelper.parseXml(mResponse);
            }
            return mXmlDocument;
        }
        /**
         * A body that is not valid JSON is logged and null is returned; since the field stays
         * null, the next call tries to parse again.
         */
        public JSONObject getJsonResponse() {
            if (null == mJsonObject && null != mResponse) {
                try{
                    mJsonObject = new JSONObject(mResponse);
                }
                catch (Exception ex) {
                    LogHelper.LogError("Exception parsing json response.", ex);
                }
            }
            return mJsonObject;
        }


        public String getErrorMessage() {
            return mErrorMessage;
        }

        private void setErrorMessage(String errorMessage) {
            mErrorMessage = errorMessage;
        }

        public int getResponseCode() {
            return mResponseCode;
        }

        private void setResponseCode(int responseCode) {
            mResponseCode = responseCode;
        }

        /**
         * Only status 200 counts as success, so 201 or 204 return false, as do the error objects
         * built with code 0 or 408.
         */
        public boolean getResponseOk() {
            return mResponseCode == 200;
        }

        /**
         * Used for failures with no HTTP response; the code stays 0 and the body stays null.
         */
        private ResponseData() {
        }
        /**
         * Reads the whole entity into a string line by line, so every line, including the last,
         * ends with a newline. Any exception while reading is caught here and stored as the error
         * message, so this constructor never throws and keeps any status code read before the
         * failure.
         */
        private ResponseData(HttpResponse response) {
            HttpEntity entity = null;
            InputStream is = null;
            BufferedReader reader = null;

            try {
                StatusLine status = response.getStatusLine();
                if (status != null) {
                    // The reason phrase is stored as the error message even on success, so a
                    // non-empty message alone does not mean failure.
                    mResponseCode =  status.getStatusCode();
                    mErrorMessage = status.getReasonPhrase();
                }

                entity = response.getEntity();
                // Without an entity the body stays null, so getXmlResponse and getJsonResponse
                // return null.
                if (entity == null) {
                    mErrorMessage = "Null WCF response.";
                    String details = "\n" + mErrorMessage + "\n";
                    details += "Status code: " + mResponseCode + "\n";
                    if (mErrorMessage != null) {
                        details += "Reason Phrase: " + mErrorMessage + "\n";
                    }
                    LogHelper.LogDebug(details);
                    return;
                }

                is = entity.getContent();
                reader = new BufferedReader(new InputStreamReader(is));

                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                // The header lookup is tried again with the lower-case name when the exact name
                // finds nothing.
                Header[] contentType = response.getHeaders(CONTENT_TYPE);
                if(null == contentType || contentType.length == 0){
                    contentType = response.getHeaders(CONTENT_TYPE.toLowerCase());
                }
                String strContentType = contentType.length > 0 ? contentType[0].getValue() : "";
                // JSON bodies are kept as sent. Every other type, including a missing
                // Content-Type, has XML entities unescaped, so for example &lt;a&gt; becomes <a>.
                if(StringUtils.containsIgnoreCase(strContentType,CONTENT_TYPE_JSON)){
                    //Should receive JSON content
                    mResponse = sb.toString();
                }else{
                    mResponse = StringEscapeUtils.unescapeXml(sb.toString());
                }
            }
            catch (Exception ex) {
                if (!StringUtils.isEmpty(ex.getLocalizedMessage())) {
                    setErrorMessage(ex.getLocalizedMessage());
                } else {
                    setErrorMessage(ex.getMessage());
                }
            }
            finally {
                // Consuming the entity releases the connection; each close is wrapped on its own
                // so a failure in one does not skip the others.
                if (entity != null) {
                    try {entity.consumeContent();} catch (Exception e) {}
                }
                if (reader != null) {
                    try {reader.close();} catch (Exception e) {}
                }
                if (is != null) {
                    try {is.close();} catch (Exception e) {}
                }
            }

        }
        private Document mXmlDocument;
        private JSONObject mJsonObject;
        private String mResponse;
        private int mResponseCode;
        private String mErrorMessage;
    }

    /**
     * Held weakly so a pending request does not keep a dismissed dialog alive; it is only
     * dereferenced on the UI thread.
     */
    private WeakReference<ProgressDialog> mProgDlg = null;

    public void setProgressDialog(ProgressDialog progDlg) {
        mProgDlg = new WeakReference<ProgressDialog>(progDlg);
    }

    //////////////////////////////////////////////////////////////////////////////
    private ArrayList<NameValuePair> mParams;
    /**
     * Both lists keep insertion order and allow duplicate names; headers are added, not replaced,
     * so adding the same name twice sends two header lines.
     */
    private ArrayList<NameValuePair> mHeaders;

    private String mUrl;

    public enum MethodType {
        HTTP_GET,
        HTTP_GET_XML,
        HTTP_GET_JSON,
        HTTP_POST,
        HTTP_POST_XML,
        HTTP_POST_JSON
    }

    private MethodType mMethodType;

    /**
     * Used as the connect timeout, while REQUEST_TIMEOUT below becomes the socket read timeout:
     * the longest wait for data, not a limit on the whole request.
     */
    public static final int CONNECT_TIMEOUT =  (1000 * 15) ; //15 seconds
    public static final int REQUEST_TIMEOUT =  (1000 * 30); //30 seconds

    private static final String CONTENT_TYPE = "Content-Type";
    private static final String CONTENT_TYPE_XML = "application/xml";
    private static final String CONTENT_TYPE_JSON = "application/json";
    private static final String CONTENT_TYPE_POST = "application/x-www-form-urlencoded";

    /**
     * Shared preferences key under which login stores the token and loginAsync checks for one.
     */
    public static final String REST_TOKEN = "restToken";

    /**
     * Seeds headers from the method type. Plain HTTP_GET gets none and HTTP_POST gets the
     * form-encoded Content-Type. The XML and JSON variants get the matching Content-Type, and the
     * POST ones also send Accept. Headers the caller adds later are sent in addition to these.
     */
    public RestClient(String url, MethodType method) {
        mUrl = url;
        mParams = new ArrayList<NameValuePair>();
        mHeaders = new ArrayList<NameValuePair>();
        mMethodType = method;
        switch (mMethodType) {
            case HTTP_GET_JSON:
                AddHeader(CONTENT_TYPE, CONTENT_TYPE_JSON);
                break;
            case HTTP_GET_XML:
                AddHeader(CONTENT_TYPE, CONTENT_TYPE_XML);
                break;
            case HTTP_POST:
                AddHeader(CONTENT_TYPE, CONTENT_TYPE_POST);
                break;
            case HTTP_POST_XML:
                AddHeader("Accept", "application/xml");
                AddHeader(CONTENT_TYPE, CONTENT_TYPE_XML);
                break;
            case HTTP_POST_JSON:
                AddHeader("Accept", "application/json");
                AddHeader(CONTENT_TYPE, CONTENT_TYPE_JSON);
                break;

        }
    }

    /**
     * For GET, params become the query string and for HTTP_POST a form body. For the XML and JSON
     * POST types, only the first param's value is sent, as the raw body.
     */
    public void AddParam(String name, String value) {
        mParams.add(new BasicNameValuePair(name, value));
    }

    public void AddHeader(String name, String value) {
        mHeaders.add(new BasicNameValuePair(name, value));
    }

    /**
     * Returns a ResponseData for every enum value, because executeRequest catches its own
     * failures.
     */
    public ResponseData Execute() {
        ResponseData values = null;

        switch (mMethodType) {
            case HTTP_GET:
            case HTTP_GET_XML:
            case HTTP_GET_JSON:
                values = executeGET();
                break;
            case HTTP_POST:
            case HTTP_POST_XML:
            case HTTP_POST_JSON:
                values = executePOST();
                break;
        }
        return values;
    }

    private ResponseData executePOST() {
        HttpPost request = new HttpPost(mUrl);

        Iterator<NameValuePair> itrArray = mHeaders.iterator();
        while (itrArray.hasNext()) {
            NameValuePair h = itrArray.next();
            request.addHeader(h.getName(), h.getValue());
        }

        if (!mParams.isEmpty()) {
            try {
                // Only the first param's value is used and its name is ignored; any further params
                // are dropped.
                if(mMethodType.equals(MethodType.HTTP_POST_XML) || mMethodType.equals(MethodType.HTTP_POST_JSON)){
                    NameValuePair nvp = mParams.get(0);
                    String value = nvp.getValue();
                    StringEntity ent = new StringEntity(value, HTTP.UTF_8);
                    request.setEntity(ent);
                }
                else if(mMethodType.equals(MethodType.HTTP_POST)){
                    // Example: params a=1 and b=x y give the body a=1&b=x+y, encoded as UTF-8.
                    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(mParams, HTTP.UTF_8);
                    request.setEntity(entity);
                }
            }
            catch (UnsupportedEncodingException ex) {
                // After this error the request goes out without a body.
                LogHelper.LogError("RestClient.ExecutePOST encoding exception", ex);
            }
        }

        return executeRequest(request);
    }

    /**
     * Builds the query string by hand: names are appended as given and only values are
     * URL-encoded.
     */
    private ResponseData executeGET() {
        String combinedParams = "";
        if (!mParams.isEmpty()) {
            try {
                combinedParams += "?";
                Iterator<NameValuePair> itrArray = mParams.iterator();
                while (itrArray.hasNext()) {
                    NameValuePair param = itrArray.next();
                    String p = param.getName() + "=" + URLEncoder.encode(param.getValue(), HTTP.UTF_8);
                    // The length check tells the first pair, which follows the lone question mark,
                    // from later ones. For example, a=1 and b=x y append ?a=1&b=x+y to the URL.
                    if (combinedParams.length() > 1) {
                        combinedParams = combinedParams + "&" + p;
                    }
                    else {
                        combinedParams = combinedParams + p;
                    }
                }
            }
            catch (UnsupportedEncodingException ex) {
                LogHelper.LogError("RestClient.ExecuteGET encoding exception", ex);
            }
        }

        // A URL that already holds a query would get a second question mark here, so query values
        // must come through AddParam.
        HttpGet request = new HttpGet(mUrl + combinedParams);

        //add headers
        Iterator<NameValuePair> itForHeader = mHeaders.iterator();
        while (itForHeader.hasNext()) {
            NameValuePair h = itForHeader.next();
            request.addHeader(h.getName(), h.getValue());
        }

        return executeRequest(request);
    }

    /**
     * Runs one request on a client made just for it and shuts its connection manager down in
     * finally, so no connection outlives the call. Timeouts set code 408
     * (HttpURLConnection.HTTP_CLIENT_TIMEOUT), while unknown host, SSL and other errors leave code
     * 0; either way getResponseOk is false.
     */
    private ResponseData executeRequest(HttpUriRequest request) {
        DefaultHttpClient client = null;
        ResponseData responseData = null;

        try {
            LogHelper.LogCommDebug("RestClient.executeRequest: BEGIN");

            client = getHttpClient();
            LogHelper.LogCommDebug("RestClient.executeRequest: http client loaded.");

            reportProgress(AppPreferences.getTranslation("Executing back office request ..."));
            HttpResponse response = client.execute(request);
            LogHelper.LogCommDebug("RestClient.executeRequest: request executed.");

            reportProgress(AppPreferences.getTranslation("Parsing back office response ..."));
            responseData = new ResponseData(response);
            LogHelper.LogCommDebug("RestClient.executeRequest: response parsed successfully.");
        }
        catch (UnknownHostException uhe) {
            String msg = uhe.getLocalizedMessage();
            if (StringUtils.isEmpty(msg)) {
                msg = uhe.getMessage();
            }
            LogHelper.LogCommDebug("RestClient.executeRequest exception: \n" + msg);
            responseData = new ResponseData();
            responseData.setErrorMessage(msg);
        }
        catch (ConnectTimeoutException e) {
            String msg = e.getLocalizedMessage();
            if (StringUtils.isEmpty(msg)) {
                msg = e.getMessage();
            }
            if (StringUtils.isEmpty(msg)) {
                msg = "Timeout while connecting to an HTTP server or waiting for an available connection from an HttpConnectionManager.";
            }
            LogHelper.LogCommDebug("RestClient.executeRequest: exception. " + msg);
            responseData = new ResponseData();
            responseData.setErrorMessage(msg);
            responseData.setResponseCode(HttpURLConnection.HTTP_CLIENT_TIMEOUT);
        }
        catch (SocketTimeoutException e) {
            String msg = e.getLocalizedMessage();
            if (StringUtils.isEmpty(msg)) {
                msg = e.getMessage();
            }
            if (StringUtils.isEmpty(msg)) {
                msg = "Timeout on a socket read or accept operation.";
            }
            LogHelper.LogCommDebug("RestClient.executeRequest: exception. " + msg);
            responseData = new ResponseData();
            responseData.setErrorMessage(msg);
            responseData.setResponseCode(HttpURLConnection.HTTP_CLIENT_TIMEOUT);
        }
        catch (SSLException e) {
            String msg = e.getLocalizedMessage();
            if (StringUtils.isEmpty(msg)) {
                msg = e.getMessage();
            }
            if (StringUtils.isEmpty(msg)) {
                msg = "SSL handshake aborted.";
            }
            LogHelper.LogCommDebug("RestClient.executeRequest: exception. " + msg);
            responseData = new ResponseData();
            responseData.setErrorMessage(msg);
        }
        catch (Exception e) {
            LogHelper.LogCommError("RestClient.executeRequest: exception.", e);

            String msg = e.getLocalizedMessage();
            if (StringUtils.isEmpty(msg)) {
                msg = e.getMessage();
            }
            if (StringUtils.isEmpty(msg)) {
                msg = "Unknown exception while executing request.";
            }
            responseData = new ResponseData();
            responseData.setErrorMessage(msg);
        }
        finally {
            if (client != null) {
                try {client.getConnectionManager().shutdown();} catch (Exception e) {}
            }

            LogHelper.LogCommDebug("RestClient.executeRequest: END");
        }

        return responseData;
    }

    /**
     * Posts the text to the UI thread instead of touching the dialog here, since Android views may
     * only be changed on that thread. The dialog is fetched inside the runnable because it may be
     * gone by the time it runs. Failures are swallowed so progress reporting never stops a
     * request.
     */
    private void reportProgress(final String webSrvProgress) {
        if (mProgDlg == null) {
            return;
        }
        if (StringUtils.isEmpty(webSrvProgress)) {
            return;
        }

        try {
            AppContext.getUIHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        ProgressDialog progDlg = mProgDlg.get();
                        if (progDlg != null) {
                            progDlg.setMessage(webSrvProgress);
                        }
                    }
                    catch (Exception ex) {
                    }
                }
            });
        }
        catch (Exception exc) {
        }
    }

    private DefaultHttpClient getHttpClient() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, KeyManagementException, UnrecoverableKeyException {
        HttpParams httpParams = new BasicHttpParams();

        HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, REQUEST_TIMEOUT);
        HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
        // Turning stale checking off skips a connection check before each request; the client is
        // new for every request, so no pooled connection is reused.
        HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);

        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
        // Without Expect: 100-continue, the POST body is sent at once instead of waiting for an
        // interim reply.
        HttpProtocolParams.setUseExpectContinue(httpParams, false);

        DefaultHttpClient httpClient = null;

        if (mUrl.startsWith("https")) {
            int port =  new URL(mUrl).getPort();
            if(port == -1){
                port = 443;
            }
            SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("https", sslSocketFactory, port));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, registry);
            httpClient = new DefaultHttpClient(ccm, httpParams);
        }
        else {
            httpClient = new DefaultHttpClient(httpParams);
        }

        return httpClient;
    }

    /**
     * Starts a background login only when a network is present, a REST URL is set and no token is
     * stored yet, so once a token is saved later calls do nothing. Nothing is returned; the token
     * only reaches preferences through login.
     */
    public static void loginAsync()
    {
        if(false == DeviceFeatureManager.isConnected() ){
            //No network connection
            return;
        }
        //URL
        final String rootUrl = getRestUrl();
        if(StringUtils.isBlank(rootUrl)){
            return;
        }
        String restToken = AppPreferences.sharedPreferences().getString(RestClient.REST_TOKEN, "");
        boolean ret = StringUtils.isNotBlank(restToken);
        if(ret){
            //REST AUTH already called
            return;
        }
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                login(rootUrl);
            }
        });

        thread.start();
    }

    /**
     * Decrypts the license sync value, if any, and logs in with it. When that value is absent,
     * decryption throws, or no token comes back, it retries once without it. Returns the token, or
     * an empty string if both attempts fail.
     */
    public static String login(String rootUrl){
        String restToken = "";
        Charset utf8 = Charset.forName("UTF-8");
        String strSimonSync = AppContext.getLicenseData().getSimonSync();
        String simonKey = "";
        if(StringUtils.isNotEmpty(strSimonSync)){
            try{
                SmartCrypto cryptoManager = new SmartCrypto();
                simonKey = cryptoManager.decryptFromBase64(strSimonSync);
                simonKey = simonKey.trim();
                restToken = login(rootUrl, new String(new byte[] { }, utf8), simonKey);
            }
            catch(Exception ex)
            {
                restToken = "";
            }
        }
        if(StringUtils.isEmpty(restToken)){
            //Fallback
            restToken = login(rootUrl, new String(new byte[] { }, utf8), new String(new byte[] { }, utf8));
        }
        return restToken;
    }

    /**
     * Reads the license key from preferences and Base64-decodes it, falling back to an empty value
     * if that fails. Sends the XML as the raw body of an HTTP_POST_XML call to rootUrl/login. On
     * status 200 it takes the text of the data element as the token and saves it under REST_TOKEN
     * when non-empty. Any other status or a parse error yields an empty string.
     */
    public static String login(String rootUrl, String key, String simonKey) {
        String iButton = "";
        String restToken = "";
        final Charset utf8 = Charset.forName("UTF-8");
        try {
            iButton = AppPreferences.sharedPreferences().getString("LicenseKey", "");
            byte[] decoded = Base64.decode(iButton, Base64.DEFAULT);
            iButton = new String(decoded, utf8);
        } catch (Exception e) {
            e.printStackTrace();
            iButton = "";
        }
        RestClient restClient = new RestClient(rootUrl + "/login", RestClient.MethodType.HTTP_POST_XML);
        String req = "<AuthRequest xmlns=\"http://auth-namespace.example\"><key>" + iButton + "" + simonKey + "" + key + "</usr></AuthRequest>";
        restClient.AddParam("requestData",req);
        ResponseData data = restClient.Execute();
        if(data.getResponseOk())
        {
            try
            {
                Document doc = XmlHelper.parseXml(data.getResponse());
                Element tokenElem = XmlHelper.getElement("data",doc.getDocumentElement());
                restToken = XmlHelper.getElementData(tokenElem);
                if(StringUtils.isNotEmpty(restToken)){
                    AppPreferences.updateSharedPreferences(RestClient.REST_TOKEN,restToken);
                }
            }
            catch(Exception ex)
            {
                LogHelper.LogError("RestClient.RestLogin exception.", ex);
            }
        }

        return restToken;
    }

    /**
     * Returns an empty string when no license data is loaded, which loginAsync treats as having no
     * URL.
     */
    public static String getRestUrl(){
        String retUrl = "";
        if(AppContext.getLicenseData() != null){
            retUrl = AppContext.getLicenseData().getRestUrl();
        }
        return retUrl;
    }


    /**
     * Probes rootUrl/version with a plain GET and returns true only on status 200. Any exception
     * yields false, and the result is logged in finally.
     */
    public static boolean isOnline(String rootUrl){
        boolean flag = false;
        try {
            String restUrl = "";
            restUrl = rootUrl + "/version";
            RestClient client = new RestClient(restUrl, MethodType.HTTP_GET);
            ResponseData data = client.Execute();
            if (data != null && data.getResponseOk()) {
                flag = true;
            }
        }
        catch (Exception e)
        {
            LogHelper.LogError("REST online check failed",e);
        }
        finally
        {
            LogHelper.LogDebug(String.format("REST online: %b",flag));
        }
        return flag;
    }
}
