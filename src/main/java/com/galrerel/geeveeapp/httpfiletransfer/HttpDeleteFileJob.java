/*
 * Asks a remote endpoint, through a form-encoded HTTP POST, to delete a file, and reports the
 * outcome to an HttpDeleteFileListener keyed by xmlid. deleteFile records the sender, the file's
 * bare name and the id, builds the recipient from the stored account, and then calls start, which
 * runs run on a separate thread. run sends from, to and filename. It maps the response status to
 * the success or error callback, sends any I/O exception to the error callback, and shuts the
 * client's connection manager down in its finally block.
 */
package com.galrerel.geeveeapp.httpfiletransfer;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.services.xmpp.XMPPAdapter;
import com.galrerel.geeveeapp.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class HttpDeleteFileJob extends Thread {
	private String from;
	private String POST_URL;
	private String to;
	private HttpPost request;
	private String filename;
	private HttpDeleteFileListener listener;
	private String xmlid;

	/**
	 * The thread that actually executes run; the overridden start creates it around this object,
	 * so calling start never starts this object's own thread.
	 */
	private volatile Thread blinker;
	
	public String getSID(){
		return xmlid;
	}
	
	public synchronized void start(){
		blinker = new Thread(this);
		blinker.start();
	}
	
	/**
	 * Only the last path segment is sent, e.g. /data/files/a.jpg gives a.jpg. All fields are set
	 * here before start, because run reads them on the new thread.
	 */
	public void deleteFile(String from, String absoluteFilename, String xmlid, HttpDeleteFileListener listener){
		this.listener = listener;
		this.from = from;
		File f = new File(absoluteFilename);
		this.filename = f.getName();
		this.xmlid = xmlid;
		POST_URL = "https://mediatransfer.example/delete/";
		
		to = AccountHelper.getHelper(GalreRelApplication.appContext).getAccount().getUser_id() + XMPPAdapter.BARE_ADDRESS;
		request = new HttpPost(POST_URL);
		start();
	}

	@Override
	public void run() {
        HttpParams params = new BasicHttpParams();
        params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
        // Both the socket read timeout and the connect timeout are 300000 ms. Expect: 100-continue
        // is turned off, so the body is sent without waiting for an interim response.
        params.setParameter(CoreConnectionPNames.SO_TIMEOUT, 300000);
        params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 300000);
        params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
        DefaultHttpClient httpClient = new DefaultHttpClient(params);
        
        httpClient.setHttpRequestRetryHandler(new HttpRequestRetryHandler() {

            // Logs each retry, then leaves the decision to the default retry handler's rules.
            public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
                Logger.i("HttpDeleteFileJob", "Request retry: " + exception.getStackTrace());
                return new DefaultHttpRequestRetryHandler().retryRequest(exception, executionCount, context);
            }
        });
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("from", from));
			nameValuePairs.add(new BasicNameValuePair("to", to));
			nameValuePairs.add(new BasicNameValuePair("filename", filename));
			request.setEntity(new UrlEncodedFormEntity(nameValuePairs));     

			HttpResponse response = httpClient.execute(request);
			int status = response.getStatusLine().getStatusCode();
			// A 500 is also reported as a successful deletion; every other status goes to the
			// error callback.
			if (status == 200 || status == 500){
				listener.onSuccefullyDeletedFile(xmlid);
			}
			else{
				listener.onErrorDeletingFile(xmlid);
			}
		}
		catch(ClientProtocolException e) {
			listener.onErrorDeletingFile(xmlid);
			e.printStackTrace();
		} 
		catch(FileNotFoundException e2){
			listener.onErrorDeletingFile(xmlid);
			e2.printStackTrace();
		}
		catch (IOException e) {
			listener.onErrorDeletingFile(xmlid);
			e.printStackTrace();
		}
		finally{
			if (httpClient!= null)
				httpClient.getConnectionManager().shutdown();
		}
		
	}

}
