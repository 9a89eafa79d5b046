/*
 * Android bitmap utilities for the app's chat and profile images: downloading and decoding
 * pictures, masking them into rounded rectangles or white-ringed circles, shrinking photos for
 * file transfer, and writing JPEG or PNG files plus 250-pixel thumbnails into the app's
 * directories. Rounding and circle masks share one pattern: draw an opaque shape, switch the paint
 * to SRC_IN, then draw the source so only pixels inside the shape survive. The thumbnail fields
 * are shared static state: every thumbnail writer calls fillThumbnailSize on the current bitmap
 * right before ThumbnailUtils.extractThumbnail reads THUMBNAIL_WIDTH and THUMBNAIL_HEIGTH, so
 * those two calls must stay adjacent. The file-transfer entry points resolve a source path, pick
 * the private or public transfer directory, and hand the work to doCompressionWorkForFileTransfer
 * unless the file is already in place.
 */
package com.galrerel.geeveeapp.utils;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.ui.components.BadgeDrawable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageHelper {
	
	/**
	 * File-name suffixes for contact images at three sizes; only CONTACT_IMAGE_DEFAULT is read in
	 * this class, as the fallback path returned by saveVideoThumbnailToFile.
	 */
	public static final String CONTACT_IMAGE_SUFFIX_30 = "_30.png";
	public static final String CONTACT_IMAGE_SUFFIX_90 = "_90.png";
	public static final String CONTACT_IMAGE_SUFFIX_600 = "_600.png";
	public static final String CONTACT_IMAGE_DEFAULT = "default.png";
	
	/**
	 * Base edge in pixels for thumbnails; fillThumbnailSize reads it to derive the height.
	 */
	private static int THUMBNAIL_SIZE = 250;
	/**
	 * Never reassigned in this class, so thumbnails are always 250 pixels wide; only the height
	 * follows the image's aspect.
	 */
	private static int THUMBNAIL_WIDTH = THUMBNAIL_SIZE;
	private static int THUMBNAIL_HEIGTH = THUMBNAIL_SIZE;
	/**
	 * Shorter side divided by longer side of the last image passed to fillThumbnailSize; only the
	 * landscape value changes the height.
	 */
	private static float THUMBNAIL_RATE = 1f;
	
	/**
	 * Bounding box for the small circular profile image written by doWorkForProfileImage; the
	 * medium pair below is its second output.
	 */
	private static final int PROFILE_MINI_IMAGE_WIDTH = 90;
	private static final int PROFILE_MINI_IMAGE_HEIGHT = 90;
	
	private static final int PROFILE_MEDIUM_IMAGE_WIDTH = 200;
	private static final int PROFILE_MEDIUM_IMAGE_HEIGHT = 200;
	
	private static final int PROFILE_IMAGE_WIDTH = 600;
	private static final int PROFILE_IMAGE_HEIGHT = 600;
	
	/**
	 * Longest-side target for transfer photos that are 3000 pixels or more on either side; smaller
	 * oversize photos use the 1024 pair below.
	 */
	private static final int TRANSFER_BIG_IMAGE_WIDTH = 1280;
	private static final int TRANSFER_BIG_IMAGE_HEIGHT = 1280;
	
	private static final int TRANSFER_IMAGE_WIDTH = 1024;
	private static final int TRANSFER_IMAGE_HEIGHT = 1024;
	
	/**
	 * Decodes a Base64 image, writes a 250-pixel-wide JPEG thumbnail of it to the thumbnail
	 * directory under filename and returns that path. Returns null when the string is null, the
	 * bytes do not decode to a bitmap, or any step throws; the source and thumbnail bitmaps are
	 * recycled only on the success path.
	 */
	public static String saveBase64StringThumbnailToFile(Context ctx, String base64_string_bitmap, String filename, int THUMBNAIL_SIZE_DEFAULT) {
		String path = null;
		if ( base64_string_bitmap != null ) {
			try {
				byte[] decodedString = Base64.decode(base64_string_bitmap, 0);
				Bitmap bmp = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
				if ( bmp != null ) {
					// filename is appended directly to the directory, so it must carry any
					// extension the caller wants.
					String outPath = GalreRelApplication.FILES_THUMBNAILS_TRANSFER_DIR+filename;
					fillThumbnailSize(bmp.getWidth(), bmp.getHeight());
					FileOutputStream out = new FileOutputStream(outPath);
					Bitmap thumb = ThumbnailUtils.extractThumbnail(bmp, THUMBNAIL_WIDTH, THUMBNAIL_HEIGTH);
					thumb.compress(CompressFormat.JPEG, 100, out);
					out.flush();
					out.close();
					bmp.recycle();
					thumb.recycle();
					path = outPath;
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return path;
	}

	/**
	 * A null input yields the default rounded avatar resource at its own size instead of null.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap,int cornerDips) {
		if ( bitmap == null ) {
			bitmap = BitmapFactory.decodeResource(GalreRelApplication.appContext.getResources(),
					R.drawable.img_avatar_profile_rouded);
		} else {
			// Width and height are the source's own, so the whole bitmap is masked without
			// scaling.
			bitmap = getRoundedBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), cornerDips);			
		}	
		return bitmap;
	}

	/**
	 * Rounds the bitmap, or the bundled map-not-available image when it is null, encodes the
	 * result as PNG and returns it as a Base64 string; returns null only if encoding throws an
	 * IOException.
	 */
	public static String getRoundedMapStringOrDefault(Bitmap bitmap,int cornerDips) {
		String mapImage = null;
		
		if ( bitmap == null ) {
			bitmap = BitmapFactory.decodeResource(GalreRelApplication.appContext.getResources(),
					R.drawable.map_not_available);
		}
		
		try {
			Bitmap output = getRoundedBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), cornerDips);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			output.compress(CompressFormat.PNG, 100, baos);
			mapImage = Base64.encodeBytes(baos.toByteArray(), 2);
			
		} catch (IOException e) {
			e.printStackTrace();
			Logger.d(ImageHelper.class.getSimpleName(),e.toString());
		}
		
		return mapImage;

	}
	
	/**
	 * Same as getRoundedMapStringOrDefault except that a null bitmap gives null, and any
	 * exception, not just IOException, is caught and logged.
	 */
	public static String getRoundedMapStringOrNull(Bitmap bitmap,int cornerDips) {
		String mapImage = null;
		
		if ( bitmap == null ) {
			return mapImage;
		} else {
			try {
				Bitmap output = getRoundedBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), cornerDips);
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				output.compress(CompressFormat.PNG, 100, baos);
				mapImage = Base64.encodeBytes(baos.toByteArray(), 2);
				
			} catch (Exception e) {
				e.printStackTrace();
				Logger.d(ImageHelper.class.getSimpleName(),e.toString());
			}
		}

		return mapImage;

	}
	
	/**
	 * Loads the map-not-available resource and rounds its corners with a 3-pixel radius.
	 */
	public static Bitmap getDefaultMap() {
		Bitmap bitmap = BitmapFactory.decodeResource(GalreRelApplication.appContext.getResources(),
				R.drawable.map_not_available);
		bitmap = getRoundedBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), 3);
		return bitmap;
	}
	
	/**
	 * Downloads and decodes an image, then rounds it with a 3-pixel radius. The decode and size
	 * check mean a failed decode or an empty image returns null here, rather than the default
	 * avatar that getRoundedCornerBitmap would substitute for a null bitmap; an IOException also
	 * returns null.
	 */
	public static Bitmap getBitmapFromURL(String src) {
		Bitmap bitmap = null;
		try {
			URL url = new URL(src);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			Bitmap myBitmap = BitmapFactory.decodeStream(input);
			if ( myBitmap != null && myBitmap.getHeight() > 0 && myBitmap.getWidth() > 0 )
				bitmap = getRoundedCornerBitmap(myBitmap,3);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	/**
	 * Unlike the one-argument version, a stream that fails to decode yields the default avatar,
	 * because getRoundedCornerBitmap replaces a null bitmap; only an IOException returns null.
	 */
	public static Bitmap getBitmapFromURL(String src, int round) {
		Bitmap myBitmap = null;
		try {
			URL url = new URL(src);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			myBitmap = BitmapFactory.decodeStream(input);
			myBitmap = getRoundedCornerBitmap(myBitmap,round);
		} catch (IOException e) {
			e.printStackTrace();
			myBitmap = null;
		}
		return myBitmap;
	}
	
	/**
	 * Returns the decoded image unmodified, or null when decoding fails or an IOException occurs.
	 */
	public static Bitmap getBitmapNativeFromURL(String src) {
		Bitmap myBitmap = null;
		try {
			URL url = new URL(src);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			myBitmap = BitmapFactory.decodeStream(input);
		} catch (IOException e) {
			e.printStackTrace();
			myBitmap = null;
		}
		return myBitmap;
	}
	
	/**
	 * Fetches a 100x100 static road map centred on location with a red marker and returns it
	 * rounded and Base64-encoded as PNG. location is inserted into the query as given; an
	 * undecodable response becomes the default map image, and any exception returns null.
	 */
	public static String getBitmapStringFromURL(String location) {
		String bitmap = null;
		try {
			String mapURL = "http://maps.googleapis.com/maps/api/staticmap?" +
					"center="+location+"&zoom=15&size=100x100&maptype=roadmap\\" +
					"&markers=size:mid|color:red|"+
					location+"&mobile=true&sensor=false";
			URL url = new URL(mapURL);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			// A 10-second read timeout bounds how long the caller blocks on a stalled response.
			connection.setReadTimeout(10000);
			connection.connect();
			InputStream is = connection.getInputStream();
			Bitmap mapT = BitmapFactory.decodeStream(is);
			bitmap = getRoundedMapStringOrDefault(mapT, 3);
		} catch (Exception e) {
			e.printStackTrace();
			bitmap = null;
		}
		return bitmap;
	}
	
	/**
	 *  Get ThumbnailSize based on div by 2
	 */
	private static int calculateResize(long length) {
		int size = 1;
		if ( length > 300000 ) 
			size = 2;
		else if ( length > 600000 ) 
			size = 4;
		else if ( length > 1000000 )
			size = 8;
		else if ( length > 2000000 )
			size = 16;
		else if ( length > 3000000 )
			size = 32;
		return size;
	}
	
	/**
	 * Creates a width x height ARGB bitmap, paints an opaque rounded rectangle with corner radius
	 * pixels, then draws the source so only pixels inside that shape are kept and the corners stay
	 * transparent. The same rect is used as source and destination, so the source's top-left width
	 * x height region is copied at its own scale.
	 */
	public static Bitmap getRoundedBitmap(Bitmap sourceBitmap, int width, int height, int pixels) {
		Bitmap dest = Bitmap.createBitmap(width, 
				 height, Config.ARGB_8888);
		Canvas canvas = new Canvas(dest);
		canvas.drawARGB(0, 0, 0, 0);
		
		final int color = Color.BLACK;
		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);
		
		final Rect rect = new Rect(0, 0, width, height);
		final RectF rectF = new RectF(rect);
		final float roundPx = pixels;
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		
		// Set only after the mask is drawn: SRC_IN keeps the source only where the destination
		// already has alpha, which is the rounded rectangle.
		paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
		canvas.drawBitmap(sourceBitmap, rect, rect, paint);
		
		return dest;
	}
	
	/**
	 * Same masking as getRoundedBitmap, followed by a 3-pixel white outline with the same corner
	 * radius.
	 */
	private static Bitmap getRoundedBitmapWithBorders(Bitmap sourceBitmap, int width, int height, int pixels) {
		Bitmap dest = Bitmap.createBitmap(width, 
				 height, Config.ARGB_8888);
		Canvas canvas = new Canvas(dest);
		canvas.drawARGB(0, 0, 0, 0);
		
		final int color = Color.BLACK;
		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);
		
		final Rect rect = new Rect(0, 0, width, height);
		final RectF rectF = new RectF(rect);
		final float roundPx = pixels;
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		
		paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
		canvas.drawBitmap(sourceBitmap, rect, rect, paint);
		
		Paint paint2 = new Paint();
		int strokeWidth = 3;
        paint2.setAntiAlias(true);
        paint2.setColor(Color.WHITE); //white
        paint2.setStrokeWidth(strokeWidth);
        paint2.setAntiAlias(true);
        paint2.setStrokeCap(Cap.BUTT);
        paint2.setStyle(Paint.Style.STROKE);
        // Insetting the outline rectangle by 1 pixel keeps more of the centred stroke inside the
        // bitmap and the mask.
        RectF outerrec = new RectF(1, 1, width-1, (height)-1);
        canvas.drawRoundRect(outerrec, roundPx, roundPx, paint2);
		
		return dest;
	}
	
	/**
	 * Scales the whole source to fill width x height, clips it to a circle of the given radius
	 * centred in that area and draws a 3-pixel white ring just inside the edge. A null bitmap
	 * returns the default rounded avatar at its resource size, not width x height.
	 */
	public static Bitmap getCroppedBitmap(Bitmap bitmap, int width, int height, int radius) {
		Bitmap output = null;

		if ( bitmap == null ) {
			output = BitmapFactory.decodeResource(GalreRelApplication.appContext.getResources(),
					R.drawable.img_avatar_profile_rouded);
		} else {
			output = Bitmap.createBitmap(width, height, Config.ARGB_8888);
			Canvas canvas = new Canvas(output);

			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, width, height);

			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			canvas.drawCircle(width/2, height/2, radius, paint);
			paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
			canvas.drawBitmap(bitmap, null, rect, paint);
			Paint paint2 = new Paint();
			int strokeWidth = 3;
			paint2.setAntiAlias(true);
			paint2.setColor(Color.WHITE); //white
			paint2.setStrokeWidth(strokeWidth);
			paint2.setAntiAlias(true);
			paint2.setStrokeCap(Cap.BUTT);
			paint2.setStyle(Paint.Style.STROKE);
			// Radius minus 2 with a 3-pixel stroke places the ring from 0.5 to 3.5 pixels inside
			// the mask edge, so the circle does not cut it off.
			canvas.drawCircle(width/2, height/2, radius-2, paint2);
		}
		
		return output;
	}
	
	/**
	 * Circular crop at the bitmap's own size with radius half the width. A square image gets a
	 * full inscribed circle, while for a 90x45 image the circle of radius 45 centred at (45, 22)
	 * runs past the top and bottom edges. The input must not be null.
	 */
	public static Bitmap getCroppedBitmapDefault(Bitmap bitmap) {
		int px = bitmap.getWidth();
		int pxheight = bitmap.getHeight();
		int pxmid = px/2;
		
		Bitmap output = Bitmap.createBitmap(px, pxheight, Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, px, pxheight);
		
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawCircle(px/2, pxheight/2, pxmid, paint);
		paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
		canvas.drawBitmap(bitmap, null, rect, paint);
		Paint paint2 = new Paint();
		int strokeWidth = 2;
        paint2.setAntiAlias(true);
        paint2.setColor(Color.WHITE); //white
        paint2.setStrokeWidth(strokeWidth);
        paint2.setAntiAlias(true);
        paint2.setStrokeCap(Cap.BUTT);
        paint2.setStyle(Paint.Style.STROKE);
        // With stroke 2, the ring at pxmid-1 spans pxmid-2 to pxmid and ends exactly on the mask
        // edge.
        canvas.drawCircle(px/2, pxheight/2, pxmid-1, paint2);
		
		return output;
	}

	/**
	 * Reads only the image header through inJustDecodeBounds, so no pixel memory is allocated, and
	 * logs the options' density and the decoded dimensions; nothing is returned.
	 */
	public static void getDecodedBounds(Uri selectedUri) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        
        try {
        	BitmapFactory.decodeStream(
        			GalreRelApplication.appContext.getContentResolver().openInputStream(selectedUri), null, opts);
        	Logger.i("GalreRelImageDecoder","Density:"+opts.inDensity+" - Width:"+opts.outWidth+" - Height:"+opts.outHeight);
        } catch (Exception e) {
        	e.printStackTrace();
        }				
	}
	
	/**
	 * Circular crop sized from the screen. The side is 110 dp on high-density screens and 160 dp
	 * otherwise, converted with the display density: density 1.5 gives (int)(110*1.5) = 165 pixels
	 * and density 2.0 gives 320. A null bitmap returns the default rounded avatar instead.
	 */
	public static Bitmap getCroppedBitmap(Bitmap bitmap) {
		int side = 0;

		Bitmap output = null;
		int densityFactor = GalreRelApplication.appContext.getResources()
				.getDisplayMetrics().densityDpi;
		float density = GalreRelApplication.appContext.getResources()
				.getDisplayMetrics().density;
		switch (densityFactor) {
		case DisplayMetrics.DENSITY_HIGH:
			side = (int) (110f*density);
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			side = (int) (160f*density);
			break;
		case DisplayMetrics.DENSITY_LOW:
		case DisplayMetrics.DENSITY_TV:
		case DisplayMetrics.DENSITY_XHIGH:
		case DisplayMetrics.DENSITY_XXHIGH:
		case DisplayMetrics.DENSITY_XXXHIGH:
		default:
			side = (int) (160f*density);
			break;
		}

		int pxmid = side/2;

		if ( bitmap == null ) {
			output = BitmapFactory.decodeResource(GalreRelApplication.appContext.getResources(),
					R.drawable.img_avatar_profile_rouded);
		} else {
			output = Bitmap.createBitmap(side, side, Config.ARGB_8888);
			Canvas canvas = new Canvas(output);

			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, side, side);

			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			canvas.drawCircle(side/2, side/2, pxmid, paint);
			paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
			canvas.drawBitmap(bitmap, null, rect, paint);
			Paint paint2 = new Paint();
			int strokeWidth = 3;
			paint2.setAntiAlias(true);
			paint2.setColor(Color.WHITE); //white
			paint2.setStrokeWidth(strokeWidth);
			paint2.setAntiAlias(true);
			paint2.setStrokeCap(Cap.BUTT);
			paint2.setStyle(Paint.Style.STROKE);
			canvas.drawCircle(side/2, side/2, pxmid-2, paint2);
		}
		
		return output;
	}

	/**
	 * Derives the thumbnail height from the image's aspect. A landscape image gets 250 times the
	 * ratio, so 1000x500 gives rate 0.5 and a 250x125 thumbnail. Portrait and square images get
	 * 250x250, which extractThumbnail fills by centre-cropping.
	 */
	private static void fillThumbnailSize(int width, int height) {
		if ( width < height ) {
			THUMBNAIL_RATE = (float)width/height;
			THUMBNAIL_HEIGTH = THUMBNAIL_SIZE;
		} else if ( width > height ) {
			THUMBNAIL_RATE = (float)height/width;
			THUMBNAIL_HEIGTH = (int)(THUMBNAIL_SIZE * THUMBNAIL_RATE);
		} else {
			THUMBNAIL_RATE = 1;
			THUMBNAIL_HEIGTH = THUMBNAIL_SIZE;
		}
	}

	/**
	 * Applies the same white-ringed circle crop as getCroppedBitmapDefault and writes the result
	 * as PNG to the thumbnail directory. The file is named by the current time in milliseconds,
	 * with no extension. Returns its absolute path, or null when the file cannot be written.
	 */
	public static String getCroppedImageAndSave(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int pxmid = width/2;
		
		Bitmap output = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, width, height);
		
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawCircle(width/2, height/2, pxmid, paint);
		paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
		canvas.drawBitmap(bitmap, null, rect, paint);
		Paint paint2 = new Paint();
		int strokeWidth = 2;
        paint2.setAntiAlias(true);
        paint2.setColor(Color.WHITE); //white
        paint2.setStrokeWidth(strokeWidth);
        paint2.setAntiAlias(true);
        paint2.setStrokeCap(Cap.BUTT);
        paint2.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(width/2, height/2, pxmid-1, paint2);
        
        String fileName = String.valueOf(System.currentTimeMillis());
        String filepath = GalreRelApplication.FILES_THUMBNAILS_TRANSFER_DIR+fileName;
        
        FileOutputStream out;
        String returnPath = null;
		try {
			out = new FileOutputStream(filepath);
			output.compress(CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
			output.recycle();
			returnPath = new File(filepath).getAbsolutePath();
		} catch (FileNotFoundException e) {
			return returnPath;
		} catch (IOException e) {
			return returnPath;
		}
        
		return returnPath;
	}
	
	/**
	 * Looks up a MediaStore image by id, decodes its file, applies the stored orientation as a
	 * rotation and rescales it to a longer side of 1024. Returns null when no row matches or
	 * decoding fails. If building the transformed bitmap throws an Exception, the unrotated
	 * decoded bitmap is returned, because the exception is swallowed.
	 */
	public static Bitmap getImageById(String imageId, Context context) {
		Cursor c = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] {MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION},
				MediaStore.Images.Media._ID+" = ?",
				new String[] {imageId},
				null);
		Bitmap image = null;
		if (c.moveToFirst()) {
		    String path = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
		    try {
		    	Matrix matrix = new Matrix();
		    	// The rotation is added first and the scale after it; since the scale is uniform,
		    	// the order does not change the final size.
		    	matrix.postRotate(c.getInt(c.getColumnIndex(MediaStore.Images.Media.ORIENTATION)));
		    	image = BitmapFactory.decodeFile(path);
		    	float height = image.getHeight();
		    	float width = image.getWidth();
		        float imgRatio = width/height;
		        float maxHeight = TRANSFER_IMAGE_HEIGHT;
		        float maxWidth = TRANSFER_IMAGE_WIDTH;
		        // The longest side is scaled to 1024, which can enlarge small images. Example:
		        // 500x800 scales by 1.28 to 640x1024.
		        if(imgRatio < 1) {
		       // width is less than height; so
		    	   float alterrate = maxHeight/height;
		    	   matrix.postScale(alterrate, alterrate);
		        } else {
		    	   float alterrate = maxWidth/width;
			       matrix.postScale(alterrate, alterrate);
		        }
		    	image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
		    } catch (Exception e) {}
		}
		c.close();
		return image;
	}
	
	/**
	 * Converts dp to pixels with densityDpi/160, truncating toward zero; for example, 10 dp at 480
	 * dpi gives 30 px and 10.5 dp at 240 dpi gives 15 px.
	 */
	public static int convertDpToPixel(float dp){
	    Resources resources = GalreRelApplication.appContext.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float px = dp * (metrics.densityDpi / 160f);
	    return (int) px;
	}

	/**
	 * Update the count on top of the icon. Call it when you need to
	 * set the badge
	 *   
	 * @param context the context
	 * @param icon the LayerDrawable icon 
	 * @param count the number to show
	 */
	public static void setBadgeCount(Context context, LayerDrawable icon, int count) {

	    BadgeDrawable badge;

	    // Reuse drawable if possible
	    Drawable reuse = icon.findDrawableByLayerId(R.id.ic_badge);
	    // Any drawable in the badge slot that is not a BadgeDrawable is replaced by a new badge.
	    if (reuse != null && reuse instanceof BadgeDrawable) {
	        badge = (BadgeDrawable) reuse;
	    } else {
	        badge = new BadgeDrawable(context);
	    }

	    badge.setCount(count);
	    // mutate gives this icon its own drawable state, so the badge change does not spread to
	    // other users of the same resource.
	    icon.mutate();
	    icon.setDrawableByLayerId(R.id.ic_badge, badge);
	}
	
	/**
	 * Decodes the image at the given file path through the content resolver and writes the two
	 * circular profile images. As a static synchronized method, it runs one at a time with the
	 * other synchronized methods of this class; exceptions, including those caused by a failed
	 * decode, are only printed.
	 */
	public static synchronized void processProfileImage(String selectedImagePath, String outMiniPath, String outMediumPath) {
		Bitmap bitmap = null;
		try {
			final File f = new File(selectedImagePath);
			bitmap = BitmapFactory.decodeStream(GalreRelApplication.appContext.getContentResolver()
					.openInputStream(Uri.fromFile(f)), null, null );
			doWorkForProfileImage(bitmap, outMiniPath, outMediumPath);
			bitmap.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Variant for an already decoded bitmap; the bitmap is recycled afterwards, so callers must
	 * not use it again.
	 */
	public static synchronized void processProfileImage(Bitmap bitmap,String outMiniPath, String outMediumPath) {
		try {
			doWorkForProfileImage(bitmap,outMiniPath, outMediumPath);
			bitmap.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes two circular PNGs from one source: the first scaled to fit 90x90 into outMiniPath,
	 * the second scaled to fit 200x200 into outMediumPath. Each pass scales by the box edge over
	 * the longer side. For example, 400x200 becomes 90x45, then 200x100, before
	 * getCroppedBitmapDefault masks it. Both passes read the original bitmap, so it stays
	 * unrecycled until the finally block.
	 */
	private static synchronized void doWorkForProfileImage(Bitmap bitmap,String outMiniPath, String outMediumPath) {
		Bitmap output = null;
		Bitmap thumb = null;
		try {

			Matrix mat = new Matrix();

			float actualHeight = bitmap.getHeight();
			float actualWidth = bitmap.getWidth();
			float ratio = actualWidth/actualHeight;
			
			File pathfile = new File(outMiniPath);
			FileOutputStream out = new FileOutputStream(pathfile);

			float imgRatio = actualWidth / actualHeight;
			float maxHeight = PROFILE_MINI_IMAGE_HEIGHT;
			float maxWidth = PROFILE_MINI_IMAGE_WIDTH;
						
			// The box test checks each side separately, so a 60x120 image is still scaled, by
			// 90/120 = 0.75 to 45x90.
			if(actualHeight > maxHeight || actualWidth > maxWidth) 
	        {
				if(imgRatio < 1) {
	               // width is less than height; so
	                imgRatio = maxHeight / actualHeight;
	               mat.postScale(imgRatio, imgRatio);
	            } else if(imgRatio > 1) {
	               imgRatio = maxWidth / actualWidth;
	               mat.postScale(imgRatio, imgRatio);
	            } else {
	               // otherwise, its a square
	               float alterrate = maxHeight/actualHeight;
	               mat.postScale(alterrate, alterrate);
	            }
				thumb = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
	        } else {
	        	// An image already inside the box is used as is, so thumb and bitmap are then the
	        	// same object.
	        	thumb = bitmap;
	        }

			output = getCroppedBitmapDefault(thumb);
			output.compress(CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
			output.recycle();
			//2nd
			
			File pathfile2 = new File(outMediumPath);
			FileOutputStream out2 = new FileOutputStream(pathfile2);
			// reset clears the first pass's scale, so the medium pass starts from the identity
			// matrix.
			mat.reset();
			imgRatio = actualWidth / actualHeight;
			maxHeight = PROFILE_MEDIUM_IMAGE_HEIGHT;
			maxWidth = PROFILE_MEDIUM_IMAGE_WIDTH;
			
			if(actualHeight > maxHeight || actualWidth > maxWidth) 
	        {
	            if(imgRatio < 1) {
	               // width is less than height; so
	                imgRatio = maxHeight / actualHeight;
	               mat.postScale(imgRatio, imgRatio);
	            } else if(imgRatio > 1) {
	               imgRatio = maxWidth / actualWidth;
	               mat.postScale(imgRatio, imgRatio);
	            } else {
	               // otherwise, its a square
	               imgRatio = maxHeight / actualHeight;
	               mat.postScale(imgRatio, imgRatio);
	            }
				thumb = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
	        } else {
	        	thumb = bitmap;
	        }

			output = getCroppedBitmapDefault(thumb);
			output.compress(CompressFormat.PNG, 100, out2);
			out2.flush();
			out2.close();
			output.recycle();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			// The source and the last thumb are recycled whether or not an exception occurred;
			// when no scaling was needed they are the same bitmap.
			bitmap.recycle();
			thumb.recycle();
		}
	}
	
	/**
	 * Reads the EXIF orientation, rotates by 90, 180 or 270 degrees to match, and shrinks oversize
	 * photos. It writes a JPEG to outPath, then a 250-pixel-wide thumbnail of the written bitmap
	 * to thumbnailPath. Photos with a side over 1024 get a longer side of 1024, or 1280 if a side
	 * is 3000 or more, and are saved at quality 70; others stay at quality 100. Failures are only
	 * logged, and the method returns nothing.
	 */
	private static void doCompressionWorkForFileTransfer(String selectedImagePath, String outPath,String thumbnailPath)	 {
		Matrix mat = new Matrix();
		int rotate = 0;
		try {
			ExifInterface exif = new ExifInterface(selectedImagePath);
			// A missing tag reads as 1, which matches none of the cases and leaves rotate at 0;
			// every other value besides the three rotations, mirrored ones included, is left
			// unrotated too.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
	
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;
	
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;
	
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;
	
			default:
				break;
			}
			
			Bitmap bitmap = BitmapFactory.decodeFile(selectedImagePath);
				
			float actualHeight = bitmap.getHeight();
			float actualWidth = bitmap.getWidth();
			float imgRatio = actualWidth / actualHeight;
			float maxHeight = TRANSFER_IMAGE_HEIGHT;
			float maxWidth = TRANSFER_IMAGE_WIDTH;
			
			int COMPRESSION_RATE = 100;
			boolean recycle = false;
			if ( rotate > 0 ) {
				mat.postRotate(rotate);
				recycle = true;
			}
			
			// Example: a 4000x3000 photo passes the 3000 test and is scaled by 1280/4000 = 0.32 to
			// 1280x960; a 2000x1500 photo is scaled by 1024/2000 = 0.512 to 1024x768.
			if ( actualHeight > TRANSFER_IMAGE_HEIGHT || actualWidth > TRANSFER_IMAGE_WIDTH ) {
				if ( actualHeight >= 3000 || actualWidth >= 3000 ) {
					maxHeight = TRANSFER_BIG_IMAGE_HEIGHT;
					maxWidth = TRANSFER_BIG_IMAGE_WIDTH;
				}				

		          COMPRESSION_RATE = 70;
		        // The factor comes from the unrotated dimensions; because the scale is uniform,
		        // the longer side ends at the same length after rotation.
		        if(imgRatio < 1) {
		        	float alterrate = maxHeight/actualHeight;
		        	mat.postScale(alterrate, alterrate);
		        	recycle = true;
		         } else {
		        	float alterrate = maxWidth/actualWidth;
		        	mat.postScale(alterrate, alterrate);
		        	recycle = true;
		        }
			}
			

			// A new bitmap is built only when a rotation or scale was added; otherwise the matrix
			// is identity and the decoded bitmap is saved directly.
			if ( recycle ) {
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
				Logger.d(ImageHelper.class.getSimpleName(), "Rotating Bitmap Matrix...");
			}
			
			FileOutputStream out = new FileOutputStream(outPath);
			bitmap.compress(CompressFormat.JPEG, COMPRESSION_RATE, out);
			out.close();
		
			// The thumbnail is taken from the rotated, scaled bitmap, so it matches the
			// orientation of the saved file.
			fillThumbnailSize(bitmap.getWidth(), bitmap.getHeight());
			FileOutputStream out2 = new FileOutputStream(thumbnailPath);
			Bitmap thumb = ThumbnailUtils.extractThumbnail(bitmap, THUMBNAIL_WIDTH, THUMBNAIL_HEIGTH);
			thumb.compress(CompressFormat.JPEG, 100, out2);
			out2.close();
			bitmap.recycle();
			thumb.recycle();
		} catch(Exception e) {
			Logger.d(ImageHelper.class.getSimpleName(), e.toString());
		}
	}

	/**
	 * Makes a thumbnail only when thumbPath does not exist yet, using a video frame for files
	 * ChatUtils classifies as video and a full decode otherwise. Unlike the other writers here, it
	 * lets exceptions propagate to the caller.
	 */
	public static synchronized void doThumbnailCreation(String selectedImagePath, String thumbPath) throws Exception {
		
		final File file = new File(thumbPath);
		if ( !file.exists() ) {
			final int fileType = ChatUtils.getFileType(selectedImagePath);
			Bitmap bitmap = null;
			// 1 is the video file type
			if ( fileType == 1 ) {
				bitmap = ThumbnailUtils.createVideoThumbnail(selectedImagePath, 1);
			} else {
				bitmap = BitmapFactory.decodeFile(selectedImagePath);
			}
			fillThumbnailSize(bitmap.getWidth(), bitmap.getHeight());
			FileOutputStream out2 = new FileOutputStream(thumbPath);
			Bitmap thumb = ThumbnailUtils.extractThumbnail(bitmap, THUMBNAIL_WIDTH, THUMBNAIL_HEIGTH);
			thumb.compress(CompressFormat.JPEG, 100, out2);
			out2.close();
			bitmap.recycle();
			thumb.recycle();
		}
	}

	/**
	 * Resolves the Uri to a file path, first through the MediaStore data column and then through
	 * JFileUtils.getPath, and returns null if neither works. Files already in the app's media
	 * directory only get a thumbnail and keep their own path; if that thumbnail step throws, the
	 * file is compressed like any other.
	 */
	public static String getSelectedPhotoCompressedForFileTransfer(Context ctx, Uri selectedImageUri,boolean privateMode) {
		String selectedImagePath = JFileUtils.getRealPathFromURI(ctx, selectedImageUri, MediaStore.Images.Media.DATA);

		if (selectedImagePath == null) {
			selectedImagePath = JFileUtils.getPath(ctx, selectedImageUri);
		}
		
		if ( selectedImagePath == null ) {
			return null;
		} else {
			final File f = new File(selectedImagePath);
			// The copy keeps the source file name in the private or public transfer directory, and
			// the thumbnail uses the same name in the thumbnail directory.
			String outPath = ((privateMode)?GalreRelApplication.FILES_TRANSFER_PRIVATE_DIR:GalreRelApplication.FILES_TRANSFER_DIR)+f.getName();
			String thumbnailPath = GalreRelApplication.FILES_THUMBNAILS_TRANSFER_DIR+f.getName();
			
			if ( JFileUtils.isMediaInGVDirectory(selectedImagePath) ) {
				try {
					doThumbnailCreation(selectedImagePath, thumbnailPath);
					return selectedImagePath;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			doCompressionWorkForFileTransfer(selectedImagePath, outPath, thumbnailPath);
			
			// outPath is returned whether or not the compression step wrote the file.
			selectedImagePath = outPath;
			return selectedImagePath;
		}
	}
	
	/**
	 * Path-based variant: a path that contains the public transfer directory is returned
	 * unchanged, with no compression or thumbnail; any other path is compressed into the chosen
	 * directory.
	 */
	public static String getSelectedPhotoCompressedForFileTransfer(Context ctx, String selectedImagePath,boolean privateMode) {
		if ( selectedImagePath == null ) {
			return null;
		} else {
			final File f = new File(selectedImagePath);
			if ( selectedImagePath.contains(GalreRelApplication.FILES_TRANSFER_DIR) ) {
				return selectedImagePath;
			}
			String outPath = ((privateMode)?GalreRelApplication.FILES_TRANSFER_PRIVATE_DIR:GalreRelApplication.FILES_TRANSFER_DIR)+f.getName();
			String thumbnailPath = GalreRelApplication.FILES_THUMBNAILS_TRANSFER_DIR+f.getName();
			
			doCompressionWorkForFileTransfer(selectedImagePath, outPath, thumbnailPath);
			
			selectedImagePath = outPath;
			return selectedImagePath;
		}
	}
	
	/**
	 * Saves a captured bitmap as a quality-100 JPEG at path, then rotates and shrinks that same
	 * file in place and writes its thumbnail. The thumbnail path swaps the transfer directory for
	 * the thumbnail directory, so path is expected to lie under the directory that matches
	 * privateMode. A failed first write is only printed.
	 */
	public static String getTakedPhotoCompressedForFileTransfer(String path,Bitmap bitmap,boolean privateMode) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			bitmap.compress(CompressFormat.JPEG, 100, out);
			out.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		String thumbPath = path.replace((privateMode)?GalreRelApplication.FILES_TRANSFER_PRIVATE_DIR:GalreRelApplication.FILES_TRANSFER_DIR, GalreRelApplication.FILES_THUMBNAILS_TRANSFER_DIR);
		
		ImageHelper.doCompressionWorkForFileTransfer(path, path, thumbPath);
		
		return path;
	}
	
	/**
	 * Same as above for a photo already on disk: rotates and shrinks it in place and writes its
	 * thumbnail beside the matching transfer path.
	 */
	public static String getTakedPhotoFromPathCompressedForFileTransfer(String path,boolean privateMode) {
		String thumbPath = path.replace((privateMode)?GalreRelApplication.FILES_TRANSFER_PRIVATE_DIR:GalreRelApplication.FILES_TRANSFER_DIR, GalreRelApplication.FILES_THUMBNAILS_TRANSFER_DIR);
		doCompressionWorkForFileTransfer(path, path, thumbPath);
		
		return path;
	}
	
	
	/**
	 * Writes a 250-pixel-wide JPEG thumbnail of a video frame to the thumbnail directory, named by
	 * the current time, and returns its absolute path. A null bitmap returns null, while a write
	 * failure returns the default contact image path in the private files directory.
	 */
	public static String saveVideoThumbnailToFile(Bitmap bmp) {
		if ( bmp == null ) return null;
		String filename = String.valueOf(System.currentTimeMillis());
		File file = new File ( GalreRelApplication.FILES_THUMBNAILS_TRANSFER_DIR+filename+".jpg");
		fillThumbnailSize(bmp.getWidth(), bmp.getHeight());
		Bitmap thumb = ThumbnailUtils.extractThumbnail(bmp, THUMBNAIL_WIDTH, THUMBNAIL_HEIGTH);
		try {
			FileOutputStream out = new FileOutputStream(file);
			thumb.compress(CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return GalreRelApplication.PRIVATE_FILES_DIR+ImageHelper.CONTACT_IMAGE_DEFAULT;
		} catch (IOException e) {
			e.printStackTrace();
			return GalreRelApplication.PRIVATE_FILES_DIR+ImageHelper.CONTACT_IMAGE_DEFAULT;
		}
		
		return file.getAbsolutePath();
	}
	
}
