/*
 * Builds and sends one API call. The caller fills the request fields and may call attachFile;
 * performServiceRequest then sets the api command and version and a new session block, serializes
 * only @Expose fields to JSON, and either POSTs that JSON to service.php or sends it as a
 * multipart field with the file to upload.php. The raw response body comes back as a string, and
 * any exception is turned into a serialized ServiceResponse carrying error code 97, so callers
 * parse a string in both cases. Dev mode switches to the dev host and logs the JSON.
 */
package us.cytador.models;

import app.data.SessionStore;
import app.net.MultipartUpload;
import app.screen.ScreenRegistry;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * API request.
 */
public class ServiceRequest {

    /**
     * One client is shared by all requests, so its connection pool is reused across calls.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();
    
    private static final MediaType JSON = MediaType.parse("application/json");
    
    // file upload
    private transient String attachedFileName;
    private transient int attachedFileSize;
    private transient InputStream attachedFileStream;
    
    @Expose
    public HHRequestUser user;

    @Expose
    public HHRequestSession session;

    @Expose
    public HHAPI api;

    @Expose
    public String id;

    @Expose
    public String opportunityid;
    
    @Expose
    public Integer teamid;
    
    @Expose
    public Integer institutionid;
    
    @Expose
    public Integer branchid;
    
    @Expose
    public HHRequestCommitment commitment;

    @Expose
    public HHSurveyRequest survey;
    
    @Expose
    public String start;
    
    @Expose
    public HashMap<String, Object>  params;

    // failed requests return an error val
    @Expose
    public String error;

    @Expose
    public String redirect;
    
    @Expose
    public HashMap<String, Integer> upload;
    
    
    /**
     * Must be called before performServiceRequest; a non-null stream is what routes the call to
     * the upload endpoint.
     */
    public void attachFile(InputStream stream, String fileName, int size) {
        attachedFileStream = stream;
        attachedFileName = fileName;
        attachedFileSize = size;
    }

    /** The system property cytador.server (e.g. a local test server) replaces the URL's scheme and host. */
    private static String serverUrl(String url) {
        String server = System.getProperty("cytador.server");
        return server == null ? url : server + url.substring(url.indexOf("/3.0/"));
    }

    private String uploadFileServiceRequest(String json) throws IOException {
        // request json carries the session authcode
        if (ScreenRegistry.devMode) {
            Log.i("HHINFO", json);
        }
        
        String apiUrl = serverUrl((ScreenRegistry.devMode) ? "https://dev-api.service.example/3.0/upload.php" : "https://api.service.example/3.0/upload.php");

        MultipartUpload upload = new MultipartUpload(apiUrl, "UTF-8");

        // Needs session to be set already, which performServiceRequest does before calling this.
        upload.header("User-Agent", session.clientIdentifier);
        upload.field("json", json);
        upload.file("file", attachedFileStream, attachedFileName, attachedFileSize);

        List<String> response = upload.execute();
        Log.i("HHINFO", TextUtils.join("\n", response));
        // The response lines are joined with newlines into a single string.
        return TextUtils.join("\n", response);
    }
    
    public  String performServiceRequest(String command, Context context) {
        String result;
        // Only fields marked @Expose are written, so the transient file fields and the static
        // members never reach the server.
        GsonBuilder gsonBuilder = new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
        Gson gson = gsonBuilder.create();
        
        // api and session are replaced on every call, so any values the caller put in them are
        // overwritten.
        api = new HHAPI();
        api.command = command;
        api.version = "3.23";
        
        session = new HHRequestSession();
        session.clientIdentifier = ScreenRegistry.clientIdentifier;
        // Milliseconds since the epoch, as a decimal string.
        session.clientTimestamp = String.valueOf(new Date().getTime());
        // stored authcode is not sent when logging in with credentials
        if (!command.equals("user-login") || user == null || user.login == null) {
            String authcode = SessionStore.instance.getUserString(context);
            if (authcode != null) {
                session.authcode = authcode;
            }
        }
        
        try {
            String requestJson = gson.toJson(this, ServiceRequest.class);
            if (ScreenRegistry.devMode) {
                Log.i("Service Request", requestJson);
            }
            
            if (attachedFileStream != null) {
                result = uploadFileServiceRequest(requestJson);
            } else {
                RequestBody body = RequestBody.create(requestJson, JSON);
                String apiUrl = serverUrl((ScreenRegistry.devMode) ? "https://dev-api.service.example/3.0/service.php" : "https://api.service.example/3.0/service.php");
                Request request = new Request.Builder().
                                      url(apiUrl).
                                      header("User-Agent", session.clientIdentifier).
                                      post(body).build();
                
                // try-with-resources closes the response even if reading the body throws.
                try (Response response = httpClient.newCall(request).execute()) {
                    // The body is read whatever the HTTP status, so an error status still comes
                    // back as an ordinary result string.
                    result = Objects.requireNonNull(response.body()).string();
                    Objects.requireNonNull(response.body()).close();
                }
            }
            
            if (ScreenRegistry.devMode) {
                Log.i("Service Response", result);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
            
            String msg = e.getMessage();
            if (msg != null) {
                Log.i("HHINFO", msg);
            }
            
            // The error reply repeats the command and version, so the caller can parse it like a
            // server reply.
            ServiceResponse errorResponse = new ServiceResponse();
            errorResponse.api = new HHAPI();
            errorResponse.api.command = command;
            errorResponse.api.version = "3.23";
            // The exception message is appended to the text; a null message is added as the word
            // "null".
            errorResponse.error = new ServiceError(97,
                                                   "We're sorry. We're having some technical difficulties. We recommend you make a different selection or exit the application and try again. If this doesn't correct the problem, please contact us at support@service.example. " +
                                                   e.getMessage());
            result = gson.toJson(errorResponse, ServiceResponse.class);
        }
        
        return result;
    }

}
