/*
 * Builds a multipart/form-data body by hand for Volley. getBody writes each text parameter and
 * then each file part, opening every part with the boundary line and ending with the boundary
 * followed by '--'. Subclasses supply getParams and override getByteData for files; either may
 * return null to skip that section. Parsing keeps the raw NetworkResponse, so the listener gets
 * the status code and bytes uninterpreted.
 */
package com.valvavio.patientfacingapp;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * A Volley multipart/form-data request: the text parts come from getParams and the file parts
 * from getByteData. The raw network response is delivered to the listener.
 */
public class AppImageUploader extends Request<NetworkResponse> {

    /**
     * Taken from the current time when the request is created; the same value appears in the
     * header and every separator, so it must not occur inside any part's content.
     */
    private final String boundary = "patientApp" + System.currentTimeMillis();
    private final Response.Listener<NetworkResponse> mListener;

    public AppImageUploader(int method, String url, Response.Listener<NetworkResponse> listener,
                            Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.mListener = listener;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            Map<String, String> params = getParams();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    write(bos, "--" + boundary + "\r\n");
                    // The blank line (\r\n\r\n) ends the part headers; the value follows it.
                    write(bos, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n");
                    write(bos, entry.getValue() + "\r\n");
                }
            }
            Map<String, DataPart> data = getByteData();
            if (data != null) {
                for (Map.Entry<String, DataPart> entry : data.entrySet()) {
                    DataPart part = entry.getValue();
                    write(bos, "--" + boundary + "\r\n");
                    write(bos, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\""
                            + part.getFileName() + "\"\r\n");
                    write(bos, "Content-Type: " + part.getType() + "\r\n\r\n");
                    // File bytes go in unchanged; only the surrounding text is encoded as UTF-8.
                    bos.write(part.getContent());
                    write(bos, "\r\n");
                }
            }
            // The trailing '--' marks this boundary as the end of the last part.
            write(bos, "--" + boundary + "--\r\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bos.toByteArray();
    }

    private void write(ByteArrayOutputStream bos, String text) throws IOException {
        bos.write(text.getBytes("UTF-8"));
    }

    /**
     * The file parts, by form field name.
     */
    protected Map<String, DataPart> getByteData() throws AuthFailureError {
        // Returning null means no file parts, so getBody writes only the text fields and the
        // closing line.
        return null;
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        try {
            // Headers are parsed for cache data only; the body is passed on untouched.
            return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        mListener.onResponse(response);
    }

    /**
     * One file part: its file name, bytes and content type (image/png by default).
     */
    public static class DataPart {
        private String fileName;
        private byte[] content;
        private String type = "image/png";

        public DataPart(String fileName, byte[] content) {
            this.fileName = fileName;
            this.content = content;
        }

        public String getFileName() {
            return fileName;
        }

        public byte[] getContent() {
            return content;
        }

        public String getType() {
            return type;
        }
    }
}
