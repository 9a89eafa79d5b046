/*
 * Uploads one local file as an HTTP multipart POST on a background thread and reports progress,
 * success, error or cancellation to an HttpOutgoingFileListener. sendFile stores the recipient,
 * path, SID, time-to-live and privacy flag, builds the sender address and the HttpPost, then calls
 * start, which runs run on a new thread. run builds the client, adds from, to, sid, ttl,
 * is_private and the file as parts, executes the request, and turns the status or exception into
 * one listener callback. forceStop can be called from another thread after sendFile. It sets
 * wasCancelled, aborts the shared request and reports the cancellation itself, so run's catch
 * blocks send nothing once the flag is set.
 */
package com.galrerel.geeveeapp.httpfiletransfer;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.services.xmpp.XMPPAdapter;
import com.galrerel.geeveeapp.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

public class HttpOutgoingFileJobV2 extends Thread{

	private String POST_URL = null;
	private String to;
	private String from;
	private String filename;
	private String filePath;

	private HttpOutgoingFileListener listener; 
	private HttpPost request;
	/**
	 * Holds the thread that start creates to execute run; forceStop sets it back to null.
	 */
	private volatile Thread blinker;
	
	/**
	 * Set by forceStop and read by the progress listener and the catch blocks in run, which send
	 * no callback once it is true.
	 */
	private boolean wasCancelled = false;

	private String SID;
	int ttl;
	boolean isprivate;

	
	public String getSID() {
		return SID;
	}

	/**
	 * Runs run on a new Thread that wraps this object instead of starting this thread itself, so
	 * every field must already be set by sendFile.
	 */
	@Override
	public synchronized void start() {
		blinker = new Thread(this);
		blinker.start();

	}

	/**
	 * Must come after sendFile, which sets listener and request. Aborting the request makes
	 * httpClient.execute in run fail, and because wasCancelled is set first, the catch block that
	 * follows sends no error; the cancellation is reported here with the short filename.
	 */
	public synchronized void forceStop() {
		Logger.d("HttpOutgoingFileJob", "Cancelar envio de archivo!");
		wasCancelled = true;
		if (request != null){					
			request.abort();
		}
		blinker = null;
		listener.onCancelledOutgoingFile(to, filename, SID);
	}

	public void sendFile(String to, String filepath, String SID, int time_to_live, boolean isprivate, HttpOutgoingFileListener listener) {

		this.listener = listener;
		this.to = to;
		this.filePath = filepath;
		// Keeps the last "/" in the name, so "/sdcard/pics/a.jpg" gives "/a.jpg". The path must
		// contain "/", because lastIndexOf returns -1 otherwise and substring(-1) throws.
		filename = filepath.substring(filepath.lastIndexOf("/"));
		this.SID = SID;
		this.ttl = time_to_live;
		this.isprivate = isprivate;
		POST_URL = "https://mediatransfer.chatapp.example/upload/";

		// The sender is the account's user id followed by XMPPAdapter.BARE_ADDRESS.
		from = AccountHelper.getHelper(GalreRelApplication.appContext).getAccount().getUser_id() + XMPPAdapter.BARE_ADDRESS;

		request = new HttpPost(POST_URL);

		start();

	}
	public HttpOutgoingFileJobV2(){
		super();
	}

	public void run(){
		// Set HTTP parameters

		HttpParams httpParameters = new BasicHttpParams();
		httpParameters.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		// The socket read timeout and the connect timeout are both 300000 ms, which is five
		// minutes.
		HttpConnectionParams.setSoTimeout(httpParameters, 300000);
		HttpConnectionParams.setConnectionTimeout(httpParameters, 300000);
		// Expect: 100-continue is turned off, so the body is sent without waiting for an interim
		// response.
		HttpProtocolParams.setUseExpectContinue(httpParameters, false);
		File file = new File(filePath);
		// Read before the upload and used as the denominator for percentages; File.length returns
		// 0 for a missing file.
		final long bytesMustRead = file.length();  
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		
      // Returning false means a failed request is never retried, and the IOException goes straight
      // to the catch blocks below.
      httpClient.setHttpRequestRetryHandler(new HttpRequestRetryHandler() {
	        @Override
			public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
	        	Logger.i("OutgoingFileJob", "Request retry: "+ exception.getStackTrace());
				return false;
	        }
	    });



