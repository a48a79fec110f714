/*
 * Builds one form-data POST in steps: the constructor fixes the URL and the charset for text
 * parts, header, field and file add to the request and body builders, and execute builds both,
 * sends the request and collects the reply. Parts and headers must be added before execute, since
 * it reads the builders as they stand at that moment. File streams are not read when file is
 * called, only while execute sends the body.
 */
package app.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/** A multipart/form-data POST of text fields and file parts; execute() returns the reply lines. */
public class MultipartUpload {

    /**
     * One client is shared by every instance.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();

    private final Request.Builder request;
    private final MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
    private final MediaType textType;

    public MultipartUpload(String url, String charset) {
        request = new Request.Builder().url(url);
        textType = MediaType.parse("text/plain; charset=" + charset);
    }

    public void header(String name, String value) {
        request.header(name, value);
    }

    public void field(String name, String value) {
        // A null file name makes this a plain text field rather than a file part.
        body.addFormDataPart(name, null, RequestBody.create(value, textType));
    }

    public void file(String fieldName, final InputStream stream, String fileName, final int size) {
        // The type is guessed from the file name's extension, and an unknown one falls back to
        // application/octet-stream.
        String type = URLConnection.guessContentTypeFromName(fileName);
        final MediaType fileType = MediaType.parse(type != null ? type : "application/octet-stream");
        body.addFormDataPart(fieldName, fileName, new RequestBody() {
            public MediaType contentType() {
                return fileType;
            }

            // The size is sent as the part's length, so it must equal the number of bytes the
            // stream yields.
            public long contentLength() {
                return size;
            }

            public void writeTo(BufferedSink sink) throws IOException {
                sink.writeAll(Okio.source(stream));
            }
        });
    }

    public List<String> execute() throws IOException {
        List<String> lines = new ArrayList<>();
        // The response and the reader are both closed when the block ends, even if reading throws.
        try (Response response = httpClient.newCall(request.post(body.build()).build()).execute();
             BufferedReader reader = new BufferedReader(response.body().charStream())) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                lines.add(line);
            }
        }
        return lines;
    }
}
