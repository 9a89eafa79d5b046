/*
 * Binds chat message rows from a cursor into a sticky-header list. Each row's layout comes from
 * its message_type and direction columns. bindMessageContent then fills in text, file, map, nudge
 * or advice content, plus the time and delivery state, and rows from one local calendar day share
 * a header. One MediaPlayer serves every audio-note row: the playing xml_id and that row's widgets
 * live in fields that a 100 ms Handler loop reads. Self-destroy countdowns live in mMap, keyed by
 * xml_id, so they survive row recycling. setChatServiceAdapter must be called before any click or
 * playback path reaches xmppServiceAdapter.
 */
package com.galrerel.geeveeapp.ui.chat.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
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
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ChatMessagesCursorAdapterV2 extends CursorAdapter implements StickyListHeadersAdapter {

    private final String DEBUG_TAG = getClass().getSimpleName().toString();
    /**
     * Set once in the constructor and passed along in MediaGallery intents and resendMessage
     * calls.
     */
    private boolean isprivate;
    private Context mContext;
    private LayoutInflater inflater;
    private XMPPChatAdapter xmppServiceAdapter;
    /**
     * Screen density from the default display, used to scale thumbnail pixel sizes into the
     * preview ImageView's layout params; for example, a 100x80 thumbnail at density 2.0 gets a
     * 200x160 view.
     */
    float density = 0;
    /**
     * Replaced with a new instance on every playAudio call; stopAudio stops and releases whichever
     * instance this field holds at that moment.
     */
    private MediaPlayer mp = new MediaPlayer();
    /**
     * Becomes true only after a successful start in playAudio and false again in stopAudio; the
     * update runnable and the seek listener check it before touching mp.
     */
    private boolean _isPlayingAudio = false;
    /**
     * xml_id of the audio note last started; bindFileMessageView compares each audio row against
     * it to restore the playing UI when that message is bound again.
     */
    private String playingXmlid = "";
    /**
     * ttl given to the last playAudio call, handed to stopAudio when another row's play button
     * interrupts playback.
     */
    private int playingTtl = 0;
    /**
     * Widgets of the row currently tied to playback; they are re-pointed when the playing message
     * is bound to a recycled view, and reset by stopAudio.
     */
    private TextView elapsedTextview;
    private SeekBar elapsedBar;
    private Button btnPlayAudio;
    private LinearLayout layoutAudioStatus;
    /**
     * Playback position in milliseconds, written by the update runnable and read when the playing
     * row is bound again.
     */
    private long elapsedTime;
    /**
     * Running countdowns keyed by xml_id. An entry is added when an incoming status-4 row is first
     * bound and removed in the timer's onFinish, so one message never gets a second timer while
     * its first still runs.
     */
    private Map<String, CountDown> mMap = new HashMap<String, CountDown>();
    /**
     * Default time zone captured at construction, used to shift timestamps to local days for
     * header ids.
     */
    TimeZone tz = TimeZone.getDefault();

    /**
     * Starts with a null cursor and flags 0, so there is no auto-requery or content observer; the
     * cursor arrives later through swapCursor. Density and the inflater are read once here.
     */
    public ChatMessagesCursorAdapterV2(Context activity, boolean isprivatecursor) {
        super(activity, null, 0);
        isprivate = isprivatecursor;
        WindowManager windowManager = (WindowManager) activity
                .getSystemService(Context.WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        density = outMetrics.density;
        mContext = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Must be set before any listener or playback path runs, because every XMPP action in this
     * class calls this field directly.
     */
    public void setChatServiceAdapter(XMPPChatAdapter xmppServiceAdapter) {
        this.xmppServiceAdapter = xmppServiceAdapter;
    }


    /**
     * Reuses convertView through HeaderViewHolder. The header text is the row's date column
     * formatted by TimeUtils, and a result of a single space is shown as the literal text Empty
     * Date.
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
        if (getHeaderStringFromCursor(position).equals(" ")) {
            holder.header.setText("Empty Date");
        } else
            holder.header.setText(getHeaderStringFromCursor(position));
        return convertView;
    }

    /**
     * The sticky list starts a new header whenever consecutive rows return different ids, so these
     * ids are local day numbers.
     */
    @Override
    public long getHeaderId(int position) {
        return getHeaderIdFromCursor(position);
    }

    /**
     * Adds the zone offset at that instant before dividing into days, so day boundaries follow
     * local midnight. Example: 82,800,000 ms (23:00 UTC on day 0) in a +2h zone becomes 90,000,000
     * ms, which is day 1. Returns 0 when the cursor is null or closed, and leaves the cursor moved
     * to the position.
     */
    private long getHeaderIdFromCursor(int position) {

        long rowId = 0;
        if (getCursor() != null && !getCursor().isClosed()) {
            getCursor().moveToPosition(position);
            long sdate = getCursor().getLong(getCursor().getColumnIndex("date"));
            rowId = TimeUnit.MILLISECONDS.toDays(sdate + tz.getOffset(sdate));
        }
        return rowId;
    }

    /**
     * Reads the cursor the same way as getHeaderIdFromCursor but returns the formatted label, or
     * an empty string when no open cursor exists.
     */
    private String getHeaderStringFromCursor(int position) {

        String dateString = "";
        if (getCursor() != null && !getCursor().isClosed()) {
            getCursor().moveToPosition(position);
            long sdate = getCursor().getLong(getCursor().getColumnIndex("date"));
            dateString = getFormattedGroupDate(sdate);
        }
        return dateString;
    }

    /**
     * Picks one of three layouts: the advice layout when message_type is 6, otherwise the incoming
     * layout for direction 0 and the outgoing layout for any other direction. This must agree with
     * getItemViewType, so that recycled views are only handed back for rows of the same layout.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        int emisor = cursor
                .getInt(cursor
                        .getColumnIndex("direction"));

        final int viewType = cursor.getInt(cursor
                .getColumnIndex("message_type"));

        // 6 is a server advice message
        if (viewType == 6) {

            return inflater.inflate(R.layout.layout_chat_room_row_advice, parent, false);

        } else {
            if (emisor == 0) {
                return inflater.inflate(R.layout.layout_chat_room_row_incoming, parent, false);

            } else {
                return inflater.inflate(R.layout.layout_chat_room_row_outgoing, parent, false);
            }

        }

    }

    /**
     * newView has already chosen the layout, so binding only fills and toggles the children.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        bindMessageContent(view, cursor);
    }


    /**
     * Maps advice rows to 2 and other rows to their direction value. Android lists require view
     * types in 0..getViewTypeCount()-1, so this holds only while direction is 0 or 1.
     */
    @Override
    public int getItemViewType(int position) {
        // getItem moves the adapter's cursor to the position and returns that same cursor.
        Cursor c = (Cursor) getItem(position);

        final int viewType = c.getInt(c
                .getColumnIndex("message_type"));

        if (viewType == 6) {
            return 2;
        } else {
            return c.getInt(c
                    .getColumnIndex("direction"));
        }
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * Shows the self-destroy area whenever ttl is positive. Incoming rows (direction 0) drive the
     * countdown; rows with any other direction get a status icon and, for status 0, a resend
     * listener.
     */
    private void bindMessageDeliveredDisplayed(View view, Cursor cursor) {

        int emisor = cursor
                .getInt(cursor
                        .getColumnIndex("direction"));

        String packetID = cursor.
                getString(cursor.getColumnIndex("xml_id"));
        int status = cursor.getInt(cursor.getColumnIndex("status"));
        int type = cursor.getInt(cursor.getColumnIndex("message_type"));
        int ttl = cursor.getInt(cursor.getColumnIndex("ttl"));
        view.findViewById(R.id.lay_self_destroy_time).setVisibility(ttl > 0 ? View.VISIBLE : View.GONE);

        if (emisor == 0) {
            TextView tv_ttl_time = (TextView) view.findViewById(R.id.tv_selfdestroy_time);
            ProgressBar pb = (ProgressBar) view.findViewById(R.id.progressTime);
            // On an incoming row, status 4 runs the countdown. The CountDown for this xml_id is
            // reused from mMap when present, so binding again never restarts it, and the view tag
            // records which CountDown currently draws into this row.
            if (status == 4) {
                CountDown c = mMap.get(packetID);
                if (c == null) {
                    c = new CountDown(packetID, ttl);
                    mMap.put(packetID, c);
                    c.start();
                }
                CountDown old = (CountDown) view.getTag();
                // The recycled view may still carry the timer of the message it showed before.
                // That timer is detached only if it still points at this row's bar; if it has
                // moved on to another row, its bar is left alone.
                if (old != null && old != c && old.bar == pb) {
                    old.setBar(null);
                    old.setTextView(null);
                }
                c.setBar(pb);
                c.setTextView(tv_ttl_time);
                view.setTag(c);
            } else {
                pb.setProgress(0);
                tv_ttl_time.setText(String.valueOf(ttl));
                CountDown c = (CountDown) view.getTag();
                if (c != null) {
                    c.setBar(null);
                    c.setTextView(null);
                    view.setTag(null);
                }
                view.setFocusable(true);
                view.setFocusableInTouchMode(true);
            }
        } else {
            ImageView iv_status = (ImageView) view.findViewById(R.id.img_status);
            if (ttl > 0) {
                TextView tv_ttl_time = (TextView) view.findViewById(R.id.tv_selfdestroy_time);
                tv_ttl_time.setText(ttl + "");
            }
            // message_type 4 and 5 show no status icon, whatever the status.
            if (type == 4
                    || type == 5)
                iv_status.setImageDrawable(null);
            else if (status == 2) {
                iv_status.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ico_msg_sent));
                iv_status.setOnClickListener(null);
            } else if (status == 0) {
                iv_status.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ico_msg_not_delivered));
                String jid = cursor.
                        getString(cursor
                                .getColumnIndex("xmpp_user"));

                if (type == 1) {

                    String path = cursor.getString(cursor.getColumnIndex("file_path"));
                    iv_status.setOnClickListener(new ResendFileOnClickListener(packetID));
                } else {
                    String message = cursor.
                            getString(cursor
                                    .getColumnIndex("content"));

                    iv_status.setOnClickListener(new ResendMessageOnClickListener(jid, packetID, message, ttl));
                }
            } else if (status == 1) {
                iv_status.setImageDrawable(null);
                iv_status.setOnClickListener(null);
            } else if (status == 3) {
                iv_status
                        .setImageDrawable(mContext.getResources().getDrawable(
                                R.drawable.ico_msg_viewed));
                iv_status.setOnClickListener(null);
            }
        }
    }

    /**
     * Each branch hides the content blocks it does not use, because recycled views keep the
     * visibility from their last binding. Types 0, 4 and 5 show text, 1 a file block, 2 a map, 3 a
     * nudge and 6 advice text. Long-click starts out true and is cleared for 3, 4, 5 and 6, and by
     * file binding in some states.
     */
    private void bindMessageContent(View view, Cursor cursor) {
        view.setLongClickable(true);
        int messageType = cursor.getInt(cursor.getColumnIndex("message_type"));

        EmojiconTextView mensaje = (EmojiconTextView) view.findViewById(R.id.mensaje);

        LinearLayout layoutMapMessage = (LinearLayout) view.findViewById(R.id.layout_map_message);

        LinearLayout layoutNudgeMessage = (LinearLayout) view.findViewById(R.id.layout_nudge_message);

        RelativeLayout layoutFileMessage = (RelativeLayout) view.findViewById(R.id.layout_file_message);

        if (messageType == 0
                || messageType == 4
                || messageType == 5) {

            if (messageType == 4
                    || messageType == 5)
                view.setLongClickable(false);

            layoutFileMessage.setVisibility(View.GONE);
            layoutMapMessage.setVisibility(View.GONE);
            layoutNudgeMessage.setVisibility(View.GONE);

            bindTextMessageView(view, cursor);
            mensaje.setVisibility(View.VISIBLE);
        } else if (messageType == 1) {
            mensaje.setVisibility(View.GONE);
            layoutMapMessage.setVisibility(View.GONE);
            layoutNudgeMessage.setVisibility(View.GONE);

            bindFileMessageView(layoutFileMessage, cursor);
            layoutFileMessage.setVisibility(View.VISIBLE);

        } else if (messageType == 2) {

            mensaje.setVisibility(View.GONE);
            layoutFileMessage.setVisibility(View.GONE);
            layoutNudgeMessage.setVisibility(View.GONE);

            bindMapMessageView(layoutMapMessage, cursor);
            layoutMapMessage.setVisibility(View.VISIBLE);

        } else if (messageType == 3) {
            view.setLongClickable(false);
            mensaje.setVisibility(View.GONE);
            layoutFileMessage.setVisibility(View.GONE);
            layoutMapMessage.setVisibility(View.GONE);
            layoutNudgeMessage.setVisibility(View.VISIBLE);
        } else if (messageType == 6) {
            view.setLongClickable(false);
            bindTextMessageView(view, cursor);
            mensaje.setVisibility(View.VISIBLE);
            return;
        }

        // A message_type outside 0 to 6 changes no visibility but still gets its date and delivery
        // state bound.
        bindMessageDate(view, cursor);
        bindMessageDeliveredDisplayed(view, cursor);
    }

    /**
     * Formats the row's date column as 12-hour time with AM/PM in the default locale and time
     * zone; a new formatter is built on each bind.
     */
    private void bindMessageDate(View view, Cursor cursor) {

        TextView hora = (TextView) view.findViewById(R.id.hora_mensaje);

        long time = cursor
                .getLong(cursor
                        .getColumnIndex("date"));

        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "hh:mm a", Locale
                .getDefault());

        Date d = new Date(time);

        hora.setText(dateFormat.format(d));
    }

    /**
     * Resets the compound drawables, click handling and text color on every bind, so that nothing
     * from a previously bound message carries over.
     */
    private void bindTextMessageView(View view, Cursor cursor) {
        final EmojiconTextView mensaje = (EmojiconTextView) view.findViewById(R.id.mensaje);

        String smensaje = cursor.getString(cursor
                .getColumnIndex("content"));

        mensaje.setText(smensaje);
        mensaje.setCompoundDrawablePadding(0);
        mensaje.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        mensaje.setClickable(false);
        mensaje.setOnClickListener(null);
        mensaje.setTextColor(android.graphics.Color.BLACK);
        // Only when the adapter's context is a ChatRoomActivity does opening the context menu
        // store this view in the activity's static emojitextView and switch it to arrow-key
        // movement.
        mensaje.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (mContext instanceof ChatRoomActivity) {
                    ChatRoomActivity.emojitextView = mensaje;
                    mensaje.setMovementMethod(ArrowKeyMovementMethod.getInstance());
                }
            }
        });
    }


    /**
     * For maps, content holds the location string put into the maps query, and file_thumb_path
     * holds a Base64 image rather than a path. ttl is forwarded only for incoming maps, so opening
     * an outgoing map never schedules self-destruction.
     */
    private void bindMapMessageView(LinearLayout v, Cursor cursor) {

        String location = cursor.getString(cursor
                .getColumnIndex("content"));

        String preview = cursor.getString(cursor
                .getColumnIndex("file_thumb_path"));

        final String xmlID = cursor.getString(cursor
                .getColumnIndex("xml_id"));

        final String user = cursor.getString(cursor
                .getColumnIndex("xmpp_user"));

        final int ttl = cursor
                .getInt(cursor
                        .getColumnIndex("ttl"));


        ImageView iv_preview = (ImageView) v.findViewById(R.id.imgMapPreview);

        int direction = cursor
                .getInt(cursor
                        .getColumnIndex("direction"));


        if (direction == 0)
            iv_preview.setOnClickListener(new ViewMapOnClickListener(location, false, xmlID, user, ttl));
        else
            iv_preview.setOnClickListener(new ViewMapOnClickListener(location, true, xmlID, user, 0));


        // A stored preview is decoded inline and enables long-press; an exception while decoding
        // falls back to the not-available image.
        if (preview != null) {

            iv_preview.setLongClickable(true);

            try {
                byte[] outByte = Base64.decode(preview);
                Bitmap mapBitmap = BitmapFactory.decodeByteArray(outByte, 0, outByte.length);
                iv_preview.setImageBitmap(mapBitmap);
            } catch (Exception e) {
                e.printStackTrace();
                iv_preview.setImageResource(R.drawable.map_not_available);
            }

        } else {
            iv_preview.setLongClickable(false);

            Logger.d(DEBUG_TAG, "Downloading Map...");
            iv_preview.setImageResource(R.drawable.map_not_available);
            AsyncStaticMapDownloader task = new AsyncStaticMapDownloader(mContext, xmlID);
            task.execute(location);
        }
    }

    /**
     * Reads every file column first, then settles three things in turn: which section shows (from
     * ChatUtils.getFileType of the path), the transfer state (from file_status), and click
     * handling by direction. The layout comes from a recycled row, so listeners and visibilities
     * are cleared before they are set.
     */
    private void bindFileMessageView(RelativeLayout v, Cursor cursor) {

        Long size = cursor.getLong(cursor
                .getColumnIndex("file_size"));

        final String path = cursor.getString(cursor
                .getColumnIndex("file_path"));

        final int action = cursor.getInt(cursor
                .getColumnIndex("file_status"));

        final String xmlid = cursor.getString(cursor
                .getColumnIndex("xml_id"));

        int progressPercent = cursor.getInt(cursor
                .getColumnIndex("file_progress"));

        final int direction = cursor.getInt(cursor
                .getColumnIndex("direction"));

        final String user = cursor.getString(cursor
                .getColumnIndex("xmpp_user"));

        final int ttl = cursor.getInt(cursor
                .getColumnIndex("ttl"));

        String preview = cursor.getString(cursor
                .getColumnIndex("file_thumb_path"));

        String content = cursor.getString(cursor.getColumnIndex("content"));

        String ssize = JFileUtils.formatSize(size);

        // file types: 0 image, 1 video, 2 audio note, 3 contact
        int fileType = ChatUtils.getFileType(path);
        // Only the audio-note and contact types get their own sections; images, videos and any
        // other type share the preview block.
        if (fileType == 2) {
            v.findViewById(R.id.lay_file_preview).setVisibility(View.GONE);
            v.findViewById(R.id.lay_contact).setVisibility(View.GONE);
            v.findViewById(R.id.lay_audionote).setVisibility(View.VISIBLE);
        } else if (fileType == 3) {
            v.findViewById(R.id.lay_file_preview).setVisibility(View.GONE);
            v.findViewById(R.id.lay_audionote).setVisibility(View.GONE);
            v.findViewById(R.id.lay_contact).setVisibility(View.VISIBLE);
        } else {
            v.findViewById(R.id.lay_file_preview).setVisibility(View.VISIBLE);
            v.findViewById(R.id.lay_audionote).setVisibility(View.GONE);
            v.findViewById(R.id.lay_contact).setVisibility(View.GONE);
        }

        ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);

        ImageView iv_preview = (ImageView) v.findViewById(R.id.preview);

        // file_status 1 shows the progress bar and makes a tap on the preview cancel the transfer
        // for this xml_id. Every other state hides the bar and removes that listener.
        if (action == 1) {
            v.setLongClickable(false);
            progressBar.setVisibility(View.VISIBLE);
            iv_preview.setOnClickListener(new CancelOnClickListener(xmlid));
        } else {
            v.setLongClickable(true);
            progressBar.setVisibility(View.GONE);
            iv_preview.setOnClickListener(null);
        }

        Bitmap bmp_preview = null;
        switch (fileType) {
            case 0:
                bindPreview(preview, path, bmp_preview, iv_preview, xmlid);
                break;
            case 2:

                TextView tvAudioTotalTime = (TextView) v.findViewById(R.id.tv_audio_total);
                tvAudioTotalTime.setText(content);
                final SeekBar bar = (SeekBar) v.findViewById(R.id.seekbar_audio);

                final TextView tvElapsed = (TextView) v.findViewById(R.id.tv_audio_elapsed);

                final Button btnPlay = (Button) v.findViewById(R.id.btn_play_audio);

                final LinearLayout layStatus = (LinearLayout) v.findViewById(R.id.lay_audio_status);

                // When this row holds the note that last started, and audio is still playing, the
                // shared widget fields are pointed at this row's new views. The update loop and
                // stopAudio then keep driving whichever view now shows this message. The bar is
                // restored from elapsedTime in 100 ms units, so 12,345 ms gives progress 123.
                if (xmlid.equals(playingXmlid)) {
                    if (_isPlayingAudio) {
                        synchronized (tvElapsed) {
                            elapsedTextview = tvElapsed;
                            elapsedTextview.setText(TimeUtils.formatMinutes(elapsedTime));
                            elapsedBar = bar;
                            elapsedBar.setProgress((int) (elapsedTime / 100));
                            btnPlayAudio = btnPlay;
                            layStatus.setBackgroundResource(R.drawable.ico_msg_voicemail_sound);
                            layoutAudioStatus = layStatus;
                        }
                    } else {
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
                // A tap while audio plays always stops the current playback first, passing
                // playingTtl so the interrupted note gets its own self-destroy schedule. Playback
                // for this row then starts only if the tap was on a different note, so tapping the
                // playing row just stops it. The widget fields are set before playAudio so the
                // loop it starts writes into this row. ttl goes through only for incoming notes.
                btnPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (_isPlayingAudio) {

                            stopAudio(user, xmlid, playingTtl);

                            if (!xmlid.equals(playingXmlid)) {
                                elapsedTextview = tvElapsed;
                                elapsedBar = bar;
                                btnPlayAudio = btnPlay;
                                layoutAudioStatus = layStatus;
                                //Si era distinto, entonces acá hay otro nuevo que arranca
                                playAudio(user, path, xmlid, direction == 0 ? ttl : 0);
                                btnPlay.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_msg_stop_voicemail, 0, 0, 0);
                                layStatus.setBackgroundResource(R.drawable.ico_msg_voicemail_sound);
                            }
                        } else {
                            elapsedTextview = tvElapsed;
                            elapsedBar = bar;
                            btnPlayAudio = btnPlay;
                            layoutAudioStatus = layStatus;
                            playAudio(user, path, xmlid, direction == 0 ? ttl : 0);
                            btnPlay.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_msg_stop_voicemail, 0, 0, 0);
                            layStatus.setBackgroundResource(R.drawable.ico_msg_voicemail_sound);

                        }
                    }
                });

                // Seek bar units are 100 ms, matching the update runnable, so a drag to 250 seeks
                // to 25,000 ms. Progress set by code, and drags while nothing plays, are ignored.
                bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
                        if (mp != null && _isPlayingAudio) {
                            if (fromuser) {
                                mp.seekTo(progress * 100);
                            }
                        }
                    }
                });

                // file_status 0, or status 3 on an incoming note, disables play, seek and
                // long-press. This runs after setOnClickListener, which itself makes the button
                // clickable, so the later setClickable(false) wins.
                if (action == 0
                        || (action == 3 && direction == 0)) {
                    btnPlay.setClickable(false);
                    bar.setClickable(false);
                    v.setLongClickable(false);
                }
                break;
            case 1:
                bindPreview(preview, path, bmp_preview, iv_preview, xmlid);
                break;
            case 3:
                bindEmptyContactPreview(v);
                break;
        }

        // The play-video label and the container's click listener are cleared for every file row;
        // they are set again below only for video and contact rows in file_status 2.
        TextView tvPlayVideo = (TextView) v.findViewById(R.id.tv_play_video);
        tvPlayVideo.setVisibility(View.GONE);
        tvPlayVideo.setOnClickListener(null);
        v.setOnClickListener(null);


        // Incoming files. The size label that serves as the download button depends on the type,
        // because the audio and contact sections each have their own.
        if (direction == 0) {
            TextView tvSelfDestroy = (TextView) v.findViewById(R.id.tv_touch_selfdestroy);
            tvSelfDestroy.setVisibility(View.GONE);
            TextView tvsize = (TextView) v.findViewById(R.id.tv_size);
            switch (fileType) {
                case 2:
                    tvsize = (TextView) v.findViewById(R.id.tv_size_audionote);
                    break;
                case 3:
                    tvsize = (TextView) v.findViewById(R.id.tv_size_contact);
                    break;
            }
            tvsize.setVisibility(View.GONE);
            tvsize.setOnClickListener(null);

            // autodownload is true for files under 1,000,000 bytes when the privacy setting does
            // not limit media to on-click download, and for any file with a positive ttl. When it
            // is false with file_status 0, or file_status is 3, the size label becomes a download
            // button. Example: a 2,500,000-byte image with ttl 0 in status 0 gets the button.
            boolean autodownload = (size < 1000000 && !PrivacySettingsHelper.getHelper(mContext).getPrivacySettings().isOnly_download_media_on_click()) || ttl > 0;

            if ((!autodownload && action == 0) ||
                    (action == 3 && direction == 0)) {
                tvsize.setOnClickListener(new DownloadOnClickListener(xmlid));
                tvsize.setVisibility(View.VISIBLE);
                tvsize.setText(ssize);
                v.setLongClickable(false);
            }

            // file_status 2 with a positive ttl: image and video previews become unclickable and
            // show the self-destroy label, and contacts open with sender 1. Audio has no case here
            // because its play button already handles it.
            if (action == 2) {
                if (ttl > 0) {
                    v.setLongClickable(false);
                    switch (fileType) {
                        case 0:
                            tvSelfDestroy.setVisibility(View.VISIBLE);
                            iv_preview.setClickable(false);
                            tvSelfDestroy.setClickable(false);
                            break;
                        case 1:
                            tvSelfDestroy.setVisibility(View.VISIBLE);
                            iv_preview.setClickable(false);
                            tvSelfDestroy.setClickable(false);
                            break;
                        case 3:
                            bindContactPreview(v, content, preview);
                            v.setOnClickListener(new ViewContactOnClickListener(path, 1, xmlid, user, ttl * (direction == 0 ? 1 : 0)));
                            break;
                    }
                } else {
                    switch (fileType) {
                        case 0:
                            iv_preview
                                    .setOnClickListener(new ViewPictureOnClickListener(path, xmlid, user,
                                            ttl * (direction == 0 ? 1 : 0)));
                            break;
                        case 1:
                            iv_preview.setOnClickListener(new ViewVideoOnClickListener(path, xmlid, user, ttl * (direction == 0 ? 1 : 0)));
                            tvPlayVideo.setVisibility(View.VISIBLE);
                            tvPlayVideo.setOnClickListener(new ViewVideoOnClickListener(path, xmlid, user, ttl * (direction == 0 ? 1 : 0)));
                            break;
                        case 3:
                            bindContactPreview(v, content, preview);
                            v.setOnClickListener(new ViewContactOnClickListener(path, direction, xmlid, user, ttl * (direction == 0 ? 1 : 0)));
                            break;
                    }
                }

            }
        } else {
            // Outgoing files get viewers only in file_status 2. The direction factor makes every
            // ttl passed here 0, so opening one's own file never schedules self-destruction.
            if (action == 2) {
                switch (fileType) {
                    case 0:
                        iv_preview
                                .setOnClickListener(new ViewPictureOnClickListener(path, xmlid, user, ttl * (direction == 0 ? 1 : 0)));
                        break;
                    case 1:
                        iv_preview.setOnClickListener(new ViewVideoOnClickListener(path, xmlid, user, ttl * (direction == 0 ? 1 : 0)));
                        tvPlayVideo.setVisibility(View.VISIBLE);
                        tvPlayVideo.setOnClickListener(new ViewVideoOnClickListener(path, xmlid, user, ttl * (direction == 0 ? 1 : 0)));
                        break;
                    case 3:
                        bindContactPreview(v, content, preview);
                        v.setOnClickListener(new ViewContactOnClickListener(path, direction, xmlid, user, ttl * (direction == 0 ? 1 : 0)));
                        break;
                }
            }
        }
    }

    /**
     * name comes from the content column and photopath from file_thumb_path. With an empty or null
     * path the image keeps the default avatar that bindEmptyContactPreview set earlier in the same
     * bind.
     */
    private void bindContactPreview(View v, String name, String photopath) {
        ImageView iv = (ImageView) v.findViewById(R.id.contact_image);
        TextView tv = (TextView) v.findViewById(R.id.tv_contact_name);
        tv.setText(name);
        if (!TextUtils.isEmpty(photopath)) {
            iv.setImageDrawable(BitmapDrawable.createFromPath(photopath));
        }
    }

    /**
     * Placeholder avatar and generic contact label, applied to every contact row before
     * bindContactPreview may replace them.
     */
    private void bindEmptyContactPreview(View v) {
        ImageView iv = (ImageView) v.findViewById(R.id.contact_image);
        TextView tv = (TextView) v.findViewById(R.id.tv_contact_name);
        iv.setImageResource(R.drawable.img_avatar_profile_rouded);
        tv.setText(R.string.contact);
    }

    /**
     * preview is a thumbnail file path. A decodable thumbnail sizes the view to its pixels times
     * density. An unreadable one shows shape_thumbnail and starts AsyncThumbnailGenerator to build
     * it from the file at path. With no preview path, the view returns to wrap_content so a size
     * left by an earlier row does not stick.
     */
    private void bindPreview(String preview, String path, Bitmap bmp_preview, ImageView iv_preview, String xmlid) {

        if (preview != null) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            Bitmap bitmap = BitmapFactory.decodeFile(preview, opts);
            if (bitmap != null) {
                iv_preview.setLayoutParams(new RelativeLayout.LayoutParams((int) (bitmap.getWidth() * density),
                        (int) (bitmap.getHeight() * density)));
                iv_preview.setImageBitmap(bitmap);
            } else {
                iv_preview.setImageResource(R.drawable.shape_thumbnail);
                AsyncThumbnailGenerator th = new AsyncThumbnailGenerator(mContext, path, preview, xmlid);
                th.start();
            }
        } else {
            iv_preview.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));
            iv_preview.setImageResource(R.drawable.shape_thumbnail);
        }
    }

    private String getFormattedGroupDate(long timeInMillis) {
        return TimeUtils.getTimeForChatMessages(timeInMillis);

    }

    /**
     * Creates a new MediaPlayer, records playingXmlid and playingTtl, then prepares synchronously
     * from the local path and starts. _isPlayingAudio is set and the 100 ms update loop posted
     * only after start succeeds, and then a receipt for xmlid is sent to jid. On completion it
     * calls stopAudio with the same ttl, so an incoming note with ttl above 0 is scheduled for
     * self-destruction once heard. An IOException is logged, and no loop is left running.
     */
    public void playAudio(final String jid, final String path, final String xmlid, final int ttl) {
        try {
            mp = new MediaPlayer();

            if (_isPlayingAudio)
                stopAudio(jid, xmlid, ttl);

            playingXmlid = xmlid;
            playingTtl = ttl;

            mp.setDataSource(path);

            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopAudio(jid, xmlid, ttl);
                }
            });

            mp.prepare();
            mp.start();
            _isPlayingAudio = true;

            mHandler.postDelayed(update, 100);

            //Envio el tico al emisor
            xmppServiceAdapter.sendReceiptNotification(jid, xmlid);

        } catch (IOException e) {
            Logger.e("MediaPlayer", "Error playing audio resource \n" + e.toString());
        }

    }

    /**
     * Playback stops only when the cursor is removed, since a null cursor leaves no rows to show
     * the note; swapping in another non-null cursor keeps the audio playing.
     */
    @Override
    public Cursor swapCursor(Cursor newCursor) {

        if (newCursor == null && _isPlayingAudio)
            stopAudio();

        return super.swapCursor(newCursor);
    }

    /**
     * Stops playback, then, for a positive ttl, schedules self-destruction of playingXmlid (not
     * the xmlid argument) with the last flag true; xmlid is only logged.
     */
    public void stopAudio(String jid, String xmlid, int ttl) {
        stopAudio();

        if (ttl > 0) {
            xmppServiceAdapter.addAutodestroyMessage(jid, playingXmlid, ttl, true);
        }
        Logger.i("Media player", " xmlid destroy" + xmlid);
    }

    /**
     * Stops and releases the current player, cancels the pending update post and resets whichever
     * row widgets are attached. The widget fields keep their references afterwards.
     */
    private void stopAudio() {
        if (mp != null) {
            mp.stop();
            _isPlayingAudio = false;
            mp.release();
            if (mHandler != null)
                mHandler.removeCallbacks(update);

            if (elapsedBar != null)
                elapsedBar.setProgress(0);
            if (btnPlayAudio != null)
                btnPlayAudio.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_msg_play_voicemail, 0, 0, 0);
            if (layoutAudioStatus != null)
                layoutAudioStatus.setBackgroundResource(R.drawable.ico_msg_voicemail);
            if (elapsedTextview != null)
                elapsedTextview.setText("0:00");

        }
    }

    /**
     * Attached to the size label of incoming files offered for manual download; a tap asks the
     * chat service to receive the file for this xml_id.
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
     * Attached to the preview while file_status is 1; the id it sends to the service is the
     * message's xml_id.
     */
    class CancelOnClickListener implements View.OnClickListener {
        private String SID;

        public CancelOnClickListener(String sID) {
            SID = sID;
        }

        @Override
        public void onClick(View v) {
            xmppServiceAdapter.cancelFileTransference(SID);
        }
    }

    /**
     * ttl arrives already zeroed for outgoing rows. A positive ttl schedules self-destruction,
     * with the last flag true, before the gallery opens with jid, path and the adapter's isprivate
     * flag.
     */
    class ViewPictureOnClickListener implements View.OnClickListener {

        private String path;
        private String sid;
        private String jid;
        private int ttl;

        public ViewPictureOnClickListener(String path, String xmlid, String jid, int ttl) {
            this.path = path;
            this.sid = xmlid;
            this.jid = jid;
            this.ttl = ttl;
        }

        @Override
        public void onClick(View v) {
            if (ttl > 0) {
                xmppServiceAdapter.addAutodestroyMessage(jid, sid, ttl, true);
            }
            Intent intent = new Intent(mContext, MediaGallery.class);
            intent.putExtra("jid", jid);
            intent.putExtra("path", path);
            intent.putExtra("isprivate", isprivate);
            mContext.startActivity(intent);
        }

    }

    /**
     * Same self-destroy step as the picture listener, then opens the file through a file Uri in
     * whatever app handles ACTION_VIEW for video/mp4.
     */
    class ViewVideoOnClickListener implements View.OnClickListener {
        private String path;
        private String sid;
        private String jid;
        private int ttl;

        public ViewVideoOnClickListener(String path, String xmlid, String jid, int ttl) {
            this.path = path;
            this.sid = xmlid;
            this.jid = jid;
            this.ttl = ttl;
        }

        @Override
        public void onClick(View v) {
            if (ttl > 0) {
                xmppServiceAdapter.addAutodestroyMessage(jid, sid, ttl, true);
            }
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(path)), "video/mp4");
            mContext.startActivity(intent);
        }
    }


    /**
     * emisor goes out as the sender extra. FLAG_ACTIVITY_NEW_TASK lets startActivity work even
     * when mContext is not an Activity.
     */
    class ViewContactOnClickListener implements View.OnClickListener {
        private Integer emisor;
        private String path, sid, jid;
        private int ttl;

        public ViewContactOnClickListener(String path, Integer emisor, String xmlid, String jid, int ttl) {
            this.path = path;
            this.emisor = emisor;
            this.sid = xmlid;
            this.jid = jid;
            this.ttl = ttl;
        }

        @Override
        public void onClick(View v) {

            if (ttl > 0) {
                xmppServiceAdapter.addAutodestroyMessage(jid, sid, ttl, true);
            }


            Intent i = new Intent(mContext, ChatVcard.class);
            i.putExtra("path", path);
            i.putExtra("sender", emisor);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(i);
        }
    }

    /**
     * Sets status 1, file_status 1 and progress 0 for this xml_id through the content provider,
     * then asks the service to resend the file. Any exception is printed and swallowed.
     */
    class ResendFileOnClickListener implements View.OnClickListener {

        private String xmlid;

        public ResendFileOnClickListener(String xmlid) {
            this.xmlid = xmlid;
        }

        @Override
        public void onClick(View v) {
            try {
                ContentValues values1 = new ContentValues();
                values1.put("status", 1);
                values1.put("file_status", 1);
                values1.put("file_progress", 0);
                mContext.getContentResolver().update(ChatProvider.CONTENT_URI_CHAT_MESSAGES, values1, "xml_id=?", new String[]{xmlid});
                xmppServiceAdapter.resendFile(xmlid);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The only listener that passes false as the last addAutodestroyMessage argument. The maps
     * query puts the location string first, followed by a localized label in parentheses.
     */
    class ViewMapOnClickListener implements View.OnClickListener {
        private String location;
        private boolean sender;
        private String sid, jid;
        private int ttl;

        public ViewMapOnClickListener(String location, boolean sender, String xmlid, String jid, int ttl) {
            this.location = location;
            this.sender = sender;
            this.sid = xmlid;
            this.jid = jid;
            this.ttl = ttl;
        }

        @Override
        public void onClick(View v) {
            if (ttl > 0)
                xmppServiceAdapter.addAutodestroyMessage(jid, sid, ttl, false);

            String data = "http://maps.google.com/maps?q=loc:" + location + " ("
                    + mContext.getResources().getString(R.string.location) + ")";
            Uri uri = Uri.parse(data);
            Intent i = new Intent(android.content.Intent.ACTION_VIEW, uri);
            mContext.startActivity(i);

        }
    }

    /**
     * One per incoming message being counted down. It outlives row views and points at whichever
     * bar and label currently show its message, or at none.
     */
    class CountDown {

        private CountDownTimer mTimer;
        /**
         * Seconds remaining, starting at ttl; shown at once whenever a bar or label is attached.
         */
        int time;
        private String xmlid;
        private int ttl;
        private ProgressBar bar;
        private TextView tv;

        public CountDown(String id, int ttl) {
            xmlid = id;
            this.ttl = ttl;
            time = ttl;
        }

        /**
         * Attaching a bar sets its max to ttl and its progress to the remaining seconds, so a
         * recycled bar jumps straight to the right fill; ttl 10 with 4 seconds left shows 4 of 10.
         */
        public void setBar(ProgressBar bar) {

            this.bar = bar;

            if (bar != null) {

                this.bar.setMax(ttl);
                this.bar.setProgress(time);

            }
        }

        public void setTextView(TextView tv) {
            this.tv = tv;
            if (tv != null)
                this.tv.setText(time + "");
        }

        /**
         * Counts down ttl seconds in 1-second ticks, truncating the remaining millis to whole
         * seconds, so 6,999 ms shows 6. onFinish removes the entry from mMap, so a later status-4
         * bind of the same message would start a new countdown.
         */
        public void start() {
            mTimer = new CountDownTimer(ttl * 1000, 1000) {

                public void onTick(long millisUntilFinished) {
                    time = (int) (millisUntilFinished / 1000);

                    if (bar != null)
                        bar.setProgress(time);

                    if (tv != null)
                        tv.setText(time + "");
                }

                public void onFinish() {
                    mMap.remove(xmlid);
                }
            };
            mTimer.start();
        }
    }

    /**
     * A null packetID becomes an empty string. content, jid, ttl and the adapter's isprivate flag
     * go to resendMessage, and any exception is printed and swallowed.
     */
    class ResendMessageOnClickListener implements View.OnClickListener {

        private String jid, packetID;
        private int ttl;
        private String content;

        public ResendMessageOnClickListener(String jid, String packetID, String content, int ttl) {
            this.jid = jid;
            this.packetID = packetID == null ? "" : packetID;
            this.content = content;
            this.ttl = ttl;
        }

        @Override
        public void onClick(View v) {
            try {
                xmppServiceAdapter.resendMessage(jid, packetID, content, ttl, isprivate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Caches a header row's date TextView so that reused header views skip findViewById.
     */
    class HeaderViewHolder {
        TextView header;
    }

    /**
     * Created when the adapter is constructed, so it posts to that thread's looper; the update
     * runnable and stopAudio share it.
     */
    private Handler mHandler = new Handler();
    /**
     * Polls playback every 100 ms while _isPlayingAudio is true, dividing duration and position by
     * 100 to fit the seek bar; a 45,300 ms note gets max 453. It reposts itself, and the loop ends
     * when the flag is false or stopAudio removes the pending post.
     */
    private Runnable update = new Runnable() {
        @Override
        public void run() {
            if (_isPlayingAudio) {
                if (elapsedBar != null) {
                    elapsedBar.setMax(mp.getDuration() / 100);
                    elapsedBar.setProgress((mp.getCurrentPosition() / 100));
                }

                elapsedTime = mp.getCurrentPosition();

                if (elapsedTextview != null)
                    elapsedTextview.setText(TimeUtils.formatMinutes(elapsedTime));

                mHandler.postDelayed(update, 100);
            }
        }
    };

}
