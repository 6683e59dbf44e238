/*
 * Builds an Apache HTTP client whose HTTPS connections trust the certificates in a BKS keystore
 * bundled as a raw app resource. The constructor keeps the Android context and the HTTP
 * parameters, and createClientConnectionManager later uses both: it registers plain HTTP on port
 * 80 and HTTPS on port 443, the latter with the socket factory that newSslSocketFactory builds
 * from that keystore.
 */
package com.dalnolia.dao.startup;

import android.content.Context;

import com.dalnolia.R;
import com.dalnolia.app.common.LogHelper;

import java.io.InputStream;
import java.security.KeyStore;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.HttpParams;

/**
 * HTTP client that trusts the certificates in the bundled keystore.
 */
public class MyHttpClient extends DefaultHttpClient {
	
    final Context context;
    final HttpParams httpParameters;

    public MyHttpClient(Context context, HttpParams httpParameters) {
        this.context = context;
        this.httpParameters = httpParameters;
    }

    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(
                new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", newSslSocketFactory(), 443));
        // Uses the parameters passed to the constructor; a single-connection manager serves one
        // connection at a time for this client.
        return new SingleClientConnManager(httpParameters, registry);
    }

    /**
     * If loading the keystore fails, the error is only logged and the factory is still built from
     * that keystore; any failure outside the inner block is logged and rethrown as an
     * AssertionError.
     */
    private SSLSocketFactory newSslSocketFactory() {
    	try {
    		KeyStore trusted = KeyStore.getInstance("BKS");    		
    		InputStream in = context.getResources().openRawResource(R.raw.makeystore);
    		
    		try {
                trusted.load(in, "KEYSTORE_PASSWORD".toCharArray());
            } catch (Exception e) {
            	LogHelper.LogError("8.Error thrown when calling WCF for STARTUP SYNC via HTTPS ", e);
            } finally {
                // Closed in finally so the resource stream is released whether or not loading
                // succeeds.
                in.close();
            }
    		
            SSLSocketFactory factory = 
                new SSLSocketFactory(trusted);
            // Server certificates must name the requested host, with wildcard names matched the
            // browser-compatible way.
            factory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            return factory;  
            
        } catch (Exception e) {
        	LogHelper.LogError("9.Error thrown when calling WCF for STARTUP SYNC via HTTPS ", e);
            throw new AssertionError(e);
        }
    }

}
