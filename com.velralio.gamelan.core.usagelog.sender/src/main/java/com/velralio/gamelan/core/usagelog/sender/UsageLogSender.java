/*
 * Uploads one file as a multipart POST to a fixed usage-report endpoint and returns the HTTP
 * status code. It returns 600 when the request cannot be executed at all. Proxy and credentials
 * come from ClientSetting, and the logger comes from Activator's LoggerProvider.
 */
package com.velralio.gamelan.core.usagelog.sender;

import com.velralio.gamelan.core.http.client.ClientSetting;
import com.velralio.gamelan.core.log.logger.Logger;
import com.velralio.gamelan.core.log.logger.LoggerProvider;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class UsageLogSender {

    private static final String URL = "http://log.usage-report.example/";

    public int send(File file) {

        LoggerProvider lp = Activator.getLoggerProvider();
        Logger logger = null;
        try {
            // If the default logger cannot be opened, logger stays null and every later log call
            // checks for that.
            logger = lp.getDefaultLogger(Activator.CORE_NAME);
        } catch(IOException e) {
            logger = null;
        }

        DefaultHttpClient httpClient = new DefaultHttpClient();

        ClientSetting.setProxyAndCredentials(URL, httpClient);
        HttpPost post = new HttpPost(URL);
        // The boundary in this header must match the one given to the MultipartEntity below, or
        // the server cannot split the parts.
        post.setHeader("Content-Type", "multipart/form-data; boundary=Part-Boundary");
        MultipartEntity httpEntity = new MultipartEntity(null, "Part-Boundary", null);

        httpEntity.addPart("file", new FileBody(file, "application/octet-stream"));
        post.setEntity(httpEntity);

        HttpResponse res;
        try {
            res = httpClient.execute(post);
        } catch (ClientProtocolException e) {
            if(logger != null) {
                logger.error("Http Send Error.", e);
            }
            // 600 lies outside the HTTP status range; LogDataManager treats it as EXECUTE_ERROR
            // and shows the proxy error dialog.
            return 600;
        } catch (IOException e) {
            if(logger != null) {
                logger.error("Http Send Error.", e);
            }
            return 600;
        }

        HttpEntity resEntity = res.getEntity();

        try{
            if(logger != null) {
                // The body is read only for debug output; parse and read failures are ignored
                // because the status code alone decides the result.
                logger.debug("Response Body: " + EntityUtils.toString(resEntity));
            }
        } catch (ParseException e){
            // nothing to do
        } catch(IOException e){
            // nothing to do
        }

        // The status is read before the connection is released, and it is returned whatever the
        // body held.
        int ret = res.getStatusLine().getStatusCode();
        post.releaseConnection();
        return ret;
    }
}
