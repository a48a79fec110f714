/*
 * Sends a JSON body by HTTP POST, synchronously on the calling thread, and leaves the outcome in
 * public fields for the caller to read after Execute returns. Failures are turned into a
 * serialized ServiceResponse carrying error code 99, so response is filled even when no reply
 * arrives.
 */
package us.cytador.utils;

import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import us.cytador.models.ServiceError;
import us.cytador.models.ServiceResponse;

public class RestClient {
    /**
     * Body of the last reply, or the error JSON. When a reply has no entity, it keeps its earlier
     * value.
     */
    public String response;
    /**
     * Status reason phrase of the last reply; the status code itself is only logged.
     */
    public String message;

    public void Execute(String url, ArrayList<NameValuePair> headers, String json) throws Exception {

        HttpPost request = new HttpPost(url);
        if(headers != null){
            // Appends to the caller's list, which is therefore modified. Headers and body are
            // attached only when headers is non-null; otherwise the POST goes out without them.
            headers.add(new BasicNameValuePair("Content-Type", "application/json"));

            for (NameValuePair h : headers) {
                request.addHeader(h.getName(), h.getValue());
            }

            request.setEntity(new StringEntity(json, "UTF-8"));
        }

        executeRequest(request);
    }

    private void executeRequest(HttpUriRequest request) {
        HttpClient httpClient = getNewHttpClient();

        try {
            HttpResponse httpResponse = httpClient.execute(request);
            int code = httpResponse.getStatusLine().getStatusCode();
            Log.d("HttpResponse:CODE", "WE HAVE CODE: " + code);
            message = httpResponse.getStatusLine().getReasonPhrase();

            HttpEntity entity = httpResponse.getEntity();

            if (entity != null) {
                InputStream instream = entity.getContent();
                response = convertStreamToString(instream);
                instream.close();    //important to close input stream after use
            }
        } catch (Exception ex){
            ex.printStackTrace();
            // display assistance to user:
            Gson gson = new Gson();
            ServiceResponse obj = new ServiceResponse();
            ServiceError err = new ServiceError(99, "We're sorry. We're having some technical difficulties. We recommend you make a different selection or exit the application and try again.");
            obj.error = err;
            response = gson.toJson(obj);
        }

        Log.d("HttpResponse:hh", "WE HAVE : " + response);
    }

    public static HttpClient getNewHttpClient() {
        // A new client is built for every request.
        return new DefaultHttpClient();
    }

    private static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                // Each line is appended with "\n", so CRLF endings become LF and the text always
                // ends with a newline. Bytes are decoded with the platform default charset, and on
                // IOException the lines read so far are returned.
                sb.append(line).append("\n");
            }
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

}
