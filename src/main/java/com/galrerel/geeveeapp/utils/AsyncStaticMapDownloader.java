/*
 * Fetches a Google static map image for a location and stores a rounded rendering of it as the
 * thumbnail of a chat message. doInBackground builds the map URL from params[0] and downloads it
 * over HttpURLConnection; on a status of 400 or higher it retries the same URL with Apache
 * DefaultHttpClient. The string returned by ImageHelper.getRoundedMapStringOrNull is then written
 * to file_thumb_path of the message rows whose xml_id matches. That string stays null when every
 * attempt fails.
 */
package com.galrerel.geeveeapp.utils;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.galrerel.geeveeapp.db.provider.ChatProvider;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AsyncStaticMapDownloader extends AsyncTask<String, Void, Void>
{
	private Context context = null;
	/**
	 * Selects the chat message rows whose thumbnail column is updated.
	 */
	private String xmlid = null;
	
	public AsyncStaticMapDownloader(Context context, String xmlid)
	{
		this.context = context;
		this.xmlid = xmlid;
	}
	
	@Override
	protected Void doInBackground(String... params) 
	{
	   Bitmap b = null;
	   String str = null;
	   try
       {
		   // params[0] goes into the URL unencoded, as both the map center and the red marker
		   // position, for a 150x150 roadmap at zoom 15.
		   String mapURL = 
				   "http://maps.googleapis.com/maps/api/staticmap?center="
				   +params[0]+"&zoom=15&size=150x150&maptype=roadmap&markers=size:mid|color:red|"
				   +params[0]+"&mobile=true&sensor=false";
		   HttpURLConnection connection = 
				   (HttpURLConnection) new URL(mapURL).openConnection();
           connection.setDoInput(true);
           connection.setDoOutput(false);
           // Connect and read each time out after 30 seconds.
           connection.setConnectTimeout(30000);
           connection.setReadTimeout(30000);
           connection.setRequestMethod("GET");
           connection.connect();
           int statusCode = connection.getResponseCode();
           // Codes below 400, that is 2xx and 3xx, read the body directly from this connection.
           if(statusCode < HttpStatus.SC_BAD_REQUEST) 
           {
        	   InputStream is = connection.getInputStream();
        	   b = BitmapFactory.decodeStream(is);
        	   str = ImageHelper.getRoundedMapStringOrNull(b, 3);
        	   b.recycle();
        	   is.close();
        	   connection.disconnect();
           }
           else
           {
        	   Logger.d(AsyncStaticMapDownloader.class.getSimpleName(), "HTTP Client ERROR statuscode: "+statusCode);
        	   connection.disconnect();
        	   // The fallback requests the same mapURL; its own errors are only logged, leaving
        	   // str null.
        	   HttpClient httpclient = new DefaultHttpClient();
        	   URI uri = new URI(mapURL);
        	   HttpGet httpget = new HttpGet(uri);
        	   HttpResponse httpresponse = null;
        	   try
        	   {
        		   httpresponse = httpclient.execute(httpget);
        		   Logger.d(AsyncStaticMapDownloader.class.getSimpleName(), httpresponse.getStatusLine().toString());
        		   HttpEntity entity = httpresponse.getEntity();
        		   if(entity != null)
        		   {
        			   InputStream instream = entity.getContent();
        			   b = BitmapFactory.decodeStream(instream);
        			   str = ImageHelper.getRoundedMapStringOrNull(b, 3);
        			   b.recycle();
        			   instream.close();
        			   Logger.d(AsyncStaticMapDownloader.class.getSimpleName(), "DEFAULT HTTP CLIENT WORK FINE!!!");
        		   }
        		   else Logger.d(AsyncStaticMapDownloader.class.getSimpleName(), "ENTITY IS NULL!!!");
        	   }
        	   catch (Exception e)
        	   {
        		   Logger.d(AsyncStaticMapDownloader.class.getSimpleName(), e.toString());
        	   }
           }  
	   }
	   catch (Exception e) 
	   {
		   	e.printStackTrace();
		   	Logger.d(AsyncStaticMapDownloader.class.getSimpleName(), e.toString());
	   }
	   
	    // Runs after both success and failure, so a failed download sets file_thumb_path to null.
	    ContentValues values = new ContentValues();
	    values.put("file_thumb_path", str);
	    context.getContentResolver().update(ChatProvider.CONTENT_URI_CHAT_MESSAGES, values, "xml_id=?", new String[]{xmlid});
		
		return null;
	}
	
	protected void onPostExecute(Bitmap result)
	{
		
	}
}
