/*
 * Binds rows of a group chat message cursor to list item views, with sticky headers that group
 * messages by local calendar day. newView picks a layout from message_type and direction, and
 * bindView sends each row to a text, file, map or nudge binder, then to the time and sender or
 * delivery-status binders. Audio notes share one MediaPlayer and a set of fields that point at the
 * widgets of the playing row; a Handler runnable refreshes them every 100 ms. Click listeners
 * forward downloads, cancels, resends and receipts to the XMPPChatAdapter, so
 * setChatServiceAdapter must be called before any of these can run.
 */
package com.galrerel.geeveeapp.ui.chat.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.text.method.ArrowKeyMovementMethod;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.PrivacySettingsHelper;
import com.galrerel.geeveeapp.db.provider.ChatProvider;
import com.galrerel.geeveeapp.services.xmpp.XMPPChatAdapter;
import com.galrerel.geeveeapp.ui.chat.ChatRoomActivity;
import com.galrerel.geeveeapp.ui.chat.ChatVcard;
import com.galrerel.geeveeapp.ui.components.MediaGallery;
import com.galrerel.geeveeapp.utils.AsyncStaticMapDownloader;
import com.galrerel.geeveeapp.utils.AsyncThumbnailGenerator;
import com.galrerel.geeveeapp.utils.Base64;
import com.galrerel.geeveeapp.utils.ChatUtils;
import com.galrerel.geeveeapp.utils.JFileUtils;
import com.galrerel.geeveeapp.utils.Logger;
import com.galrerel.geeveeapp.utils.TimeUtils;

