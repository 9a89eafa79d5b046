/*
 * Downloads a file requested through a form-encoded HTTP POST into the directory of a given local
 * path, and reports progress, success, errors or cancellation to an HttpIncomingFileListener keyed
 * by SID. receiveFile stores the request data and calls start, which runs run on a new thread held
 * in blinker. run saves the body under the name taken from the Content-Location header, and
 * refuses names whose canonical path falls outside that directory. forceStop, called from another
 * thread, sets wasCancelled, aborts the request and clears blinker, which ends the copy loop.
 */
package com.galrerel.geeveeapp.httpfiletransfer;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.services.xmpp.XMPPAdapter;
import com.galrerel.geeveeapp.utils.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class HttpIncomingFileJobV2 extends Thread {
	private String from;
	private String POST_URL;
	private String to;
	private HttpPost request;
	private String filepath;
	private String SID;
	private HttpIncomingFileListener listener;
	
	private volatile Thread blinker;
	/**
	 * Set only by forceStop; run checks it to choose the cancelled callback over the error
	 * callback, or to stay silent in the exception handlers.
	 */
	private boolean wasCancelled = false;
	
	public synchronized void start(){
		blinker = new Thread(this);
		blinker.start();
	}
	
	public synchronized void forceStop() {
        Logger.d("HttpIncomingFileJob", "Cancelar envio de archivo!");
        this.wasCancelled = true;
        if (request!= null) request.abort();
        blinker = null;
        listener.onCancelledIncomingFile(from, filepath, SID);
    }
	
	public void receiveFile(String from, String filepath, String SID,HttpIncomingFileListener listener){
		this.listener = listener;
		this.from = from;
		this.filepath = filepath;
		this.SID = SID;
		
		POST_URL = "https://mediatransfer.example/download/";
		to = AccountHelper.getHelper(GalreRelApplication.appContext).getAccount().getUser_id() + XMPPAdapter.BARE_ADDRESS;
		
		request = new HttpPost(POST_URL);
		start();
	}

	@Override
	public void run() {
		HttpClient httpClient = new DefaultHttpClient();
		InputStream input = null;
        try {
        	File newFile;
        	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        	nameValuePairs.add(new BasicNameValuePair("from", from));
        	nameValuePairs.add(new BasicNameValuePair("to", to));
        	newFile = new File(filepath);
        	nameValuePairs.add(new BasicNameValuePair("filename", newFile.getName()));
        	// filename is only the last path segment of filepath, and resource is fixed to
        	// android.
        	nameValuePairs.add(new BasicNameValuePair("resource", "android"));
        	request.setEntity(new UrlEncodedFormEntity(nameValuePairs));     
        	HttpResponse response = httpClient.execute(request);
        	int status = response.getStatusLine().getStatusCode();
        	if (status != 200){
        		// Elegir accion según el tipo de error
        		if (!wasCancelled)
        			listener.onErrorIncomingFile(from, filepath, SID, "Http error code: " + status);
        		else
        			listener.onCancelledIncomingFile(from, filepath, SID);
        	}
        	else{
        		// If the header is absent, the empty array makes [0] throw, and the generic
        		// Exception handler reports a general error.
        		String newFileName = response.getHeaders("Content-Location")[0].getValue();
        		// directory keeps its trailing slash, e.g. /sdcard/in/a.jpg gives /sdcard/in/, and
        		// a Content-Location of b.jpg then targets /sdcard/in/b.jpg. With no slash,
        		// directory is empty and the base becomes the working directory.
        		String directory = filepath.substring(0, filepath.lastIndexOf("/") + 1);
        		File baseDir = new File(directory.length() == 0 ? "." : directory).getCanonicalFile();
        		File target = new File(directory + newFileName).getCanonicalFile();
        		if (!isWithin(baseDir, target))
        			throw new IOException("Invalid file name: " + newFileName);
        		filepath = directory + newFileName;
        		input = new BufferedInputStream(response.getEntity().getContent());
        		// Si existe, lo borro
        		newFile = new File(filepath);
        		if (newFile.exists())
        			newFile.delete();
        		OutputStream output = new FileOutputStream(newFile);
        		long totalBytes = response.getEntity().getContentLength();
        		long readBytes = 0;
        		byte data[] = new byte[8192];
        		int count;
        		int percent;
        		// Uso el thread actual para verificar que el archivo
        		// aun se sigue leyendo
        		Thread thisThread = Thread.currentThread();
        		// Copies 8192-byte chunks while blinker still points at this thread; forceStop
        		// sets it to null, so the loop stops before the next read.
        		while (blinker == thisThread) {
        			count = input.read(data);
        			if (count == -1)
        				break;
        			output.write(data, 0, count);
        			readBytes+= count;
        			// Percent of the declared length, e.g. 4096 of 16384 bytes gives 25.
        			// Multiplying before dividing keeps the long division from truncating to 0.
        			percent = (int) ((100 * readBytes) / totalBytes);
        			listener.onProgress(SID, percent);
        		}
        		output.flush();
        		output.close();
        		input.close();
        		// Si la bandera blinker esta a null significa que se presiono el botón Stop
        		if (blinker == null){
        			if (!wasCancelled)
        				listener.onErrorIncomingFile(from, filepath, SID, "File download Error");
        			else
                        listener.onCancelledIncomingFile(from, filepath, SID);
        		}
        		// La operacion se completó bien
        		if (totalBytes == readBytes)
        			listener.onSuccessfullyIncomingFile(from, filepath, SID);
        		else{
        			if (!wasCancelled)
        				listener.onErrorIncomingFile(from, filepath, SID, "File download incomplete");
        			else
                        listener.onCancelledIncomingFile(from, filepath, SID);
        		}
        	}
        }
        catch(ClientProtocolException e) {
        	// A cancelled download is not reported again here, because forceStop has already
        	// called onCancelledIncomingFile. An aborted request can end up in these handlers.
        	if (!wasCancelled)
        		listener.onErrorIncomingFile(from, filepath, SID, "Client protocol error");
			e.printStackTrace();
		}
		catch (FileNotFoundException e2){
			if (!wasCancelled)
				listener.onErrorIncomingFile(from, filepath, SID, "Local file not found");
			e2.printStackTrace();
		}
		catch (IOException e) {
			if (!wasCancelled)
				listener.onErrorIncomingFile(from, filepath, SID, "IO error receiving file");
			e.printStackTrace();
		}
		catch (Exception e) {
			if (!wasCancelled)
				listener.onErrorIncomingFile(from, filepath, SID, "General error receiving file");
			e.printStackTrace();
		}
		finally{
			// The success path may already have closed input; closing it here covers exits by
			// exception.
			if (input != null){
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}
	}
	
	public String getSID(){
		return this.SID;
	}
	
	/**
	 * Walks up the parent chain of target and returns true only when baseDir is a strict ancestor,
	 * so a target equal to baseDir is rejected. Both paths are canonical so that equals can match,
	 * e.g. /sdcard/in/../b.jpg becomes /sdcard/b.jpg, which lies outside /sdcard/in.
	 */
	private static boolean isWithin(File baseDir, File target) {
		for (File f = target.getParentFile(); f != null; f = f.getParentFile()) {
			if (f.equals(baseDir))
				return true;
		}
		return false;
	}
}
