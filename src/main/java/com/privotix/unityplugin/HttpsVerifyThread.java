/*
 * Background thread that makes one HTTPS request to a URL, sends the given host name as the Host
 * header, and checks the server certificate against that host name through HttpsHostnameVerifier.
 * Optional JSON parameters set the connect timeout and the charset used to read the response. The
 * response text, or "" on any failure, is delivered to Unity through UnityBridge.sendMessage when
 * a target object and method are given.
 */
package com.privotix.unityplugin;

import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

class HttpsVerifyThread extends Thread
{
    private final String parametersJson;
    private final String url;
    private final String hostName;
    private final String callbackGameObjectName;
    private final String callbackMethodName;


    HttpsVerifyThread(String params, String url, String hostName, String callbackGO, String callbackMethod)
    {
        super();
        this.parametersJson = params;
        this.url = url;
        this.hostName = hostName;
        this.callbackGameObjectName = callbackGO;
        this.callbackMethodName = callbackMethod;
    }


    @Override
    public void run()
    {
        // Stays "" if any step below fails, so the Unity callback still fires, with an empty
        // string.
        String jsonResult = "";
        HttpsURLConnection conn = null;

        try
        {
            // Defaults: an empty charset name and a timeout of 0, which is left unset on the
            // connection, so the platform default applies.
            String charsetName = "";
            int connectTimeout = 0;

            if(parametersJson != null && parametersJson.isEmpty() == false)
            {
                try
                {
                    // Both keys are parsed in one try, connectTimeout first:
                    // {"connectTimeout":"abc","charsetName":"UTF-8"} throws at parsing, so
                    // charsetName is never read and both defaults stay.
                    Map<String, Object> params = AndroidUtile.jsonToMap(new JSONObject(parametersJson));

                    // 取出用戶傳入的連線timeout時間
                    if(params.containsKey("connectTimeout"))
                    {
                        // Values must be strings; if the map holds a non-String value the cast
                        // throws and the same catch applies.
                        String tmp = (String)params.get("connectTimeout");
                        if(tmp != null && tmp.isEmpty() == false)
                        {
                            // Used as milliseconds by setConnectTimeout; "5000" gives a
                            // five-second connect timeout, while "0" or a negative number leaves
                            // the default.
                            connectTimeout = Integer.valueOf(tmp);
                            if(Utile.isDebug())
                            {
                                Utile.LogDebug("MLSDK-AndroidUtile", "HttpsVerify" +
                                    ", url: " + HttpsVerifyThread.this.url +
                                    ", hostName: " + HttpsVerifyThread.this.hostName +
                                    ", parametersJson, connectTimeout: " + connectTimeout
                                );
                            }
                        }
                    }

                    // 取出用戶傳入的結果時指定的編碼方式
                    if(params.containsKey("charsetName"))
                    {
                        String tmp = (String)params.get("charsetName");
                        if(tmp != null && tmp.isEmpty() == false)
                        {
                            charsetName = tmp;
                            if(Utile.isDebug())
                            {
                                Utile.LogDebug("MLSDK-AndroidUtile", "HttpsVerify" +
                                    ", url: " + HttpsVerifyThread.this.url +
                                    ", hostName: " + HttpsVerifyThread.this.hostName +
                                    ", parametersJson, charsetName: " + charsetName
                                );
                            }
                        }
                    }
                }
                catch(Throwable e)
                {
                    if(Utile.isDebug())
                    {
                        Utile.LogWarn("MLSDK-AndroidUtile", "HttpsVerify" +
                            ", url: " + HttpsVerifyThread.this.url +
                            ", hostName: " + HttpsVerifyThread.this.hostName +
                            ", parametersJson Exception: " + e.toString()
                        );
                    }
                }
            }

            URL httpsUrl = new URL(url);
            conn = (HttpsURLConnection)httpsUrl.openConnection();

            // 指定連線timeout
            if(connectTimeout > 0)
            {
                conn.setConnectTimeout(connectTimeout);
            }

            // 將要替換的內容在Header添加Host屬性
            conn.setRequestProperty("Host", hostName);

            // 在這邊加上驗證的邏輯
            conn.setHostnameVerifier(new HttpsHostnameVerifier(HttpsVerifyThread.this.hostName, HttpsVerifyThread.this.url));

            // The verifier runs during the TLS handshake here, so a certificate that does not
            // match hostName fails the connection and leads to the catch below.
            conn.connect();

            int responseCode = conn.getResponseCode();
            if(Utile.isDebug())
            {
                Utile.LogDebug("MLSDK-AndroidUtile", "HttpsVerify" +
                    ", url: " + HttpsVerifyThread.this.url +
                    ", hostName: " + HttpsVerifyThread.this.hostName +
                    ", responseCode: " + responseCode
                );
            }

            // Reads the response body with the chosen charset; a response the helper cannot read
            // leaves jsonResult as "".
            jsonResult = AndroidUtile.getHttpConnectionResult(conn, charsetName);
        }
        catch(Throwable e)
        {
            if(Utile.isDebug())
            {
                Utile.LogWarn("MLSDK-AndroidUtile", "HttpsVerify" +
                    ", url: " + HttpsVerifyThread.this.url +
                    ", hostName: " + HttpsVerifyThread.this.hostName +
                    ", connection Exception: " + e.toString()
                );
            }
        }

        // Disconnects on both the success and failure paths; a failure here is only logged.
        if(conn != null)
        {
            try
            {
                conn.disconnect();
            }
            catch(Throwable e)
            {
                if(Utile.isDebug())
                {
                    Utile.LogWarn("MLSDK-AndroidUtile", "HttpsVerify" +
                        ", url: " + HttpsVerifyThread.this.url +
                        ", hostName: " + HttpsVerifyThread.this.hostName +
                        ", disconnect Exception: " + e.toString()
                    );
                }
            }
        }

        if(Utile.isDebug())
        {
            Utile.LogDebug("MLSDK-AndroidUtile", "HttpsVerify" +
                ", url: " + HttpsVerifyThread.this.url +
                ", hostName: " + HttpsVerifyThread.this.hostName +
                ", result: " + jsonResult
            );
        }

        // The result is sent only when both the object name and the method name are non-empty;
        // otherwise the request runs and its result is dropped.
        if(callbackGameObjectName != null && callbackGameObjectName.isEmpty() == false)
        {
            if(callbackMethodName != null && callbackMethodName.isEmpty() == false)
            {
                UnityBridge.sendMessage(callbackGameObjectName, callbackMethodName, jsonResult);
            }
        }
    }
}
