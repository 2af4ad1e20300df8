/*
 * Builds a multipart/form-data POST from queued text and file fields, sends it on a new background
 * thread, and then hands the connection to a callback. Callers construct it with a handler,
 * credentials and extra headers, add fields, set the service domain and API path, and then call
 * performPost. The runnable writes every part into an in-memory buffer first, so the
 * Content-Length header is known before connecting. It then copies the buffer into the connection
 * and calls the handler on that worker thread, passing a connection that can be null when sending
 * failed early.
 */
package com.fenrovan.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MultipartFormPost {

    static String CRLF = "\r\n";
    /**
     * The same fixed boundary separates each part in the body and is declared in the Content-Type
     * header, so it must not occur inside any field value or file content.
     */
    static String boundary = "-----OIocPUaCSOlQwxRg09mM-----";
    static String twoHyphens = "--";
    static String TAG = "MultipartFormPost";

    // general members
    private MultipartFormPostHandler postHandler;
    /**
     * getPostUrl concatenates the domain and the API path, so both must be set before performPost;
     * an unset one becomes the text null in the URL.
     */
    private String serviceDomain = null;
    private String serviceAPI = null;
    private ArrayList<BasicField> basicFields;
    private ArrayList<FileField> fileFields;
    private HashMap<String, String> _headers;
    private String _username;
    private String _password;

    public MultipartFormPost(MultipartFormPostHandler handler, String username, String password, HashMap<String, String> headers) {
        postHandler = handler;
        basicFields = new ArrayList<BasicField>();
        fileFields = new ArrayList<FileField>();
        _username = username;
        _password = password;
        _headers = headers;
    }

    /**
     * The stream is read but not closed when the post runs, and it is sent only if it reports
     * available bytes at that time.
     */
    public void addFileField(String fieldName, String fileName, FileInputStream fi, String mimeType) {
        FileField ff = new FileField(fieldName, fileName, mimeType, fi);
        fileFields.add(ff);
    }

    public void addBasicField(String fieldName, String value) {
        BasicField bf = new BasicField(fieldName, value);
        basicFields.add(bf);
    }

    // accessor methods
    public void setServiceAPI(String theAPI) {
        serviceAPI = theAPI;
    }

    public void setServiceDomain(String theDomain) {
        serviceDomain = theDomain;
    }

    public String getServiceAPI() {
        return serviceAPI;
    }

    public String getServiceDomain() {
        return serviceDomain;
    }

    private String getPostUrl() {
        return serviceDomain + serviceAPI;
    }

    // call this one publicly to make a POST happen
    public void performPost() {
        // The thread reads the fields and URL parts when it runs, so adding them must be finished
        // before this call; the method itself returns at once.
        Thread thread = new Thread(new MultipartFormPostRunnable(this, _username, _password, _headers));
        thread.start();// runs the runnable method
    }

    // internal helper class
    public class BasicField {

        String _fieldName;
        String _fieldValue;

        public BasicField(String name, String value) {
            _fieldName = name;
            _fieldValue = value;
        }
    }

    public class FileField {

        String _fieldName;
        String _fileName;
        String _mimeType;
        FileInputStream _fileStream;

        public FileField(String name, String filename, String mimetype, FileInputStream fi) {
            _fieldName = name;
            _fileName = filename;
            _mimeType = mimetype;
            _fileStream = fi;
        }
    }

    private class MultipartFormPostRunnable implements Runnable {
        private String _username;
        private String _password;
        private MultipartFormPost _post;
        private ByteArrayOutputStream _out;
        private DataOutputStream _dataStream;

        // constructor for runnable class
        MultipartFormPostRunnable(MultipartFormPost post, String username, String password, HashMap<String, String> headers) {
            _post = post;
            _username = username;
            _password = password;
            // This assigns the enclosing post's header field, since the runnable declares none of
            // its own; the value is the same map that performPost passed in.
            _headers = headers;
        }

        @Override
        public void run() {

            HttpURLConnection conn = null;

            try {
                _out = new ByteArrayOutputStream();
                _dataStream = new DataOutputStream(_out);

                for (BasicField bf : basicFields) {
                    writeFormField(bf._fieldName, bf._fieldValue);
                }

                for (FileField ff : fileFields) {
                    // A stream that reports no available bytes, such as an empty file, is left out
                    // of the body entirely.
                    if (ff._fileStream.available() > 0) {
                        writeFileField(ff._fieldName, ff._fileName, ff._mimeType, ff._fileStream);
                    }
                }

                // ending boundary
                _dataStream.writeBytes(twoHyphens + boundary + twoHyphens + CRLF);

                // open connection
                URL url = new URL(getPostUrl());
                // The connection is opened only after the whole body, including the closing
                // boundary, is in the buffer.
                conn = (HttpURLConnection) url.openConnection();

                if (_username != null && _password != null) {
                    // Basic credentials are sent only when both the username and the password are
                    // non-null; the pair is joined as username:password and encoded with the
                    // package's Base64 helper.
                    String auth = "Basic " + com.fenrovan.util.Base64.encodeBytes(String.format("%s:%s", _username, _password).getBytes());
                    conn.setRequestProperty("Authorization", auth);
                }

                // Custom headers are applied after Authorization and before the fixed User-Agent,
                // Connection, Content-Type and Content-Length values, so a map entry can replace
                // Authorization but not those four.
                if (_headers != null) {
                    for (Map.Entry<String, String> entry : _headers.entrySet()) {
                        conn.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                }

                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(25000);
                conn.setRequestProperty("User-Agent", "Android");
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                // The length is the exact size of the buffered body in bytes, which is possible
                // because the body was fully built before connecting.
                conn.setRequestProperty("Content-Length", Integer.toString(_out.size()));

                conn.connect();

                Log.v("MultiPartformPost:run", _out.toString());

                DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                // The buffered body is copied in one pass, and the stream is closed before the
                // handler reads the response.
                _out.writeTo(dos);
                dos.close();

                //do callback with response
                notifyHandlerOfResponse(conn);

            } catch (MalformedURLException mue) {
                // Errors are logged and the handler is still called, so the caller hears about
                // failures too; conn is null if the failure happened before the connection was
                // opened.
                Log.e(TAG, "error: " + mue.getMessage(), mue);
                _post.notifyHandlerOfResponse(conn);
            } catch (IOException ioe) {
                Log.e(TAG, "error: " + ioe.getMessage(), ioe);
                _post.notifyHandlerOfResponse(conn);
            } catch (Exception e) {
                Log.e(TAG, "error: " + e.getMessage(), e);
                // Any other exception passes null instead of the connection.
                _post.notifyHandlerOfResponse(null);
            }
        }

        private void writeFormField(String fieldName, String fieldValue) {
            // write a text field element
            if (null != fieldValue) {
                try {
                    _dataStream.writeBytes(twoHyphens + boundary + CRLF);
                    _dataStream.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\"" + CRLF);
                    _dataStream.writeBytes(CRLF);
                    // The value is written as UTF-8 bytes, while writeBytes on the header lines
                    // writes one byte per character and keeps only the low eight bits.
                    _dataStream.write(fieldValue.getBytes("UTF-8"));
                    _dataStream.writeBytes(CRLF);
                } catch (Exception e) {
                    Log.e(TAG, String.format("Failed to write form field '%s' with error: %s", fieldName, e));
                }
            }
        }

        private void writeFileField(String fieldName, String fileName, String mimeType, FileInputStream fileInputStream) throws IOException {
            try {
                // opening boundary line
                _dataStream.writeBytes(twoHyphens + boundary + CRLF);
                _dataStream.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + CRLF);
                _dataStream.writeBytes("Content-Type: " + mimeType + CRLF);
                _dataStream.writeBytes(CRLF);

                // create a buffer of maximum size
                int bytesAvailable = fileInputStream.available();
                int maxBufferSize = 1024;
                // The buffer matches the file's reported available size, capped at 1024 bytes. For
                // example, 300 available bytes give a 300-byte buffer, while 5000 give 1024 bytes
                // and several passes through the loop.
                int bufferSize = Math.min(bytesAvailable, maxBufferSize);
                byte[] buffer = new byte[bufferSize];

                // read file and write it into form...
                int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                // The loop stops when read returns -1 at end of file; a result of 0 would also
                // stop it.
                while (bytesRead > 0) {
                    _dataStream.write(buffer, 0, bytesRead);
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                }

                _dataStream.writeBytes(CRLF);
            } catch (Exception e) {
                Log.e(TAG, "Failed to write file field.", e);
                // The error is rethrown so that run's IOException handler logs it and reports the
                // failure to the callback.
                throw e;
            }
        }
    }

    // interface for handling POST response
    public interface MultipartFormPostHandler {

        /**
         * Called on the posting thread, not the UI thread, with this post and its connection,
         * which may be null.
         */
        public void handleMultipartPostData(MultipartFormPost multipartPost, HttpURLConnection conn);
    }

    private void notifyHandlerOfResponse(HttpURLConnection conn) {
        if (postHandler != null) {
            postHandler.handleMultipartPostData(this, conn);
        }
    }
}
