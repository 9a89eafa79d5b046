/*
 * Transcodes a video to 640x360 H.264 via ffmpeg on a background thread and reports the result
 * through a GVideoCallback. compressVideo stores the paths and callback in fields and deletes any
 * old output. The thread then reads the rotation metadata, appends a matching rotation filter,
 * fills in the paths and runs the command with FfmpegController. Output lines are scanned for
 * error text, and when the process ends the callback gets a success flag and a message built from
 * the output path.
 */
package com.galrerel.geeveeapp.utils.gvideo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import com.galrerel.geeveeapp.utils.Logger;

import java.io.File;

import org.ffmpeg.android.FfmpegController;
import org.ffmpeg.android.ShellUtils;

public class GVideo 
{
	private Context  mContext=null;
	private File     fileTmp=null;
	private File     fileAppRoot=null;
	private String   fileIn="";
	private String   fileOut="";
	private GVideoCallback videoCallback=null;
	private String lastError="";
	private String lastLine="";
	
	public GVideo(Context context)
	{
		mContext=context;
		fileTmp=mContext.getCacheDir();
		fileAppRoot=new File(mContext.getApplicationInfo().dataDir);
	}		
	
	/**
	 * Replaces every space with the marker #SPACE, so a path containing spaces stays one
	 * space-free token inside the command string.
	 */
	private String secureString(String filename)
	{
		return filename.replace(" ", "#SPACE");
	}
	
	/**
	 * Each call overwrites the shared fields that the worker thread and shell callbacks read, so a
	 * later call on the same instance replaces what an unfinished one uses.
	 */
	public void compressVideo(String in, final String out, GVideoCallback callback)
	{
		this.fileIn=in;
		this.fileOut=out;		
		this.videoCallback=callback;
		this.lastError="";			
		
		File file=new File(fileOut);
		file.delete();
		
        new Thread() 
        {
            @SuppressLint({ "InlinedApi", "NewApi", "DefaultLocale" })
			public void run() 
            {
            	try
            	{
                    int rotation=0;
                    // Rotation is read only on API 17 and up; a missing or non-numeric value
                    // leaves it at 0, so no filter is added.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) 
                    {
                        MediaMetadataRetriever m = new MediaMetadataRetriever();
                        m.setDataSource(fileIn);
                        String r = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                        try
                        {
                        	rotation=Integer.parseInt(r);
                        }
                        catch(NumberFormatException ex){ex.printStackTrace();
                        }catch(NullPointerException ex){ex.printStackTrace();}
                        
                        // ffmpeg transpose: 1 = 90 degrees clockwise, 2 = 90 degrees counter-clockwise
                        if (rotation==90)       rotation=1;
                        else if(rotation==270)  rotation=2;
                        
                        m.release();
                    }                                		
                    
                    String compressCommand=CompressYouTube480p;
                    // A rotation filter is added only for a rotated source.
                    if (rotation==180) compressCommand+=" -vf hflip,vflip";
                    else if (rotation!=0) compressCommand+=" -vf transpose="+rotation;                    
                    // For example, a source tagged 90 degrees yields the base command plus " -vf
                    // transpose=1 -sws_flags fast_bilinear -c:a copy #FILEOUT", with the audio
                    // copied unchanged.
                    compressCommand+=" -sws_flags fast_bilinear -c:a copy "+"#FILEOUT";
                    compressCommand=compressCommand.replace("#FILEIN", secureString(fileIn));
                    compressCommand=compressCommand.replace("#FILEOUT", secureString(fileOut));
                    		                
	            	FfmpegController fc=new FfmpegController(fileTmp, fileAppRoot);
	                fc.directExec(compressCommand, new ShellUtils.ShellCallback() 
	                {
		    		    public void shellOut(String shellLine) 
		    		    {
		    		    	lastLine=shellLine;
		    		    	if (shellLine.toLowerCase().contains("no such file"))
		    		    		lastError=shellLine;
		    		    	else if (shellLine.toLowerCase().contains("invalid argument"))
		    		    		lastError=shellLine;
		    		    	
		    		    	Logger.d("ffmpeg", lastLine);
		    		    }
	                    public void processComplete(int exitValue) 
	                    {
	                    	// On failure the message is the output path followed by the last
	                    	// matched error line, or by the last output line if none matched; on
	                    	// success it is just the output path.
	                    	boolean s=exitValue==0;
	                    	
	                    	if (!s)
	                    	{
	                    		if (lastError.equals(""))lastError=lastLine;
	                    		lastError=out+" "+lastError;
	                    	}else lastError=out;                    		
	                    	
	                    	videoCallback.onComplete(s, lastError);
	                   }
	                });                    
            	}
            	catch(Exception ex)
            	{
            		videoCallback.onComplete(false, ex.getMessage());
            	}
            }
        }.start();
	}
	
	private static final String CompressYouTube480p  = "-y -i #FILEIN -strict -2 -preset ultrafast -vcodec libx264 -b:v 640k -vsync 2 -s 640x360";
}
