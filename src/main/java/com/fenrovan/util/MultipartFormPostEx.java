/*
 * Builds a multipart/form-data request body in memory from queued text and file fields, then sends
 * it as an HTTP POST to the service domain plus API path and logs the reply. Callers queue fields
 * with addBasicField and addFileField and set the domain and API before calling execute. execute
 * writes all text parts, then all file parts, then the closing boundary into a byte buffer, so the
 * body's size is known for Content-Length before any bytes are sent. Optional basic-auth
 * credentials and extra headers given to the constructor are set on the connection. Errors are
 * logged rather than thrown.
 */
package com.fenrovan.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MultipartFormPostEx {
	
	static String CRLF = "\r\n";
	static String TAG = "MultipartFormPost";
	/**
	 * Separates the parts in the body and is also named in the Content-Type header, so the same
	 * value must be used in both places.
	 */
	static String boundary =  "-----OIocPUaCSOlQwxRg09mM-----";
	static String twoHyphens = "--";
	
	private String serviceDomain = null;
	private String serviceAPI = null;
	/**
	 * List order is the order in which the parts appear in the body, with all text parts ahead of
	 * all file parts.
	 */
	private ArrayList<BasicField> basicFields = new ArrayList<BasicField>();
	private ArrayList<FileField> fileFields = new ArrayList<FileField>();
	
	/**
	 * Recreated at the start of each execute call, and the write helpers go through _dataStream,
	 * so those helpers only work while execute is running.
	 */
	private ByteArrayOutputStream _out;
	private DataOutputStream _dataStream;
	
	private String _username;
	private String _password;
	private HashMap<String, String> _headers;
	
    public MultipartFormPostEx(String authUser, String authPass, HashMap<String, String> headers) {
    	_username = authUser;
    	_password = authPass;
    	_headers = headers;
	}
	
	/**
	 * The stream is read only when execute runs, not here, and nothing in this class closes it.
	 */
	public void addFileField(String fieldName, String fileName, FileInputStream fileData, String mimeType) {
		FileField field = new FileField(fieldName, fileName, mimeType, fileData);
		fileFields.add(field);
	}
	
	public void addBasicField(String fieldName, String fieldValue) {
		BasicField field = new BasicField(fieldName, fieldValue);
		basicFields.add(field);
	}
	
    public void setServiceAPI(String api) {
    	serviceAPI = api;
	}

	public void setServiceDomain(String domain) {
		serviceDomain = domain;
	}
	
	public String getServiceAPI() {
		return this.serviceAPI;
	}
	
	public String getServiceDomain() {
		return this.serviceDomain;
	}
	
	private String getPostUrl() {
		return serviceDomain+serviceAPI;
	}
	
	public HttpURLConnection execute() {
		HttpURLConnection con = null;
		try {
			
            _out = new ByteArrayOutputStream();
            _dataStream = new DataOutputStream(_out);
            
			// Write the basic variables
			for(BasicField field: basicFields) {
				writeFormField(field._fieldName, field._fieldValue);
			}
			
			// Write the file fields
			for(FileField field: fileFields) {
				// A file whose stream reports no available bytes gets no part at all.
				if(field._fileStream.available() > 0) {
					writeFileField(field._fieldName, field._fileName, field._mimeType, field._fileStream);	
				}
			}
			
            // Set this after everything is done
            _dataStream.writeBytes(twoHyphens + boundary + twoHyphens + CRLF);

            URL url = new URL(getPostUrl());
            con = (HttpURLConnection) url.openConnection();

            // The Authorization header is set only when both a user and a password were given.
            if(_username != null && _password != null) {
            	con.setRequestProperty("Authorization", "Basic " + Base64.encodeBytes(String.format("%s:%s", _username, _password).getBytes()));
            }
            
            // These headers are set before the fixed ones below, and setRequestProperty replaces
            // earlier values, so a caller's User-Agent, Connection, Content-Type or Content-Length
            // is overwritten.
            if(_headers != null) {
            	Iterator<Map.Entry<String, String>> entries = _headers.entrySet().iterator();
            	while(entries.hasNext()) {
            		Map.Entry<String, String> e = entries.next();
            		con.setRequestProperty(e.getKey(), e.getValue());
            	}
            }
            
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);

            con.setRequestMethod("POST");
            
            // Limits only the time to connect, at 25 seconds; no read timeout is set.
            con.setConnectTimeout(25000);
            con.setRequestProperty("User-Agent", "Android");
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            // The whole body is already buffered at this point, so its exact byte count is known.
            con.setRequestProperty("Content-Length", Integer.toString(_out.size()));
            con.connect();
            
            Log.v("MultiPartformPost:run", _out.toString());
            
            DataOutputStream dos = new DataOutputStream(con.getOutputStream());
            _out.writeTo(dos);
            dos.close();

            if(con != null) {
	    		try {
	            	int responseCode = con.getResponseCode();
	            	String responseMsg = con.getResponseMessage();
	            	// HttpURLConnection throws an IOException here for error statuses; the inner
	            	// catch logs it, and the connection is still returned.
	            	InputStream response = con.getInputStream();
	            	String responseString = StringUtils.streamToString(response, "UTF-8");
	            	response.close();
	            	Log.v(TAG, String.format("%d, %s, %s", responseCode, responseMsg, responseString));
	    		} catch (IOException e) {
					Log.e(TAG, String.format("Error handling post response: %s", e.getMessage()));
				}
            }
        }
        catch (MalformedURLException e) {
            Log.e(TAG, "error: " + e.getMessage(), e);
        } catch (IOException e) {
            Log.e(TAG, "error: " + e.getMessage(), e);
        }
        catch (Exception e) {
            Log.e(TAG, "error: " + e.getMessage(), e);
            // Only this branch clears the connection; after an I/O failure the caller may still
            // get the connection that was opened.
            con = null;
        }
		return con;
	}
	
	private void writeFormField(String formField, String value) {
		try {
			// A null value writes no part at all, not even an empty one.
			if(value == null){return;}
			_dataStream.writeBytes(twoHyphens + boundary + CRLF);
			_dataStream.writeBytes("Content-Disposition: form-data; name=\"" + formField + "\"" + CRLF);
			_dataStream.writeBytes(CRLF);
			// The value is UTF-8 encoded, while writeBytes keeps only the low byte of each char,
			// so field names must be ASCII.
			_dataStream.write(value.getBytes("UTF-8"));
			_dataStream.writeBytes(CRLF);
		} catch(Exception ex) {
			Log.e(TAG, String.format("Failed to write form field '%s' with error: %s", formField, ex));
		}
	}
    
    /**
     * Failures are logged and rethrown, so in execute a file error skips the connection entirely.
     */
    private void writeFileField(String fieldName, String fileName, String type, FileInputStream fstream) throws IOException {
        try {
            // Include DoubleHyphen, then Content-Disposition, Content-Type,
            // field name and file name.
            _dataStream.writeBytes(twoHyphens + boundary + CRLF);
            _dataStream.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + CRLF);
            _dataStream.writeBytes("Content-Type: " + type + CRLF);
            _dataStream.writeBytes(CRLF); 

            // Copy the bytes from the file into the stream
            int bytesRead, bytesAvailable, bufferSize;

            bytesAvailable = fstream.available();
            // Chunk size is capped at 1024 bytes: with 300 bytes available the buffer holds 300;
            // with 5000 it holds 1024 and is refilled until read reports the end.
            bufferSize = Math.min(bytesAvailable, 1024);
            byte[] buffer = new byte[bufferSize];

            bytesRead = fstream.read(buffer, 0, bufferSize);
            
            while(bytesRead>0) {
                    // Write the transfered data to the output stream
                    _dataStream.write(buffer, 0, bytesRead);

                    // Read more data from the file
                    bytesRead = fstream.read(buffer, 0, bufferSize);
            }
      
            // Ends the file content so that the next boundary starts on its own line.
            _dataStream.writeBytes(CRLF);
        }
        catch (Exception e) {
            Log.e(TAG, "Failed to write file field.", e);
            throw e;
        }
    }
    
	/**
	 * Holds one queued file part until execute writes it; its fields are read directly by the
	 * outer class.
	 */
	public class FileField {
		String _fieldName;
		String _fileName;
        String _mimeType;
        FileInputStream _fileStream;

		public FileField(String fieldName, String fileName, String mimeType, FileInputStream fileStream) {
			_fieldName = fieldName;
			_fileName = fileName;
            _mimeType = mimeType;
            _fileStream = fileStream;
		}
		
	}
	
	public class BasicField {
		String _fieldName;
		String _fieldValue;

		public BasicField(String fieldName, String fieldValue) {
			_fieldName = fieldName;
			_fieldValue = fieldValue;
		}
		
	}
	
}