import io.renmefen.emoji.EmojiconTextView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class GroupChatMessagesCursorAdapterV2 extends CursorAdapter implements StickyListHeadersAdapter{

	/**
	 * Used for system services, resources, starting activities and the content resolver; the
	 * context menu code also checks whether it is a ChatRoomActivity.
	 */
	private Context mContext = null;

	private LayoutInflater inflater;
	
    /**
     * Stays null until setChatServiceAdapter is called; playAudio, stopAudio with a positive ttl
     * and every network listener dereference it.
     */
    private XMPPChatAdapter xmppServiceAdapter;


	/**
	 * No cursor is passed and flags are 0, so rows appear only after a cursor is supplied through
	 * swapCursor; the display density read here scales thumbnails in bindPreview.
	 */
	public GroupChatMessagesCursorAdapterV2(Context context) {
		super(context, null, 0);
		mContext = context;
		Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		this.density = outMetrics.density;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Must be called before audio playback or any download, cancel or resend click, or those calls
	 * throw NullPointerException.
	 */
	public void setChatServiceAdapter(XMPPChatAdapter xmppServiceAdapter) {
		this.xmppServiceAdapter = xmppServiceAdapter;
	}


    /**
     * Reuses convertView when possible and keeps the date TextView in a HeaderViewHolder tag, so
     * recycled headers skip findViewById.
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.layout_chat_room_row_header, parent, false);
            holder.header = (TextView) convertView.findViewById(R.id.tvDate);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        //set header text as date
        if(getHeaderStringFromCursor(position).equals(" ")){
            holder.header.setText("Empty Date");
        }else {
            holder.header.setText(getHeaderStringFromCursor(position));
        }

        return convertView;
    }

    /**
     * Rows with equal ids share one header, so this must change exactly where the header text
     * changes day.
     */
    @Override
    public long getHeaderId(int position) {
        // Messages are grouped by local day
        return getHeaderIdFromCursor(position);
    }


    /**
     * Captured once when the adapter is created, so day boundaries follow the zone in effect at
     * that time.
     */
    TimeZone tz = TimeZone.getDefault();

    /**
     * Adds the zone offset before truncating to whole days. Example: dateMs 180,000,000 is 50 h
     * after the epoch; with an offset of +1 h it becomes 51 h, giving day 2; with −3 h it becomes
     * 47 h, giving day 1, so that message falls on the previous local day. Returns 0 when there is
     * no open cursor.
     */
    private long getHeaderIdFromCursor(int position){
        if(getCursor() == null || getCursor().isClosed()){
            return 0;
        }

        // Moves the same cursor the adapter binds rows from and leaves it at this position.
        getCursor().moveToPosition(position);
        long dateMs = getCursor().getLong(
                getCursor().getColumnIndex("date"));

        return TimeUnit.MILLISECONDS.toDays(dateMs + tz.getOffset(dateMs));
    }

    /**
     * Formats the same "date" column used for the header id, so the text and the grouping agree.
     */
    private String getHeaderStringFromCursor(int position){
        String formattedGroupDate = "";
        if(getCursor() == null || getCursor().isClosed()){
            return formattedGroupDate;
        }

        getCursor().moveToPosition(position);
        long date = getCursor().getLong(
                getCursor().getColumnIndex("date"));

        formattedGroupDate = getFormattedGroupDate(date);

        return formattedGroupDate;
    }

    class HeaderViewHolder {
        TextView header;
    }

    /**
     * CursorAdapter has already moved the cursor to the row being bound.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        bindMessageContent(view, cursor);
    }

    /**
     * Type 6 rows get the advice layout whatever their direction; otherwise direction 0 is
     * incoming and any other value is outgoing. This must match getItemViewType so recycled views
     * always carry the right layout.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = null;
        int emisor = cursor.getInt(cursor
                .getColumnIndex("direction"));

        if(cursor.getInt(cursor.getColumnIndex("message_type")) == 6) {
            v=inflater.inflate(R.layout.layout_chat_room_row_advice, parent, false);
        } else if (emisor == 0)
            v = inflater.inflate(R.layout.layout_groupchat_room_row_incoming, parent, false);
        else
            v = inflater.inflate(R.layout.layout_groupchat_room_row_outgoing, parent, false);

        return v;
    }

    /**
     * Returns 2 for type 6 rows and the direction otherwise, so direction must be 0 or 1 to stay
     * within the three view types declared below.
     */
    @Override
    public int getItemViewType(int position) {
        Cursor c = (Cursor)getItem(position);
        if (c.getInt(c.getColumnIndex("message_type")) == 6) {
            return 2;
        }
        return c.getInt(c.getColumnIndex("direction"));
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

	/**
	 * One player serves every row; stopAudio releases it and playAudio replaces it with a new
	 * instance.
	 */
	private MediaPlayer mp = new MediaPlayer();
	private boolean _isPlayingAudio = false;
	/**
	 * xml_id of the note last started, used to reattach the progress widgets when its row is
	 * rebound.
	 */
	private String playingXmlid = "";
	/**
	 * ttl given when the current note started; 0 means no auto-destroy on stop.
	 */
	private int playingTtl = 0;
	/**
	 * Pixels per density-independent pixel, set in the constructor.
	 */
	float density = 0;
	
	/**
	 * The layout holds every content section, and views are recycled, so each branch hides the
	 * sections it does not use before showing its own. Types 0, 4 and 5 are text, 1 a file, 2 a
	 * location and 3 a nudge; other values change no section.
	 */
	private void bindMessageContent(View v, Cursor cursor) {
		int type = cursor.getInt(cursor.getColumnIndex("message_type"));
		
		EmojiconTextView mensaje = (EmojiconTextView) v.findViewById(R.id.mensaje);
		LinearLayout ly_map = (LinearLayout) v.findViewById(R.id.layout_map_message);
		LinearLayout ly_vcard = (LinearLayout) v.findViewById(R.id.layout_nudge_message);
		RelativeLayout ly_file= (RelativeLayout) v.findViewById(R.id.layout_file_message);

		if (type == 0 || 
				type == 4 || type == 5) {
			// Mensaje
			ly_file.setVisibility(View.GONE);
			ly_map.setVisibility(View.GONE);
			ly_vcard.setVisibility(View.GONE);
			bindTextMessageView(v, cursor);
			mensaje.setVisibility(View.VISIBLE);

		} else if (type == 1) {
			// Documento
			mensaje.setVisibility(View.GONE);
			ly_map.setVisibility(View.GONE);
			ly_vcard.setVisibility(View.GONE);
			bindFileMessageView(ly_file, cursor);
			ly_file.setVisibility(View.VISIBLE);
		} else if (type == 2) {
			// Posicion
			mensaje.setVisibility(View.GONE);
			ly_file.setVisibility(View.GONE);
			ly_vcard.setVisibility(View.GONE);
			bindMapMessageView(ly_map, cursor);
			ly_map.setVisibility(View.VISIBLE);
		} else if (type == 3) {
			// Nudge
			mensaje.setVisibility(View.GONE);
			ly_file.setVisibility(View.GONE);
			ly_map.setVisibility(View.GONE);
			ly_vcard.setVisibility(View.VISIBLE);
		} else if (type == 6) {
			// Mensaje
			bindTextMessageView(v, cursor);
			mensaje.setVisibility(View.VISIBLE);
			return;

		}
		// Reached for types 0 to 5 and any unlisted type.
		bindMessageDate(v, cursor);
		bindMessageDeliveredDisplayed(v, cursor);
	}

	/**
	 * Formats in 12-hour form with the default locale and time zone; a local time of 14:05 is
	 * shown as "02:05 PM".
	 */
	private void bindMessageDate(View v, Cursor cursor) {
		TextView hora = (TextView) v.findViewById(R.id.hora_mensaje);

		long t = cursor.getLong(cursor.getColumnIndex("date"));
		SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a", Locale.getDefault());
		Date d = new Date(t);
		hora.setText(formatter.format(d));
	}
	
	/**
	 * Resets drawables, padding, click handling and colour, because a recycled view may keep them
	 * from an earlier row.
	 */
	private void bindTextMessageView(View v, Cursor cursor) {
		final EmojiconTextView mensaje = (EmojiconTextView) v.findViewById(R.id.mensaje);
		String smensaje = cursor.getString(cursor.getColumnIndex("content"));
		mensaje.setText(smensaje);
		mensaje.setCompoundDrawablePadding(0);
		mensaje.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		mensaje.setClickable(false);
		mensaje.setOnClickListener(null);
		mensaje.setTextColor(Color.BLACK);
		mensaje.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				// Only inside ChatRoomActivity is the long-pressed view stored in its static
				// emojitextView field and given an arrow-key movement method, when the context
				// menu opens.
				if(mContext instanceof ChatRoomActivity){
					ChatRoomActivity.emojitextView=  mensaje;
					mensaje.setMovementMethod(ArrowKeyMovementMethod.getInstance());
				}
			}
		});
	}

	/**
	 * For location rows, content is the query text passed to the map intent, and file_thumb_path
	 * holds Base64 image data instead of a file path.
	 */
	private void bindMapMessageView(LinearLayout v, Cursor cursor) {
		String location = cursor.getString(cursor.getColumnIndex("content"));
		String preview = cursor.getString(cursor.getColumnIndex("file_thumb_path"));
		String xmlID = cursor.getString(cursor.getColumnIndex("xml_id"));
		ImageView iv_preview = (ImageView) v.findViewById(R.id.imgMapPreview);
		iv_preview.setOnClickListener(new ViewMapOnClickListener(location));

		if (preview != null){
            try {
                // A decode failure falls back to the "not available" image instead of leaving a
                // stale bitmap from a recycled row.
                byte[] bytes = Base64.decode(preview);
                iv_preview.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
            } catch(Exception e) {
                e.printStackTrace();
                iv_preview.setImageResource(R.drawable.map_not_available);
            }
		} else {
			// Each bind with no preview shows the placeholder and starts another downloader for
			// this xml_id.
			iv_preview.setImageResource(R.drawable.map_not_available);
			new AsyncStaticMapDownloader(mContext, xmlID).execute(location);
		}
	}

	/**
	 * file_status drives the controls: 1 means a transfer is running, 2 means the file is ready to
	 * view, and 0 or 3 can offer a download on incoming rows. ChatUtils.getFileType gives 2 for
	 * audio notes, 3 for contacts, and 0 or 1 for the picture and video previews.
	 */
	private void bindFileMessageView(RelativeLayout v, Cursor cursor) {
		Long size = cursor.getLong(cursor.getColumnIndex("file_size"));
		final String path = cursor.getString(cursor.getColumnIndex("file_path"));
		int action = cursor.getInt(cursor.getColumnIndex("file_status"));
		final String xmlid = cursor.getString(cursor.getColumnIndex("xml_id"));
		cursor.getInt(cursor.getColumnIndex("file_progress"));
		final int direction = cursor.getInt(cursor.getColumnIndex("direction"));
		final String user = cursor.getString(cursor.getColumnIndex("xmpp_user"));
		final int ttl = cursor.getInt(cursor.getColumnIndex("ttl"));
		String preview = cursor.getString(cursor.getColumnIndex("file_thumb_path"));
		String content = cursor.getString(cursor.getColumnIndex("content"));
		// Human-readable size, shown on the tap-to-download label.
		String ssize = JFileUtils.formatSize(size);
		final int ftype = ChatUtils.getFileType(path);
		if (ftype == 2) {
			v.findViewById(R.id.lay_file_preview).setVisibility(View.GONE);
			v.findViewById(R.id.lay_contact).setVisibility(View.GONE);
			v.findViewById(R.id.lay_audionote).setVisibility(View.VISIBLE);
		} else if (ftype == 3) {
			v.findViewById(R.id.lay_file_preview).setVisibility(View.GONE);
			v.findViewById(R.id.lay_audionote).setVisibility(View.GONE);
			v.findViewById(R.id.lay_contact).setVisibility(View.VISIBLE);
		} else {
			v.findViewById(R.id.lay_file_preview).setVisibility(View.VISIBLE);
			v.findViewById(R.id.lay_audionote).setVisibility(View.GONE);
			v.findViewById(R.id.lay_contact).setVisibility(View.GONE);
		}


		ProgressBar progress_bar = (ProgressBar) v.findViewById(R.id.progress_bar);
		ImageView iv_preview = (ImageView) v.findViewById(R.id.preview);

		// While a transfer runs, the progress bar shows and tapping the preview cancels the
		// transfer for this xml_id.
		if (action == 1){
			progress_bar.setVisibility(View.VISIBLE);
			iv_preview.setOnClickListener(new CancelOnClickListener(xmlid));
		}
		else
		{
			progress_bar.setVisibility(View.GONE);
			iv_preview.setOnClickListener(null);
		}
		Bitmap bmp_preview = null;

		switch (ftype){
		case 2:
			TextView tv = (TextView) v.findViewById(R.id.tv_audio_total);
			tv.setText(content);
			final SeekBar bar = (SeekBar) v.findViewById(R.id.seekbar_audio);
			
			final TextView tvElapsed = (TextView) v.findViewById(R.id.tv_audio_elapsed);
			final Button btnPlay = (Button) v.findViewById(R.id.btn_play_audio);
			final LinearLayout layStatus = (LinearLayout) v.findViewById(R.id.lay_audio_status);
			
			
			// When the playing note's row is rebound, the shared widget fields are pointed at this
			// row's views so the update runnable drives them. Progress counts in 100 ms steps, so
			// 12,345 ms elapsed gives progress 123.
			if (xmlid.equals(this.playingXmlid)){
				if (_isPlayingAudio) {
                    synchronized (tvElapsed) {
                        this.elapsedTextview = tvElapsed;
                        this.elapsedTextview.setText(TimeUtils.formatMinutes(elapsedTime));
                        this.elapsedBar = bar;
                        this.elapsedBar.setProgress((int) (elapsedTime / 100));
                        this.btnPlayAudio = btnPlay;
                        layStatus.setBackgroundResource(R.drawable.ico_msg_voicemail_sound);
                        this.layoutAudioStatus = layStatus;
                    }
				}else {
					bar.setProgress(0);
					tvElapsed.setText("0:00");
					btnPlay.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_msg_play_voicemail, 0, 0, 0);
					layStatus.setBackgroundResource(R.drawable.ico_msg_voicemail);
				}
			} else {
				bar.setProgress(0);
				tvElapsed.setText("0:00");
				btnPlay.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_msg_play_voicemail, 0, 0, 0);
				layStatus.setBackgroundResource(R.drawable.ico_msg_voicemail);
			}
			btnPlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (_isPlayingAudio){
						// The playing note's own ttl is passed; it is 0 for outgoing notes, so
						// those are never queued for auto-destroy.
						stopAudio(user, xmlid, playingTtl);
						// Tapping the button of the note that is already playing only stops it;
						// any other note is started after the stop.
						if (!xmlid.equals(playingXmlid)){
							GroupChatMessagesCursorAdapterV2.this.elapsedTextview = tvElapsed;
							GroupChatMessagesCursorAdapterV2.this.elapsedBar = bar;
							GroupChatMessagesCursorAdapterV2.this.btnPlayAudio = btnPlay;
							GroupChatMessagesCursorAdapterV2.this.layoutAudioStatus = layStatus;
							playAudio(user, path, xmlid, direction==0?ttl:0);
							btnPlay.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_msg_stop_voicemail, 0, 0, 0);
							layStatus.setBackgroundResource(R.drawable.ico_msg_voicemail_sound);
						}
					}else {
						GroupChatMessagesCursorAdapterV2.this.elapsedTextview = tvElapsed;
						GroupChatMessagesCursorAdapterV2.this.elapsedBar = bar;
						GroupChatMessagesCursorAdapterV2.this.btnPlayAudio = btnPlay;
						GroupChatMessagesCursorAdapterV2.this.layoutAudioStatus = layStatus;
						playAudio(user, path, xmlid, direction==0?ttl:0);
						btnPlay.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_msg_stop_voicemail, 0, 0, 0);
						layStatus.setBackgroundResource(R.drawable.ico_msg_voicemail_sound);
					}
				}
			});
			// Progress counts 100 ms steps, so dragging to 50 seeks to 5,000 ms; changes made by
			// code or while stopped are ignored.
			bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					if (mp != null) {
						if (_isPlayingAudio && fromUser) {
							mp.seekTo(progress * 100);
						}
					}
				}
			});
			// setOnClickListener above makes the button clickable again on each bind, so this
			// per-row disable holds only for files not downloaded, or failed on an incoming row.
			if (action == 0 || (action == 3 && direction==0)) {
				btnPlay.setClickable(false);
				bar.setClickable(false);
				v.setLongClickable(false);
			}

			break;
		case 3:
			// Contacts first get the default avatar and label; the real name and photo are bound
			// only once the transfer is complete.
			this.bindEmptyContactPreview(v);
			break;
		case 0:
		case 1:
			this.bindPreview(preview, path, bmp_preview, iv_preview, xmlid);
			break;
		}
		// Video label and row click are cleared here so that only the branches below turn them
		// back on for this row.
		TextView tvPlayVideo=(TextView) v.findViewById(R.id.tv_play_video);
		tvPlayVideo.setVisibility(View.GONE);
		tvPlayVideo.setOnClickListener(null);
		v.setOnClickListener(null);
		// Incoming rows use a size label that depends on the file type and hide it unless the file
		// still needs a manual download.
		if (direction == 0) {
			TextView tvsize = (TextView) v.findViewById(R.id.tv_size);
			switch(ftype) {
			case 2:
				tvsize = (TextView) v.findViewById(R.id.tv_size_audionote);
				break;
			case 3:
				tvsize = (TextView) v.findViewById(R.id.tv_size_contact);
				break;
			}
			tvsize.setVisibility(View.GONE);
			tvsize.setOnClickListener(null);
            tvsize.setOnClickListener(null);
			// Files under 1,000,000 bytes follow the privacy setting that limits media downloads
			// to a tap; larger files do not auto-download; a positive ttl always does. Example:
			// 2,000,000 bytes with ttl 0 and status 0 shows the size label as a download button.
			boolean autodownload = false;
			if (size < 1000000) {
				autodownload = !PrivacySettingsHelper.getHelper(mContext).getPrivacySettings().isOnly_download_media_on_click();
			}
			if (ttl > 0) {
				autodownload = true;
			}

			if ((!autodownload && action == 0) || (action == 3 && direction==0)) {
	            tvsize.setOnClickListener(new DownloadOnClickListener(xmlid));
				tvsize.setVisibility(View.VISIBLE);
				tvsize.setText(ssize);
			}
			
			// Once complete, pictures open the gallery, videos open a player from the preview or
			// label, and contacts show their name and photo and open the vcard screen.
			if (action == 2) {
				switch (ftype) {
				case 0:
					iv_preview.setOnClickListener(new ViewPictureOnClickListener(path, xmlid, user));
					break;
				case 1:
					iv_preview.setOnClickListener(new ViewVideoOnClickListener(path));
					tvPlayVideo.setVisibility(View.VISIBLE);
					tvPlayVideo.setOnClickListener(new ViewVideoOnClickListener(path));
					break;
				case 3: 
					bindContactPreview(v, content, preview);
					v.setOnClickListener(new ViewContactOnClickListener(path, direction));
					break;
				}
			}
		} else if (action == 2)
			switch (ftype) {
			case 0:
				iv_preview.setOnClickListener(new ViewPictureOnClickListener(path, xmlid, user));
				break;
			case 1:
				iv_preview.setOnClickListener(new ViewVideoOnClickListener(path));
				tvPlayVideo.setVisibility(View.VISIBLE);
				tvPlayVideo.setOnClickListener(new ViewVideoOnClickListener(path));
				break;
			case 3: 
				 this.bindContactPreview(v, content, preview);
				v.setOnClickListener(new ViewContactOnClickListener(path, direction));
				break;
			}
	}

	/**
	 * preview is an image file path; when it is empty the default avatar set earlier by
	 * bindEmptyContactPreview stays.
	 */
	private void bindContactPreview(View v, String title, String preview) {
		ImageView iv = (ImageView) v.findViewById(R.id.contact_image);
		TextView tv = (TextView) v.findViewById(R.id.tv_contact_name);
		
		tv.setText(title);
		if (!TextUtils.isEmpty(preview))
			iv.setImageDrawable(BitmapDrawable.createFromPath(preview));
	}
	
	private void bindEmptyContactPreview(View v) {
		ImageView iv = (ImageView) v.findViewById(R.id.contact_image);
		TextView tv = (TextView) v.findViewById(R.id.tv_contact_name);
		
		iv.setImageResource(R.drawable.img_avatar_profile_rouded);
		tv.setText(R.string.contact);
	}

	/**
	 * preview is the thumbnail file path; a decoded 120×90 bitmap at density 2.0 is laid out at
	 * 240×180 px. If the file cannot be decoded, a placeholder is shown and a generator thread is
	 * started to build the thumbnail from path into preview. With no preview path, wrap_content
	 * replaces the sized params a recycled view may still carry.
	 */
	private void bindPreview(String preview, String path, Bitmap bmp_preview,
			ImageView iv_preview, String xmlid) {
		BitmapFactory.Options opts;
		if (preview != null) {
			opts = new BitmapFactory.Options();
			bmp_preview = BitmapFactory.decodeFile(preview, opts);
			if (bmp_preview != null) {
				RelativeLayout.LayoutParams findViewById = new RelativeLayout.LayoutParams(
						(int)(bmp_preview.getWidth() * density),
						(int)(bmp_preview.getHeight() * density));
				iv_preview.setLayoutParams(findViewById);
				iv_preview.setImageBitmap(bmp_preview);
			} else {
				iv_preview.setImageResource(R.drawable.shape_thumbnail);
				(new AsyncThumbnailGenerator(mContext, path, preview, xmlid)).start();
			}
		} else {
			iv_preview.setLayoutParams(new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			iv_preview.setImageResource(R.drawable.shape_thumbnail);
		}
	}
	
	/**
	 * Incoming rows show the sender's avatar or initials and first name; outgoing rows show a
	 * delivery icon. Types 4 and 5 never show one. Status 2 and 3 show the sent icon, 1 shows
	 * none, and 0 shows the not-delivered icon with a click that resends a file for type 1 or the
	 * text otherwise.
	 */
	private void bindMessageDeliveredDisplayed(View v, Cursor cursor) {
		int emisor = cursor.getInt(cursor
				.getColumnIndex("direction"));
		String packetID = cursor.getString(cursor
				.getColumnIndex("xml_id"));
		int deliverystatus = cursor.getInt(cursor
				.getColumnIndex("status"));
		int type = cursor.getInt(cursor.getColumnIndex("message_type"));

		if (emisor == 0) {
			TextView tvnameabr = (TextView) v.findViewById(R.id.tv_display_name_abbr);
			TextView tvname= (TextView)v.findViewById(R.id.tv_display_name);
			RelativeLayout lay= (RelativeLayout) v.findViewById(R.id.lay_container);
			String uri = cursor.getString(cursor.getColumnIndex("small_photo_uri"));
			// INVISIBLE keeps the initials view's space so the layout does not shift when a photo
			// is shown.
			tvnameabr.setVisibility(uri!=null?View.INVISIBLE:View.VISIBLE);
			if (uri!=null) {
				Drawable d= Drawable.createFromPath(uri);
				lay.setBackgroundDrawable(d);
			}else {
				tvnameabr.setText(cursor.getString(cursor.getColumnIndex("display_name_abr")));
				lay.setBackgroundResource(R.drawable.shape_circle_blue_gradient);
				
			}
			tvname.setText(cursor.getString(cursor.getColumnIndex("first_name")));	 
		}  else {
			ImageView iv_status = (ImageView) v
					.findViewById(R.id.img_status);
			if (type == 4 || type == 5)
				iv_status.setImageDrawable(null);
			else {
				if (deliverystatus == 2) {
					iv_status.setImageDrawable(mContext.getResources()
							.getDrawable(R.drawable.ico_msg_sent));
					iv_status.setOnClickListener(null);
				} else if (deliverystatus == 0) {
					iv_status.setImageDrawable(mContext.getResources()
							.getDrawable(R.drawable.ico_msg_not_delivered));
					String jid = cursor.getString(cursor.getColumnIndex("xmpp_user"));
					if (type == 1) {
						cursor.getString(cursor
								.getColumnIndex("file_path"));
						iv_status
								.setOnClickListener(new ResendFileOnClickListener(packetID));
					} else {
						String content = cursor.getString(cursor.getColumnIndex("content"));
						iv_status.setOnClickListener(new ResendMessageOnClickListener(jid, packetID, content));
					}
				} else if (deliverystatus == 1) {
					iv_status.setImageDrawable(null);
					iv_status.setOnClickListener(null);
				} else if (deliverystatus == 3) {
					iv_status.setImageDrawable(mContext.getResources()
							.getDrawable(R.drawable.ico_msg_sent));
					iv_status.setOnClickListener(null);
				}
			}
		}
	}

	/**
	 * All header text formatting goes through TimeUtils so it matches the rest of the app.
	 */
	private String getFormattedGroupDate(long miliseconds){
        return TimeUtils.getTimeForChatMessages(miliseconds);
	}


	/**
	 * Widgets of the row whose note is playing, reassigned when that row is bound or its play
	 * button is tapped.
	 */
	private LinearLayout layoutAudioStatus;

	private TextView elapsedTextview;
	private SeekBar elapsedBar;
	/**
	 * Last playback position in ms, kept so a rebound row can show it at once.
	 */
	private long elapsedTime;
	
	/**
	 * Created on the thread that builds the adapter, so the runnable runs on that thread's looper.
	 */
	private Handler mHandler = new Handler();
	/**
	 * While playing, it reposts itself every 100 ms and scales the bar to 100 ms steps: a 45,300
	 * ms note gives max 453.
	 */
	private Runnable update = new Runnable() {
		@Override
		public void run() {
			if (_isPlayingAudio){
				if (elapsedBar != null){
					elapsedBar.setMax(mp.getDuration()/100);
					elapsedBar.setProgress(mp.getCurrentPosition()/100);
				}
				elapsedTime = mp.getCurrentPosition();
				if (elapsedTextview != null){
					elapsedTextview.setText(TimeUtils.formatMinutes(elapsedTime));
				}
				mHandler.postDelayed(update, 100);
			}
		}
	};
	
	
	private Button btnPlayAudio;
	
	/**
	 * prepare runs synchronously before start, then the update loop is scheduled and a receipt is
	 * sent for the note. On completion the listener calls stopAudio with this note's ttl. An
	 * IOException from setDataSource or prepare is only logged, and the playing flag stays unset.
	 */
	public void playAudio(final String user, String path, final String xmlid, final int ttl) {
		try {
			mp = new MediaPlayer();
			if (_isPlayingAudio == true) {
				stopAudio(user, xmlid, ttl);
			}
			playingXmlid = xmlid;
			playingTtl = ttl;

			mp.setDataSource(path);
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopAudio(user, xmlid, ttl);
				}
			});
			mp.prepare();

			mp.start();
			_isPlayingAudio = true;
			mHandler.postDelayed(update, 100);
			
			xmppServiceAdapter.sendReceiptNotification(user, xmlid);
		} catch (IOException e) {
			Logger.e("MediaPlayer", "Error playing audio resource \n" + e.toString());
		}
	}

	/**
	 * Auto-destroy is queued for playingXmlid, the note last started, while the xmlid argument
	 * appears only in the log line.
	 */
	public void stopAudio(String user, String xmlid, int ttl) {
		stopAudio();
		if (ttl > 0) {
			xmppServiceAdapter.addAutodestroyMessage(user, playingXmlid, ttl, true);
		}
		Logger.i("Media player", " xmlid destroy" + xmlid);
	}
	
	/**
	 * A null cursor means the rows are going away, so any playing note is stopped; a non-null swap
	 * leaves playback running.
	 */
	@Override
	public Cursor swapCursor(Cursor newCursor) {
		if (newCursor == null){
			if (_isPlayingAudio){
				stopAudio();
			}
		}
		return super.swapCursor(newCursor);
	}
	
	/**
	 * After release the player cannot be reused, which is why playAudio always creates a new one.
	 * Pending updates are removed so the runnable does not touch the released player, and the
	 * tracked row's widgets are reset to the stopped state.
	 */
	private void stopAudio() {
		if (mp != null) {
			mp.stop();
			_isPlayingAudio = false;
			mp.release();
			if (mHandler != null) {
				mHandler.removeCallbacks(update);
			}
			if (elapsedBar != null) {
				elapsedBar.setProgress(0);
			}

			if (btnPlayAudio != null) {
				btnPlayAudio.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_msg_play_voicemail, 0, 0, 0);
			}

			if (layoutAudioStatus != null) {
				layoutAudioStatus.setBackgroundResource(R.drawable.ico_msg_voicemail);
			}
			if (elapsedTextview != null) {
				elapsedTextview.setText("0:00");
			}
		}
	}

	/**
	 * Asks the service to fetch the file identified by this message's xml_id.
	 */
	class DownloadOnClickListener implements View.OnClickListener {

		private String xmlid;

		public DownloadOnClickListener(String xmlid) {
			this.xmlid = xmlid;
		}

		@Override
		public void onClick(View v) {
			xmppServiceAdapter.receiveFile(xmlid);
		}
	}

	/**
	 * Stops the running transfer for this xml_id; bound only while file_status is 1.
	 */
	class CancelOnClickListener implements View.OnClickListener {

		private String SID;

		public CancelOnClickListener(String SID) {
			this.SID = SID;
		}

		@Override
		public void onClick(View v) {
			xmppServiceAdapter.cancelFileTransference(SID);
		}
	}

	/**
	 * Opens MediaGallery with the image path and the contact's jid as extras.
	 */
	class ViewPictureOnClickListener implements View.OnClickListener {

		private String path;
		private String jid;

		public ViewPictureOnClickListener(String path, String sid,
				String jid) {
			this.path = path;
			this.jid = jid;
		}

		@Override
		public void onClick(final View v) {
			Intent intent = new Intent(mContext, MediaGallery.class);
			intent.putExtra("jid", jid);
			intent.putExtra("path", path);
			mContext.startActivity(intent);
		}
	}

	class ViewMapOnClickListener implements View.OnClickListener {

		private String location;

		public ViewMapOnClickListener(String location) {
			this.location = location;
		}

		@Override
		public void onClick(View v) {
			// Builds "geo:0,0?q=<content>(<label>)", where the label comes from the location
			// string resource and the content is inserted unchanged.
			String uri = "geo:0,0?q=" + location + "(" + mContext.getResources().getString(R.string.location) + ")";
			Intent i = new Intent(android.content.Intent.ACTION_VIEW,
				    Uri.parse(uri));
			mContext.startActivity(i);
			
		}
	}
	/**
	 * Passes the vcard file path and row direction to ChatVcard; NEW_TASK lets the launch work
	 * from a context that is not an activity.
	 */
	class ViewContactOnClickListener implements View.OnClickListener {

		private String path;
		private Integer emisor;

		public ViewContactOnClickListener(String path, Integer direction) {
			this.path = path;
			this.emisor = direction;
		}

		@Override
		public void onClick(View v) {
			Intent i = new Intent(mContext, ChatVcard.class);
			i.putExtra("path", this.path);
			i.putExtra("sender", this.emisor);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(i);
		}
	}
	
	/**
	 * Opens the local file with a generic ACTION_VIEW of type video/mp4, leaving the player choice
	 * to the system.
	 */
	class ViewVideoOnClickListener implements View.OnClickListener {

		private String path;

		public ViewVideoOnClickListener(String path) {
			this.path = path;
		}

		@Override
		public void onClick(final View v) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(path)), "video/mp4");
			mContext.startActivity(intent);
		}
	}
	
	/**
	 * First marks the row as sending with progress 0 in the provider, so the list redraws it as in
	 * progress, then asks the service to resend; any exception is only printed.
	 */
	class ResendFileOnClickListener implements View.OnClickListener {

		private String xmlid;

		public ResendFileOnClickListener(String xmlid) {
			this.xmlid = xmlid;
		}

		@Override
		public void onClick(View v) {
			try {
				ContentValues update = new ContentValues();

				update.put("status", 1);
				update.put("file_status", 1);
				update.put("file_progress", 0);
				// Reset the message state before resending
				mContext.getContentResolver().update(
						ChatProvider.CONTENT_URI_CHAT_MESSAGES, update,
						"xml_id=?", new String[] { xmlid });
				// Request a file resend
				xmppServiceAdapter.resendFile(xmlid);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A null packet id becomes an empty string before being passed to resendMessage.
	 */
	class ResendMessageOnClickListener implements View.OnClickListener {
		
		private String jid;
		private String packetID;
		private String content;

		public ResendMessageOnClickListener(String jid, String packetID, String content) {
			this.jid = jid;
			this.packetID = packetID != null ? packetID : "";
			this.content = content;
		}

		@Override
		public void onClick(View v) {
			try {
				xmppServiceAdapter.resendMessage(jid, packetID, content, 0, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
