/*
 * Hostname verifier that ignores the host the connection reports and instead checks the
 * certificate session against a fixed host name given at construction, using the platform's
 * default verifier. The URL is kept only for debug logging.
 */
package com.privotix.unityplugin;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class HttpsHostnameVerifier implements HostnameVerifier
{
    /**
     * The name the certificate must match; it is passed to the default verifier in place of the
     * hostname argument.
     */
    private final String hostName;
    private final String url;


    HttpsHostnameVerifier(String hostName, String url)
    {
        super();
        this.hostName = hostName;
        this.url = url;
    }


    @Override
    public boolean verify(String hostname, SSLSession session)
    {
        // Verify the session against the replaced host name instead of the one in the URL
        boolean ret = HttpsURLConnection.getDefaultHostnameVerifier().verify(this.hostName, session);

        if(Utile.isDebug())
        {
            Utile.LogDebug("MLSDK-AndroidUtile", "HttpsVerify" +
                ", url: " + this.url +
                ", hostName: " + this.hostName +
                ", verify: " + hostname +
                ", replaced: " + this.hostName +
                ", ret: " + ret
            );
        }

        return ret;
    }
}
