/*
 * Sends one plan as a multipart HTTP POST on a background thread and reports on the UI thread
 * whether the server accepted it. The caller passes a single Bundle with the keys name, type,
 * level and image. setListener must be called before the task finishes, because onPostExecute
 * calls the listener without a null check.
 */
package com.dorvalor.cocwiki.plans;

import android.os.AsyncTask;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

public class UploadPlanTask extends AsyncTask<Bundle, Void, Boolean> {
    private UploadPlanTaskListener listener;

    @Override
    protected Boolean doInBackground(Bundle... params) {
        // Only the first Bundle is read.
        Bundle bundle = params[0];
        Boolean ret = false;

        try {
            HttpClient httpClient = new DefaultHttpClient();
            httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            HttpPost httpPost = new HttpPost("http://cocplans.example/plans/upload.php");

            MultipartEntity reqEntity = new MultipartEntity();
            // The name is URL-encoded as UTF-8 before being sent, so spaces arrive as plus signs;
            // type goes as its enum ordinal and level as decimal text.
            reqEntity.addPart("name", new StringBody(URLEncoder.encode(bundle.getString("name"), "utf-8")));
            reqEntity.addPart("type", new StringBody(((Plan.PlanType) bundle.getSerializable("type")).ordinal() + ""));
            reqEntity.addPart("level", new StringBody(bundle.getInt("level") + ""));

            String imagePath = bundle.getString("image");
            // Without an image path nothing is sent and the result stays false.
            if (imagePath != null) {
                FileBody fileBody = new FileBody(new File(imagePath));
                reqEntity.addPart("filename", fileBody);
                httpPost.setEntity(reqEntity);

                HttpResponse response = httpClient.execute(httpPost);
                // Success means exactly status 202; a 200 or any other code counts as failure.
                ret = (response.getStatusLine().getStatusCode() == HttpStatus.SC_ACCEPTED);
            }
        } catch (MalformedURLException exc) {
            // upload failed, ret stays false
        } catch (IOException | OutOfMemoryError exc) {
            // upload failed, ret stays false
        }

        return ret;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result != null) {
            listener.onTaskFinished(result);
        } else {
            listener.onTaskFinished(false);
        }
    }

    public void setListener(UploadPlanTaskListener listener) {
        this.listener = listener;
    }
}