		try {

			CustomMultiPartEntity entity = new CustomMultiPartEntity(new CustomMultiPartEntity.ProgressListener() {
				private int percent;
                public void transferred(long num)
                {

                	// The percentage is num*100/bytesMustRead in long arithmetic, so 512 of 2048
                	// bytes gives 25. When num or the file length is 0, the last percentage (0 at
                	// first) is reported again.
                	if (num>0 && bytesMustRead>0)
                	{
                		percent = (int) ((num*100L)/bytesMustRead);
                	}
                	if (!wasCancelled){
                		listener.onProgress(SID, percent);	
                	}
                	
                }
            });
			entity.addPart("from", new StringBody(from));
			entity.addPart("to", new StringBody(to));
			entity.addPart("sid",  new StringBody(SID));
			entity.addPart("ttl",  new StringBody(""+ttl));
			entity.addPart("is_private",  new StringBody(String.valueOf(isprivate)));

			// The file goes in a part named upfile, after the text parts that carry its metadata.
			entity.addPart("upfile", new FileBody(file));
		
			request.setEntity(entity);
			
			HttpResponse response = httpClient.execute(request);
			
			int status = response.getStatusLine().getStatusCode();
			String reason = response.getStatusLine().getReasonPhrase();

			// Only status 200 counts as success; a 201 Created would be reported as "201 HTTP
			// Error: Created".
			if (status==200){
				listener.onSuccessfullyOutgoingFile(to, filePath, SID);
			}else{
				listener.onErrorOutgoingFile(to, filePath, SID, status+" HTTP Error: "+reason);	
			}

		} catch (ClientProtocolException e) {
			if (!wasCancelled){
				listener.onErrorOutgoingFile(to, filePath, SID, "Client protocol error");
			}
			e.printStackTrace();
			
		} catch (FileNotFoundException e) {
			// A missing file is reported as a cancellation rather than an error, using the full
			// path.
			if (!wasCancelled){
				listener.onCancelledOutgoingFile(to, filePath, SID);
			}

			e.printStackTrace();
			
		} catch (IOException e) {
			if (!wasCancelled){
				listener.onErrorOutgoingFile(to, filePath, SID, "IO error sending file");
				
			}
			e.printStackTrace();
		} catch (Exception e) {
			if (!wasCancelled){
				listener.onErrorOutgoingFile(to, filePath, SID, "General error sending file");
				
			}
			e.printStackTrace();
		} finally{
			// Shutting down the connection manager releases the connection whether the upload
			// succeeded, failed or was aborted.
			if( httpClient != null )
		       httpClient.getConnectionManager().shutdown();
		}


	}

	/**
	 * Wraps a plain file entity so the bytes it writes pass through an OutputStreamProgress that
	 * reports to the given listener.
	 */
	public class FileEntity extends org.apache.http.entity.FileEntity{

		private OutputStreamProgress outstream;

		private OutputStreamListener listener;
		
		public FileEntity(File file, String contentType, OutputStreamListener listener) {
			super(file, contentType);
			this.listener = listener;
		}
		
		@Override
		public void writeTo(OutputStream outstream) throws IOException {

			this.outstream = new OutputStreamProgress(outstream, this.listener);

			super.writeTo(this.outstream);

		}
	}

	private interface OutputStreamListener{

		public void onProgress(long num);

	}
	/**
	 * Passes every write to the wrapped stream, then reports the running byte total to the
	 * listener if one was given.
	 */
	public class OutputStreamProgress extends OutputStream {

		private final OutputStream outstream;

		/**
		 * Running total of bytes passed on: write(int) adds 1 and the array writes add their
		 * length, so writing 10 bytes and then 1 byte reports 10 and then 11.
		 */
		private volatile long bytesWritten = 0L;

		private OutputStreamListener listener;

		public OutputStreamProgress(OutputStream outstream, OutputStreamListener listener) {
			super();
			this.outstream = outstream;
			this.listener = listener;
		}

		public void write(int b) throws IOException {
			outstream.write(b);
			this.bytesWritten += 1;
			if (this.listener != null){
				this.listener.onProgress(this.getWrittenLength());
			}

		}

		public void write(byte[] b) throws IOException {
			outstream.write(b);
			this.bytesWritten += b.length;

			if (this.listener != null){
				this.listener.onProgress(this.getWrittenLength());
			}
		}

		public void write(byte[] b, int off, int len) throws IOException {
			outstream.write(b, off, len);
			this.bytesWritten += len;

			if (this.listener != null){
				this.listener.onProgress(this.getWrittenLength());
			}
		}

		public void flush() throws IOException {
			outstream.flush();
		}

		public void close() throws IOException {
			outstream.close();
		}

		public long getWrittenLength() {
			return bytesWritten;
		}

	}
}
