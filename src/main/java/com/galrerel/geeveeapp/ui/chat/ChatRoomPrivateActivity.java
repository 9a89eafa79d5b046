/*
 * Runs a one-to-one private chat screen. Messages for the peer named in the "user" extra are
 * loaded through a cursor loader into a list. Text, nudges, locations, contacts, photos, videos
 * and voice notes are sent through an XMPP chat adapter that comes from binding to XMPPService.
 * The service is bound in onResume and unbound in onPause, except while DONT_DISCONNECT is set
 * around a launched picker or camera; onActivityResult clears that flag again. A popup below the
 * input holds the attachment menu and the emoji grid and is sized to the measured keyboard height.
 * Leaving through back, through the rotation gesture or through destruction deletes the
 * conversation's stored messages and their files.
 */
package com.galrerel.geeveeapp.ui.chat;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.ChatMessagesHelper;
import com.galrerel.geeveeapp.db.provider.ChatProvider;
import com.galrerel.geeveeapp.db.schema.ChatMessagesTable;
import com.galrerel.geeveeapp.services.XMPPService;
import com.galrerel.geeveeapp.services.xmpp.XMPPChatAdapter;
import com.galrerel.geeveeapp.services.xmpp.aidl.IXMPPChat;
import com.galrerel.geeveeapp.services.xmpp.aidl.IXMPPChatCallback;
import com.galrerel.geeveeapp.ui.BaseActivity;
import com.galrerel.geeveeapp.ui.chat.adapters.ChatMessagesCursorAdapterV2;
import com.galrerel.geeveeapp.ui.components.MapActivity_v2;
import com.galrerel.geeveeapp.ui.components.MapViewActivity;
import com.galrerel.geeveeapp.ui.components.popimagegallery.PopImageGallery;
import com.galrerel.geeveeapp.ui.components.popvideogallery.PopVideoGallery;
import com.galrerel.geeveeapp.utils.AppUtils;
import com.galrerel.geeveeapp.utils.ImageHelper;
import com.galrerel.geeveeapp.utils.JFileUtils;
import com.galrerel.geeveeapp.utils.Logger;
import com.galrerel.geeveeapp.utils.Sounds;
import com.galrerel.geeveeapp.utils.VCardManager;
import com.galrerel.geeveeapp.utils.vcard.a_vcard.android.syncml.pim.vcard.VCardException;
import com.galrerel.mp4parser.TrimVideoActivity;

import io.renmefen.emoji.EmojiView;
import io.renmefen.emoji.EmojiconEditText;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity serves as loader callback for the message cursor, as listener for the emoji view
 * and as touch listener of the message box. Binder callbacks from the service may arrive off the
 * main thread, which is why the composing callback posts its view change with runOnUiThread.
 */
public class ChatRoomPrivateActivity extends BaseActivity implements
        LoaderManager.LoaderCallbacks<Cursor>, EmojiView.EventListener, View.OnTouchListener {

    private static final String LOG_TAG = ChatRoomActivity.class.getSimpleName();
    /**
     * Created on the UI thread, so runnables posted from the text watcher run on the main looper
     * after the current text change completes.
     */
    private Handler mHandler = new Handler();
    private EmojiconEditText mEditMessage;
    private String mUser;
    /**
     * Null until onServiceConnected runs; the send helpers check it before use.
     */
    private XMPPChatAdapter mServiceAdapter;
    private View mTypingView;
    private ListView mList;
    private Button btnSend;

    private ChatMessagesCursorAdapterV2 mCursorAdapter;

    private View footerView;
    private Button btnEmojis, btnMenu;
    // Show Panel
    private ViewGroup hiddenPanel;
    /**
     * True from slideUp until the bottom_down animation started by slideDown ends. It guards both
     * methods so the panel animates in once and out once.
     */
    private boolean isPanelShown;
    private Button btnAudionote;
    private Animation fade_in, fade_out;
    private View slidetocancel;

    /**
     * Set by the global-layout listener when the window's visible frame is more than 100 px
     * shorter than the root view. It decides whether to hide the keyboard and whether the spacer
     * layout is needed.
     */
    private boolean isKeyBoardVisible;
    /**
     * Height given to the popup and to the spacer. It starts from a dimension resource and is then
     * replaced by the measured keyboard height; changeKeyboardHeight accepts only values above
     * 100.
     */
    private int keyboardHeight;
    private InputMethodManager imm;
    private PopupWindow popupWindow;
    private LinearLayout parentLayout, fakeLayout;
    private ViewFlipper emojisViewFlipper;

    /**
     * Milliseconds since the chronometer base, refreshed on each chronometer tick. stopRecord
     * sends the note only when this value is above 1500.
     */
    private long elapsedRecord;
    /**
     * Path of the .amr file the current recorder writes to, chosen in resetMediaRecorder.
     */
    private String mLastRecordedFile;
    /**
     * Reference to the recorder
     */
    private MediaRecorder mRecorder;

    private AnimationDrawable mTypingAnim;

    private DrawerLayout mDrawer;

    /**
     * Makes the list jump to the newest message on the first load only, so later reloads keep the
     * user's scroll position.
     */
    private boolean mPosToLastItem = true;

    /**
     * True from the long press until stopRecord. The delayed start in startMediaRecorder checks
     * it, so releasing within 500 ms never starts the recorder.
     */
    private boolean isRecording = false;

    private OrientationEventListener mOrientationlistener;

    /**
     * Set once the rotation gesture fires, so exit() runs a single time. Nothing clears it again.
     */
    private boolean mbRotateNow = false;
    /**
     * Both start at -1, the value of OrientationEventListener.ORIENTATION_UNKNOWN. onResume resets
     * them to it, so a reading from before a pause cannot satisfy the rotation test.
     */
    private int miLastOrientation = -1, miIntialOrientation = -1;
    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes, passed to the video camera as its size limit.
     */
    private long MAX_VIDEO_SIZE = 100 * 1024 * 1024;
    /**
     * Set when slide-to-cancel fires, so later ACTION_MOVE events in the same press do not replay
     * the cancel animation.
     */
    private boolean isAnimAudionote = false;


    /**
     * Request codes matched in onActivityResult. Each launcher uses its own code so the result
     * reaches the right branch.
     */
    private static final int REQUEST_CODE_TAKE_PHOTO = 1;
    private static final int REQUEST_CODE_SELECT_IMAGE = 0;
    private static final int REQUEST_CODE_SELECT_VIDEO = 2;
    private static final int REQUEST_CODE_TAKE_VIDEO = 3;
    private static final int REQUEST_CODE_PICK_CONTACT = 5;
    private static final int REQUEST_CODE_MAP_PREVIEW = 7;
    private static final int REQUEST_CODE_SELECT_AUDIO = 8;
    private static final int REQUEST_TRIM_VIDEO = 11;

    /**
     * Camera output file, rebuilt from the current time before each capture. For photos it is read
     * again in onActivityResult.
     */
    private String CAPTURE_IMAGE_PATH;

    private IXMPPChatCallback.Stub chatCallback;

    private Intent mServiceIntent;
    private ServiceConnection mServiceConnection;

    /**
     * Height difference from the previous layout pass. A fall of more than 50 px between passes is
     * treated as the keyboard closing.
     */
    int previousHeightDiffrence = 0;

    /**
     * Voice-note files that were recorded but not sent, either cancelled or too short. onDestroy
     * deletes them.
     */
    ArrayList<String> lastsRecodedFiles = new ArrayList<String>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. handleEditText assigns mEditMessage, which the touch listener and
        // handleFooterView (reading its input type) depend on. The text watcher uses btnSend and
        // btnAudionote from handleButtons, so no text may change before both have run.
        super.onCreate(savedInstanceState);

        // FLAG_SECURE keeps the window's content out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        // The peer's address. It is the loader's first selection argument, the service intent's
        // data URI and the target of every send.
        mUser = getIntent().getStringExtra("user");

        // fix accelerometer rotation
        if (Settings.System.getInt(getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0) == 0) {
            // With auto-rotate off (setting value 0) sensor-driven portrait is requested;
            // otherwise the screen is fixed in reverse portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        }

        if (Build.VERSION.SDK_INT >= 11) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.layout_chat_room_private_activity);

        getSupportActionBar().setTitle(R.string.chat_private_conversation);

        mTypingView = findViewById(R.id.lay_typing);
        // The typing indicator's background is cast to AnimationDrawable and set to loop.
        // onComposing starts and stops it.
        mTypingAnim = (AnimationDrawable) mTypingView.findViewById(R.id.img_typing).getBackground();
        mTypingAnim.setOneShot(false);
        mTypingView.setVisibility(View.GONE);

        mList = (ListView) findViewById(R.id.list_chatmessages);

        mCursorAdapter = new ChatMessagesCursorAdapterV2(ChatRoomPrivateActivity.this, true);
        mList.setAdapter(mCursorAdapter);

        // Loader id 0 is the only loader this activity uses.
        restartLoader(0);

        handleEditText();
        handleButtons();

        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        mDrawer.setDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerStateChanged(int newState) {

            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Opening the side drawer closes the popup and the keyboard so they do not cover
                // it.
                hideMenusAndKeyboard();
            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }
        });

        // Sends touches on the message box to onTouch, which reopens the keyboard when the popup
        // is in the way.
        mEditMessage.setOnTouchListener(this);
        // The callback must exist before registerXMPPService builds the connection that registers
        // it.
        createUIChatCallback();

        registerXMPPService();

        handleFooterView();

        // Only creates the listener; onResume enables it and onPause disables it.
        registerOrientationEventListener();

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binds on every resume. Each new connection sets the active JID and registers the UI
        // callback again.
        bindXMPPService();

        mOrientationlistener.enable();
        miIntialOrientation = -1;
        miLastOrientation = -1;


    }

    @Override
    protected void onPause() {
        super.onPause();

        // Skipped while DONT_DISCONNECT is set, so the chat stays bound while a picker or camera
        // covers the screen.
        unbindXMPPService();

        hideMenusAndKeyboard();

        mOrientationlistener.disable();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Unless an outside activity was launched, destruction deletes the conversation without
        // forcing. Afterwards the unsent voice-note files are removed.
        if (!DONT_DISCONNECT)
            deleteContent(false);
        super.onDestroy();

        deleteLastRecordedFile();
    }


    /**
     * A true argument hides the indicator and stops its animation. The service's "cancelled" flag
     * is passed straight in, so a cancel notice hides the indicator and a composing notice shows
     * it.
     */
    private void onComposing(boolean hide) {
        if (hide) {
            mTypingView.setVisibility(View.GONE);
            mTypingAnim.stop();
        } else {
            mTypingView.setVisibility(View.VISIBLE);
            mTypingAnim.start();
        }
    }

    private void createUIChatCallback() {
        chatCallback = new IXMPPChatCallback.Stub() {
            @Override
            public void composingNotification(final boolean cancelled)
                    throws RemoteException {
                // Binder calls can arrive on a binder thread, so the view change is posted to the
                // UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onComposing(cancelled);
                    }
                });
            }

            @Override
            public void connectionStatusChanged(boolean connected)
                    throws RemoteException {
                // After a reconnect with text still in the box, the peer is told again that the
                // user is typing.
                if (connected && mEditMessage.getText().length() > 0) {
                    mServiceAdapter.sendComposingMessage(mUser);
                }

            }

            @Override
            public void message(String from, boolean delivered) throws RemoteException {

            }

            @Override
            public void privateMessage(String to) throws RemoteException {

            }

            @Override
            public void userConnected(String updateContact, boolean connected) throws RemoteException {

            }
        };

    }

    /**
     * Builds the bind intent and the connection once; the actual binding happens in
     * bindXMPPService from onResume. The peer address travels as the intent's data URI together
     * with a dedicated action.
     */
    private void registerXMPPService() {
        mServiceIntent = new Intent(getApplicationContext(), XMPPService.class);
        Uri chatURI = Uri.parse(mUser);
        mServiceIntent.setData(chatURI);
        mServiceIntent.setAction("com.galrerel.geeveeapp.XMPPSERVICE.CHAT");

        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // Wraps the AIDL binder in XMPPChatAdapter and marks this peer as the active
                // conversation. It then registers the UI callback and gives the list adapter the
                // same service adapter.
                mServiceAdapter = new XMPPChatAdapter(IXMPPChat.Stub
                        .asInterface(service));
                mServiceAdapter.setActiveJID(mUser, true, false);
                mServiceAdapter.registerUICallback(chatCallback);
                mCursorAdapter.setChatServiceAdapter(mServiceAdapter);
            }

            // The adapter reference is kept after a disconnect; the next onResume binds again.
            @Override
            public void onServiceDisconnected(ComponentName className) {
            }

        };
    }

    /**
     * Clears the active JID with an empty string and unregisters the callback before unbinding.
     * unbindService throws IllegalArgumentException for a connection that is not bound; that case
     * is logged and ignored.
     */
    private void unbindXMPPService() {
        if (!DONT_DISCONNECT) {
            if (mServiceAdapter != null) {
                mServiceAdapter.setActiveJID("", true, false);
                mServiceAdapter.unregisterUICallback(chatCallback);
            }
            try {
                unbindService(mServiceConnection);
            } catch (IllegalArgumentException e) {
                Logger.e(LOG_TAG, "Service wasn't bound!");
            }
        }
    }

    private void bindXMPPService() {
        bindService(mServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /*
     * LOADER
     */
    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {

        // Queries the chat-messages provider for all columns with no selection string and no sort
        // order. ChatProvider interprets the four selection arguments: the peer address, "7", "1"
        // and "5".
        return new CursorLoader(ChatRoomPrivateActivity.this,
                ChatProvider.CONTENT_URI_CHAT_MESSAGES,
                ChatMessagesTable.getAllColumnsNames(), null, new String[]{
                mUser,
                String.valueOf(7),
                "1",
                String.valueOf(5)}, null);

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Logger.d(LOG_TAG, "Loader finish..id:" + loader.getId());
        // swapCursor hands back the old cursor without closing it, which leaves the closing to the
        // LoaderManager as its contract expects.
        mCursorAdapter.swapCursor(data);

        if (mPosToLastItem) {
            mPosToLastItem = false;
            // Jumps to the last row, e.g. 12 messages select position 11, then clears the flag.
            mList.setSelection(mCursorAdapter.getCount() - 1);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor reference when the loader resets, so the adapter never reads a closed
        // cursor.
        mCursorAdapter.swapCursor(null);
    }

    /**
     * An existing loader that is not reset is restarted to run the query again. Otherwise
     * initLoader creates it; on the first onCreate getLoader returns null, so initLoader runs.
     */
    private void restartLoader(int loaderID) {
        Loader<Cursor> l = getSupportLoaderManager().getLoader(loaderID);
        if (l != null && !l.isReset()) getSupportLoaderManager().restartLoader(loaderID, null, this);
        else getSupportLoaderManager().initLoader(loaderID, null, this);
    }

    private void handleEditText() {

        mEditMessage = (EmojiconEditText) findViewById(R.id.messageArea);
        mEditMessage.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                // Fires when one character is inserted at position 0 with nothing replaced. Typing
                // the first letter into an empty box gives start 0, count 0 and after 1, so
                // composing is sent once per fresh message rather than on every keystroke.
                if ((start + after) == 1 && count == 0) {
                    Logger.i("ChatActivity", "Send Composing");
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (mServiceAdapter != null)
                                mServiceAdapter.sendComposingMessage(mUser);
                        }
                    });
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Clearing the box, for example when send sets the text to "", posts a
                // cancel-composing notice and swaps the send button for the voice-note button. Any
                // text brings the send button back.
                if (s.length() == 0) {
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            Logger.i("ChatActivity", "Send Cancel Composing");
                            if (mServiceAdapter != null)
                                mServiceAdapter.sendCancelComposingMessage(mUser);
                        }
                    });

                    btnSend.setVisibility(View.INVISIBLE);
                    btnAudionote.setVisibility(View.VISIBLE);

                } else {
                    btnSend.setVisibility(View.VISIBLE);
                    btnAudionote.setVisibility(View.INVISIBLE);
                }

            }
        });


        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       android.text.Spanned dest, int dstart, int dend) {
                boolean keepOriginal = true;
                StringBuilder sb = new StringBuilder(end - start);
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if (Character.getType(c) != Character.PRIVATE_USE)
                        sb.append(c);
                    else
                        keepOriginal = false;
                }
                if (keepOriginal)
                    return null;
                else {
                    if (source instanceof Spanned) {
                        SpannableString sp = new SpannableString(sb);
                        TextUtils.copySpansFrom((Spanned) source, start, end, null, sp, 0);
                        return sp;
                    } else {
                        return sb;
                    }
                }
            }
        };

        // Strip private-use characters from the input
        mEditMessage.setFilters(new InputFilter[]{filter});
    }

    /**
     * Wires the send button and the voice-note button. isPanelShown starts false so the first long
     * press can slide the panel up.
     */
    private void handleButtons() {
        btnSend = (Button) findViewById(R.id.btn_send);
        btnSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Empty text is ignored. After a send, clearing the box runs the watcher's
                // cancel-composing path.
                String sMessage = mEditMessage.getText().toString();
                if (!TextUtils.isEmpty(sMessage)) {
                    sendTextMessage(sMessage);
                    mEditMessage.setText("");
                }
            }
        });

        hiddenPanel = (ViewGroup) findViewById(R.id.panel);
        hiddenPanel.setVisibility(View.GONE);

        slidetocancel = findViewById(R.id.slide_to_cancel);

        btnAudionote = (Button) findViewById(R.id.btn_autodestroy);
        btnAudionote.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A plain tap while idle and with the panel hidden only shows a hint to hold the
                // button.
                if (!isRecording)
                    if (!isPanelShown)
                        Toast.makeText(ChatRoomPrivateActivity.this, R.string.chat_side_voice_hold_talk, Toast.LENGTH_LONG).show();
            }
        });

        btnAudionote.setOnLongClickListener(new View.OnLongClickListener() {

            // Long press starts recording a voice note
            @Override
            public boolean onLongClick(final View v) {
                // Sound, panel and a temporary touch listener are set up first. isRecording is set
                // before startRecord so the delayed start sees it.
                if (!isRecording) {
                    if (!com.galrerel.geeveeapp.utils.Settings.getAppPrefs().isAppMute())
                        Sounds.play(Sounds.ChatSounds.VOICENOTE_START);
                    slideUp(v);
                    isAnimAudionote = false;

                    // This listener lasts only for the current press: release, slide-to-cancel and
                    // ACTION_CANCEL each remove it. It returns false so the button's own press
                    // handling still runs.
                    btnAudionote.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent e) {
                            // Releasing while still recording stops the note and sends it, subject
                            // to stopRecord's minimum length, then plays the grow animation and
                            // slides the panel away.
                            if (e.getAction() == MotionEvent.ACTION_UP) {
                                if (isRecording) {
                                    stopRecord(true);
                                    btnAudionote.setOnTouchListener(null);
                                    Animation animbtn = AnimationUtils.loadAnimation(ChatRoomPrivateActivity.this, R.anim.anim_grow_from_center);
                                    btnAudionote.startAnimation(animbtn);

                                    slideDown(v);

                                }
                                // Screen is not touched anymore
                            } else if (e.getAction() == MotionEvent.ACTION_MOVE) {

                                // The finger's raw x must reach 80 px left of the button's left
                                // edge; with left 900, for example, x 820 or less cancels. The
                                // recording is discarded, the trash animation runs, and the panel
                                // slides down 1750 ms later.
                                if (e.getRawX() <= btnAudionote.getLeft() - 80 && !isAnimAudionote) {    //...the slide to cancel text begin  to left by an animation..
                                    if (isRecording) {
                                        btnAudionote.setOnTouchListener(null);
                                        stopRecord(false);
                                    }

                                    isAnimAudionote = true;

                                    Animation animtext = AnimationUtils.loadAnimation(ChatRoomPrivateActivity.this, R.anim.anim_center_to_left_voicenote);
                                    animtext.setAnimationListener(new Animation.AnimationListener() {

                                        @Override
                                        public void onAnimationStart(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {

                                            slidetocancel.setVisibility(View.GONE);

                                        }
                                    });


                                    // Ends the trash icon's pulsing before its frame animation
                                    // starts.
                                    stopFadeInFadeOutAnimation();

                                    findViewById(R.id.slide_to_cancel_text).setVisibility(View.GONE);
                                    slidetocancel.startAnimation(animtext);

                                    Animation animbtn = AnimationUtils.loadAnimation(ChatRoomPrivateActivity.this, R.anim.anim_grow_from_center);
                                    btnAudionote.startAnimation(animbtn);

                                    final AnimationDrawable ypingAnim = (AnimationDrawable) findViewById(R.id.im_thrash).getBackground();
                                    ypingAnim.setOneShot(true);
                                    ypingAnim.start();
                                    // java.util.Timer runs its task on its own thread, so the view
                                    // work goes through runOnUiThread.
                                    Timer t = new Timer();
                                    t.schedule(new TimerTask() {

                                        @Override
                                        public void run() {
                                            runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    ypingAnim.stop();
                                                    slideDown(v);
                                                }
                                            });

                                        }
                                    }, 1750);


                                }
                            } else if (e.getAction() == MotionEvent.ACTION_CANCEL) {
                                // A cancelled gesture discards the recording and slides the panel
                                // down without the trash animation.
                                if (isRecording) {
                                    stopRecord(false);
                                    btnAudionote.setOnTouchListener(null);
                                    slideDown(v);
                                }
                            }
                            return false;
                        }
                    });
                    isRecording = true;
                    startRecord();

                }
                return false;
            }
        });
        isPanelShown = false;

    }

    /**
     * Shows the recording panel and the slide-to-cancel hint, then starts pulsing the trash icon.
     * It does nothing when the panel is already shown.
     */
    public void slideUp(View view) {
        if (!isPanelShown) {
            hiddenPanel.setVisibility(View.VISIBLE);

            slidetocancel.setVisibility(View.VISIBLE);
            findViewById(R.id.slide_to_cancel_text).setVisibility(View.VISIBLE);

            Animation bottomUp = AnimationUtils.loadAnimation(this,
                    R.anim.bottom_up);

            hiddenPanel.startAnimation(bottomUp);

            startFadeInFadeOutAnimation(findViewById(R.id.im_thrash));

            isPanelShown = true;
        }
    }

    // slide the view from its current position to
    // below itself
    public void slideDown(View view) {

        // isPanelShown is cleared only when the animation ends, so a second call during the
        // animation starts it again.
        if (isPanelShown) {
            Animation bottomDown = AnimationUtils.loadAnimation(this,
                    R.anim.bottom_down);
            bottomDown.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    isPanelShown = false;
                    hiddenPanel.setVisibility(View.GONE);

                    // Clearing and then setting the background loads a new trash animation
                    // drawable, so the next cancel starts at its first frame.
                    findViewById(R.id.im_thrash).setBackgroundResource(0);
                    findViewById(R.id.im_thrash).setBackgroundResource(R.drawable.voice_note_trash_anim);
                }
            });

            hiddenPanel.startAnimation(bottomDown);
        }
    }

    /**
     * Loads the two animations once and links them through their end listeners. The view then
     * alternates fading in and out until stopFadeInFadeOutAnimation removes the listeners.
     */
    private void startFadeInFadeOutAnimation(final View view) {

        if (fade_in == null)
            fade_in = AnimationUtils.loadAnimation(this, R.anim.anim_fade_in);

        if (fade_out == null)
            fade_out = AnimationUtils.loadAnimation(this, R.anim.anim_fade_out);

        fade_in.setAnimationListener(new Animation.AnimationListener() {


            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.startAnimation(fade_out);
            }
        });

        fade_out.setAnimationListener(new Animation.AnimationListener() {


            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.startAnimation(fade_in);
            }
        });

        view.startAnimation(fade_in);
    }

    /**
     * Listeners are removed before cancel so no end callback can start the other half again.
     * fade_in and fade_out must already be loaded by startFadeInFadeOutAnimation when this runs.
     */
    private void stopFadeInFadeOutAnimation() {
        fade_in.setAnimationListener(null);
        fade_in.cancel();
        fade_out.setAnimationListener(null);
        fade_out.cancel();
    }

    /**
     * Sends through the service adapter when it is bound. The outgoing sound plays unless the app
     * is muted.
     */
    private void sendTextMessage(String text) {
        if (mServiceAdapter != null)
            mServiceAdapter.sendMessage(mUser, text, 0, true);
        if (!com.galrerel.geeveeapp.utils.Settings.getAppPrefs().isAppMute())
            Sounds.play(Sounds.ChatSounds.MESSAGE_OUT);
    }

    /**
     * The camera is limited to 60 s and to MAX_VIDEO_SIZE. An empty file is created first and its
     * file URI passed as EXTRA_OUTPUT. DONT_DISCONNECT keeps the chat bound while the camera is in
     * front.
     */
    private void startVideoCamera() {

        DONT_DISCONNECT = true;
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        takePhotoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60);
        takePhotoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, MAX_VIDEO_SIZE);

        CAPTURE_IMAGE_PATH = GalreRelApplication.FILES_TRANSFER_PRIVATE_DIR
                + System.currentTimeMillis() + ".mp4";
        File audioFile = new File(CAPTURE_IMAGE_PATH);
        try {
            audioFile.createNewFile();

            takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(audioFile));

            startActivityForResult(takePhotoIntent, REQUEST_CODE_TAKE_VIDEO);
        } catch (IOException e) {
            e.printStackTrace();
        }
        hideMenusAndKeyboard();
    }

    /**
     * Same pattern as video: a new .jpg path in the private transfer directory, named from the
     * current time in ms, is created empty and passed as the output. onActivityResult compresses
     * it before sending.
     */
    private void startPhotoCamera() {

        DONT_DISCONNECT = true;
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePhotoIntent.putExtra("outputFormat",
                Bitmap.CompressFormat.JPEG.toString());

        CAPTURE_IMAGE_PATH = GalreRelApplication.FILES_TRANSFER_PRIVATE_DIR
                + System.currentTimeMillis() + ".jpg";
        File audioFile = new File(CAPTURE_IMAGE_PATH);
        try {
            audioFile.createNewFile();

            takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(audioFile));

            startActivityForResult(takePhotoIntent, REQUEST_CODE_TAKE_PHOTO);
        } catch (IOException e) {
            e.printStackTrace();
        }
        hideMenusAndKeyboard();
    }

    /**
     * Opens the in-app image gallery in private mode; it returns a list of paths under
     * "RESULT_PATHS".
     */
    private void startPhotoPicker() {

        DONT_DISCONNECT = true;
        Intent myIntent = new Intent(this, PopImageGallery.class);
        myIntent.putExtra("private", true);
        startActivityForResult(myIntent, REQUEST_CODE_SELECT_IMAGE);
        hideMenusAndKeyboard();
    }


    /**
     * Opens the in-app video gallery in private mode; it returns one path under "RESULT_PATH".
     */
    private void startVideoPicker() {

        DONT_DISCONNECT = true;
        Intent myIntent = new Intent(this, PopVideoGallery.class);
        myIntent.putExtra("private", true);
        startActivityForResult(myIntent, REQUEST_CODE_SELECT_VIDEO);
        hideMenusAndKeyboard();
    }

    /**
     * Opens the system contact picker. onActivityResult exports the chosen contact URI to a vCard
     * file.
     */
    private void pickContact() {
        DONT_DISCONNECT = true;
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(contactPickerIntent, REQUEST_CODE_PICK_CONTACT);
        hideMenusAndKeyboard();

    }

    /**
     * Posts the failure toast through a handler on the calling thread's looper and uses the
     * application context, so the toast does not depend on this activity.
     */
    private void pickContactFailed() {
        Handler mHanlder = new Handler();
        mHanlder.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(
                        GalreRelApplication.appContext,
                        R.string.contact_not_send,
                        Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * Asks any app for content of type audio/amr; the result returns under
     * REQUEST_CODE_SELECT_AUDIO.
     */
    private void startAudioPick() {
        DONT_DISCONNECT = true;
        Intent contactPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contactPickerIntent.setType("audio/amr");
        startActivityForResult(contactPickerIntent, REQUEST_CODE_SELECT_AUDIO);
    }

    /**
     * Sends a nudge to the peer when bound and plays the outgoing sound unless muted.
     */
    private void sendNudge() {
        if (mServiceAdapter != null)
            mServiceAdapter.sendNudgeMessage(mUser, true);
        if (!com.galrerel.geeveeapp.utils.Settings.getAppPrefs().isAppMute())
            Sounds.play(Sounds.ChatSounds.MESSAGE_OUT);
    }

    private void getMyLocation() {
        DONT_DISCONNECT = true;

        // Both map screens get the last known location and the same extras. AppUtils' check for
        // OpenGL ES 2.0 and Google Maps v2 support decides which one opens. The result returns
        // under REQUEST_CODE_MAP_PREVIEW.
        if (AppUtils.detectGL20SupportAndGoogleMaps_V2(this)) {
            Intent mapIntent = new Intent(ChatRoomPrivateActivity.this, MapActivity_v2.class);
            mapIntent.putExtra("location", com.galrerel.geeveeapp.utils.Settings.getAppPrefs().getLastKnownLocation());
            mapIntent.putExtra("sender", true);
            mapIntent.putExtra("only_show", false);
            startActivityForResult(mapIntent, REQUEST_CODE_MAP_PREVIEW);
        } else {
            Intent mapIntent = new Intent(ChatRoomPrivateActivity.this, MapViewActivity.class);
            mapIntent.putExtra("location", com.galrerel.geeveeapp.utils.Settings.getAppPrefs().getLastKnownLocation());
            mapIntent.putExtra("sender", true);
            mapIntent.putExtra("only_show", false);
            startActivityForResult(mapIntent, REQUEST_CODE_MAP_PREVIEW);
        }
        hideMenusAndKeyboard();
    }

    /**
     * Used when the map result carries no "map" extra: ImageHelper derives a preview string from
     * the location string before sending.
     */
    private void sendLocation(String slocation) {
        String image_preview = ImageHelper.getBitmapStringFromURL(slocation);
        if (mServiceAdapter != null) {
            mServiceAdapter.sendLocationMessage(mUser, slocation, image_preview, 0, true);
        }
        if (!com.galrerel.geeveeapp.utils.Settings.getAppPrefs().isAppMute())
            Sounds.play(Sounds.ChatSounds.MESSAGE_OUT);
    }

    /**
     * Used when the map screen returned its own "map" preview string, which is sent unchanged.
     */
    private void sendLocation_v2(String slocation, String map) {

        if (mServiceAdapter != null) {
            mServiceAdapter.sendLocationMessage(mUser, slocation, map, 0, true);
        }
        if (!com.galrerel.geeveeapp.utils.Settings.getAppPrefs().isAppMute())
            Sounds.play(Sounds.ChatSounds.MESSAGE_OUT);
    }

    /*
     * FOOTER VIEW
     */
    private void handleFooterView() {
        parentLayout = (LinearLayout) findViewById(R.id.chat_parent);
        fakeLayout = (LinearLayout) findViewById(R.id.chat_fake_layout);
        // Inflated without a parent, because it is shown only inside the popup.
        footerView = getLayoutInflater().inflate(R.layout.layout_chat_room_footer_view, null);
        emojisViewFlipper = (ViewFlipper) footerView.findViewById(R.id.chat_footer_view_flipper);
        EmojiView gridEmojis = (EmojiView) footerView.findViewById(R.id.emoji_view);
        gridEmojis.setEventListener(this);

        footerView.findViewById(R.id.im_select_media).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        startPhotoPicker();
                    }
                });

        footerView.findViewById(R.id.im_take_media).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        startPhotoCamera();
                    }
                });

        footerView.findViewById(R.id.im_select_video).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        startVideoPicker();
                    }
                });

        footerView.findViewById(R.id.im_take_video).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        startVideoCamera();
                    }
                });
        TextView destroy = (TextView) footerView.findViewById(R.id.im_auto_destroy);

        destroy.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ico_send_voicenote_chat_bottom, 0, 0);
        destroy.setText(R.string.chat_audionote);
        destroy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideMenusAndKeyboard();
            }
        });

        footerView.findViewById(R.id.im_location).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        getMyLocation();
                    }
                });

        footerView.findViewById(R.id.im_contact).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        pickContact();
                    }
                });

        footerView.findViewById(R.id.im_nudge).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        sendNudge();
                    }
                });

        float popUpheight;

        // The popup's starting height comes from keyboard_height when the message box has the
        // no-suggestions flag, otherwise from keyboard_height_max. The layout listener later
        // replaces it with the measured keyboard height.
        if ((mEditMessage.getInputType() & InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) == InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
            popUpheight = getResources().getDimension(R.dimen.keyboard_height);
        else
            popUpheight = getResources().getDimension(R.dimen.keyboard_height_max);

        // Order matters: changeKeyboardHeight sets keyboardHeight while popupWindow is still null.
        // enableFooterView then creates the popup with that height, and only after that is the
        // layout listener installed.
        changeKeyboardHeight((int) popUpheight);
        enableFooterView();
        checkKeyboardHeight(parentLayout);

        btnEmojis = (Button) findViewById(R.id.btn_emojis);
        btnEmojis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap shows the popup on the emoji page (child 1). The spacer appears
                // only when the keyboard is hidden, so the list is pushed up by the popup's height
                // instead of being covered. A tap while the popup is open just switches to emojis.
                if (!popupWindow.isShowing()) {

                    popupWindow.setHeight(keyboardHeight);
                    if (isKeyBoardVisible) {
                        fakeLayout.setVisibility(View.GONE);
                    } else {
                        fakeLayout.setVisibility(View.VISIBLE);
                    }
                    emojisViewFlipper.setDisplayedChild(1);
                    popupWindow.showAtLocation(parentLayout, Gravity.BOTTOM, 0, 0);

                } else {
                    emojisViewFlipper.setDisplayedChild(1);
                }
            }
        });

        btnMenu = (Button) findViewById(R.id.btn_attach);
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the attachment page (child 0) the same way. Tapping again while that page
                // is open closes the popup and, if the keyboard was hidden, forces it open and
                // focuses the box, so the button toggles between menu and keyboard.
                if (!popupWindow.isShowing()) {

                    popupWindow.setHeight(keyboardHeight);
                    if (isKeyBoardVisible) {
                        fakeLayout.setVisibility(View.GONE);
                    } else {
                        fakeLayout.setVisibility(View.VISIBLE);
                    }

                    emojisViewFlipper.setDisplayedChild(0);
                    popupWindow.showAtLocation(parentLayout, Gravity.BOTTOM, 0, 0);

                } else if (emojisViewFlipper.getDisplayedChild() == 0) {
                    fakeLayout.setVisibility(View.GONE);
                    popupWindow.dismiss();

                    if (!isKeyBoardVisible) {
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                        mEditMessage.requestFocusFromTouch();
                    }
                } else {
                    emojisViewFlipper.setDisplayedChild(0);
                }
            }
        });

        // imm is assigned last, but only listeners that run after onCreate returns read it.
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private void enableFooterView() {
        // Not focusable, so the message box keeps focus and the keyboard while the popup is open.
        // Any dismissal also hides the spacer.
        popupWindow = new PopupWindow(footerView,
                LinearLayout.LayoutParams.MATCH_PARENT, keyboardHeight, false);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                fakeLayout.setVisibility(View.GONE);
            }
        });
    }

    private void changeKeyboardHeight(int height) {
        // Heights of 100 px or less are ignored. An accepted height resizes and hides the spacer
        // and dismisses the popup, so the next open uses the new size.
        if (height > 100) {
            keyboardHeight = height;
            fakeLayout.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, keyboardHeight);
            fakeLayout.setLayoutParams(params);
            if (popupWindow != null) popupWindow.dismiss();
        }
    }

    private void checkKeyboardHeight(final View parentLayout) {
        parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {

                        // heightDifference is the root view height minus the bottom of the visible
                        // frame, roughly the keyboard height. With root 1920 and bottom 1100 it is
                        // 820: above 100, so the keyboard counts as visible and 820 becomes the
                        // new height if it changed. A later pass with bottom 1920 gives 0; the
                        // fall of 820 exceeds 50, so popup and spacer close and the keyboard is
                        // marked hidden.
                        Rect r = new Rect();
                        parentLayout.getWindowVisibleDisplayFrame(r);

                        int screenHeight = parentLayout.getRootView().getHeight();
                        int heightDifference = screenHeight - r.bottom;

                        if ((previousHeightDiffrence - heightDifference) > 50) {
                            fakeLayout.setVisibility(View.GONE);
                            popupWindow.dismiss();
                        }

                        if (heightDifference > 100) {
                            isKeyBoardVisible = true;

                            if (previousHeightDiffrence != heightDifference || previousHeightDiffrence == 0) {
                                changeKeyboardHeight(heightDifference);
                            }

                        } else if (isKeyBoardVisible) {
                            isKeyBoardVisible = false;
                        }

                        previousHeightDiffrence = heightDifference;
                    }
                });
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean flag = false;
        if (v.equals(mEditMessage)) {
            if (isKeyBoardVisible && !popupWindow.isShowing()) {

            } else {
                flag = true;
                fakeLayout.setVisibility(View.GONE);
                popupWindow.dismiss();
                mEditMessage.requestFocusFromTouch();
                imm.showSoftInput(mEditMessage, InputMethodManager.SHOW_FORCED);
            }
        }
        return flag;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // Back first closes the keyboard or popup. Only when both are closed does it exit, which
        // deletes the conversation. Other keys get the default handling.
        if (KeyEvent.KEYCODE_BACK == msg.getKeyCode() && msg.getAction() == KeyEvent.ACTION_DOWN) {
            if (!isKeyBoardVisible && !popupWindow.isShowing()) exit();
            else hideMenusAndKeyboard();
        }
        // Back always reports handled, so the default back action never runs. Other keys go to the
        // superclass.
        return KeyEvent.KEYCODE_BACK == keyCode || super.onKeyDown(keyCode, msg);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled result skips the switch. DONT_DISCONNECT is cleared at the end in every
        // case.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {

                case REQUEST_CODE_SELECT_IMAGE:
                    if (resultCode == RESULT_OK && data != null) {
                        // Each selected path is sent as its own file message; an empty list sends
                        // nothing.
                        ArrayList<String> myPaths = data.getExtras().getStringArrayList("RESULT_PATHS");
                        for (int i = 0; i < myPaths.size(); i++)
                            mServiceAdapter.sendFile(mUser, myPaths.get(i), 0, true, "");
                    }
                    break;
                case REQUEST_CODE_TAKE_PHOTO:
                    // ImageHelper compresses the photo at CAPTURE_IMAGE_PATH, and the path it
                    // returns is the one sent.
                    if (resultCode == RESULT_OK)
                        mServiceAdapter.sendFile(mUser,
                                ImageHelper.getTakedPhotoFromPathCompressedForFileTransfer(CAPTURE_IMAGE_PATH, true),
                                0, true, "");
                    break;
                case REQUEST_CODE_SELECT_VIDEO:
                    if (resultCode == RESULT_OK && data != null) {
                        String u = data.getExtras().getString("RESULT_PATH");
                        // Videos already in the app's directory are sent directly. Others open
                        // TrimVideoActivity on API 18 (JELLY_BEAN_MR2) and later, or are sent
                        // directly with different boolean arguments on older versions. The trimmed
                        // video comes back under REQUEST_TRIM_VIDEO.
                        if (JFileUtils.isMediaInGVDirectory(u)) {
                            mServiceAdapter.sendVideoFile(mUser,
                                    u,
                                    0, true, false, false);
                            break;
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                if (!TextUtils.isEmpty(u)) {
                                    Intent intent = new Intent(ChatRoomPrivateActivity.this, TrimVideoActivity.class);
                                    intent.putExtra("KEY_VIDEO_PATH", u);
                                    startActivityForResult(intent, REQUEST_TRIM_VIDEO);
                                }
                            } else {
                                if (!TextUtils.isEmpty(u)) {
                                    mServiceAdapter.sendVideoFile(mUser,
                                            u,
                                            0, true, false, true);
                                }
                            }
                        }
                    }
                    break;
                case REQUEST_CODE_TAKE_VIDEO:
                    if (resultCode == RESULT_OK && data != null) {
                        try {
                            // The camera's returned URI is resolved to a file path through the
                            // media store's DATA column. An empty path sends nothing, and any
                            // exception is logged.
                            Uri selectedimg = data.getData();
                            String u = JFileUtils.getRealPathFromURI(
                                    ChatRoomPrivateActivity.this,
                                    selectedimg, MediaStore.Video.Media.DATA);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                if (!TextUtils.isEmpty(u)) {
                                    Intent intent = new Intent(ChatRoomPrivateActivity.this, TrimVideoActivity.class);
                                    intent.putExtra("KEY_VIDEO_PATH", u);
                                    startActivityForResult(intent, REQUEST_TRIM_VIDEO);
                                }
                            } else {
                                if (!TextUtils.isEmpty(u)) {
                                    mServiceAdapter.sendVideoFile(mUser,
                                            u,
                                            0, true, false, true);
                                }
                            }

                        } catch (Exception e) {
                            Logger.e(LOG_TAG,
                                    e.toString());
                        }
                    }
                    break;
                case REQUEST_CODE_MAP_PREVIEW:
                    if (resultCode == RESULT_OK && data != null) {
                        String s = data.getStringExtra("location");
                        Logger.i(LOG_TAG, "Sending Location " + s);
                        // A "map" extra means the map screen produced its own preview; otherwise
                        // one is built from the location string.
                        if (data.hasExtra("map")) {
                            String map = data.getStringExtra("map");
                            sendLocation_v2(s, map);
                        } else {
                            sendLocation(s);
                        }
                    }
                    break;
                case REQUEST_CODE_PICK_CONTACT:
                    if (resultCode == RESULT_OK) {
                        // The contact URI is exported to a vCard file and sent. A null file, a
                        // vCard or I/O error, or a non-OK result each end in the failure toast.
                        Uri contactData = data.getData();
                        VCardManager vcardManager;
                        try {
                            vcardManager = new VCardManager(this);
                            File file = vcardManager.exportVCard(contactData, false);
                            if (file != null) {
                                mServiceAdapter.sendFile(mUser, file.getAbsolutePath(), 0, true, "");
                            } else {
                                pickContactFailed();
                            }
                        } catch (VCardException e) {
                            Logger.e(LOG_TAG, "VCardException");
                            e.printStackTrace();
                            pickContactFailed();
                        } catch (IOException e) {
                            Logger.e(LOG_TAG, "IOException");
                            e.printStackTrace();
                            pickContactFailed();
                        }
                    } else {
                        Logger.i(LOG_TAG, "Error in Contact Picker");
                        pickContactFailed();
                    }
                    break;
                case REQUEST_CODE_SELECT_AUDIO:
                    if (resultCode == RESULT_OK && data != null) {
                        try {
                            // Resolves the picked audio URI to a path and sends it as a file;
                            // failures are logged.
                            Uri selectedimg = data.getData();
                            String u = JFileUtils.getRealPathFromURI(
                                    ChatRoomPrivateActivity.this,
                                    selectedimg, MediaStore.Video.Media.DATA);
                            mServiceAdapter.sendFile(mUser, u, 0, true, "");
                        } catch (Exception e) {
                            Logger.e(LOG_TAG,
                                    e.toString());
                        }
                    }
                    break;
                case REQUEST_TRIM_VIDEO:
                    if (resultCode == RESULT_OK && data != null) {
                        // The trimmed video's path comes back under the same "KEY_VIDEO_PATH" key
                        // used to launch the trimmer.
                        String u = data.getStringExtra("KEY_VIDEO_PATH");
                        if (!TextUtils.isEmpty(u)) {
                            mServiceAdapter.sendVideoFile(mUser,
                                    u,
                                    0, true, true, true);
                        }
                    }
                    break;
                default:
                    break;

            }
        }

        // We are now back
        DONT_DISCONNECT = false;
    }

    private void hideMenusAndKeyboard() {
        // The spacer is hidden every time, but the keyboard only when the layout listener saw it
        // open.
        fakeLayout.setVisibility(View.GONE);
        if (isKeyBoardVisible)
            imm.hideSoftInputFromWindow(mEditMessage.getWindowToken(), 0);
        if (popupWindow.isShowing())
            popupWindow.dismiss();
    }

    private void registerOrientationEventListener() {
        mOrientationlistener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {

            @Override
            @SuppressLint("NewApi")
            public void onOrientationChanged(int orientation) {


                // Any known reading sets the flag to 0. An unknown (-1) reading, as when the
                // device lies flat, sets it to -1 and suspends the test.
                if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
                    miIntialOrientation = 0;
                } else if (ORIENTATION_UNKNOWN == orientation) {
                    miIntialOrientation = orientation;
                }

                // Leave the private chat when the device is rotated past upright
                if ((miIntialOrientation == 0) && (!mbRotateNow)) {
                    // Exits when the angle is above 340 and below 359 and falling, e.g. 350 then
                    // 345, or above 0 and below 20 and rising, e.g. 5 then 10. Since the last
                    // value starts at -1, the first reading after resume cannot trigger either
                    // branch.
                    if ((((orientation > 340) && (orientation < 359) && miLastOrientation > orientation
                            && orientation != ORIENTATION_UNKNOWN)) || (orientation > 0 && (orientation < 20) && (miLastOrientation < orientation)
                            && miLastOrientation != ORIENTATION_UNKNOWN)) {

                        mbRotateNow = true;
                        exit();

                    }
                }


                Logger.d(LOG_TAG, "orientation:" + orientation);

                // Stored even when unknown, so the reading after an unknown one cannot pass the
                // rising branch. -1 is never greater than a falling reading.
                miLastOrientation = orientation;
            }

        };


    }


    /**
     * Dismisses the popup, force-deletes the conversation and finishes. Back and the rotation
     * gesture lead here, and onDestroy then runs deleteContent(false) unless DONT_DISCONNECT is
     * set.
     */
    private void exit() {
        if (popupWindow.isShowing())
            popupWindow.dismiss();

        deleteContent(true);

        finish();

    }


    private void deleteContent(boolean force) {
        // force goes straight to the helper's query. Each row with message_type 1 and status 2 or
        // more has its thumbnail and file deleted. A media-scanner broadcast goes out for the file
        // path, and afterwards all private messages for the peer are removed.
        Cursor c = ChatMessagesHelper.getHelper(ChatRoomPrivateActivity.this).getAllPrivateMessagesFromJid(mUser, force);
        if (c.moveToFirst()) {
            do {
                int type = c.getInt(c.getColumnIndex("message_type"));
                int status = c.getInt(c.getColumnIndex("status"));

                if (type == 1 && status >= 2) {
                    String thumbPath = c.getString(c.getColumnIndex("file_thumb_path"));
                    File f = null;
                    if (!TextUtils.isEmpty(thumbPath)) {
                        f = new File(thumbPath);
                        if (f != null)
                            f.delete();
                    }

                    String filePath = c.getString(c.getColumnIndex("file_path"));
                    if (!TextUtils.isEmpty(filePath)) {
                        f = new File(filePath);
                        if (f != null) {
                            f.delete();
                        }
                        Intent myIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(f));
                        sendBroadcast(myIntent);
                    }

                }
            } while (c.moveToNext());
        }
        ChatMessagesHelper.getHelper(ChatRoomPrivateActivity.this).deleteAllPrivateMessagesForJid(mUser);
    }


    @Override
    public void onEmojiSelected(String emoji_code) {
        String str = mEditMessage.getText().toString();
        if (TextUtils.isEmpty(str) && mServiceAdapter != null)
            mServiceAdapter.sendComposingMessage(mUser);
        // Integer.decode parses the hex code point, e.g. "1F600" becomes 0x1F600, and
        // Character.toChars turns it into one char or a surrogate pair. Rebuilding the text from a
        // String drops spans, so the cursor is moved back to the end.
        str = String.valueOf(Character.toChars(Integer.decode("0x" + emoji_code)));
        mEditMessage.setText(mEditMessage.getText().append(str).toString());
        mEditMessage.setSelection(mEditMessage.getText().length());
    }

    @Override
    public void onBackspace() {
        // Only the ACTION_DOWN DEL event is dispatched; the box deletes one character before the
        // cursor.
        mEditMessage.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
    }

    /**
     * Configures a fresh recorder each time, then starts it after a delay.
     */
    private void startRecord() {
        resetMediaRecorder();
        startMediaRecorder();
    }

    private void stopRecord(boolean send) {
        // Stops the chronometer, then stops, resets and releases the recorder; if stop throws,
        // release alone is called. A send needs elapsedRecord above 1500 ms, and shorter or
        // cancelled notes are queued for deletion in onDestroy. A send also closes the drawers,
        // while a cancel plays the stop sound unless muted.
        if (isRecording) {

            final Chronometer myChrono = (Chronometer) findViewById(R.id.chronometer);

            myChrono.stop();

            if (mRecorder != null) {
                try {
                    mRecorder.stop();
                    mRecorder.reset();
                    mRecorder.release();
                } catch (Exception e) {
                    mRecorder.release();
                }
            }

            isRecording = false;

            if (send) {
                if (elapsedRecord > 1500) {
                    mServiceAdapter.sendFile(mUser, mLastRecordedFile, 0, true, "");
                } else {
                    lastsRecodedFiles.add(mLastRecordedFile);
                }
                mDrawer.closeDrawers();
            } else {
                if (!com.galrerel.geeveeapp.utils.Settings.getAppPrefs().isAppMute())
                    Sounds.play(Sounds.ChatSounds.VOICENOTE_STOP);

                lastsRecodedFiles.add(mLastRecordedFile);
            }
        }
    }

    private void deleteLastRecordedFile() {
        // Deletes every queued file that still exists; the list itself is kept.
        for (String s : lastsRecodedFiles) {
            if (!TextUtils.isEmpty(s)) {
                File f = new File(s);
                if (f.exists())
                    f.delete();
            }
        }
    }

    private void resetMediaRecorder() {
        // Releases any previous recorder, then sets source, format and encoder in the order
        // MediaRecorder requires before the output file. The output path is the private transfer
        // directory plus the current time in ms and ".amr".
        if (mRecorder != null) {
            mRecorder.release();
        }
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        mLastRecordedFile = GalreRelApplication.FILES_TRANSFER_PRIVATE_DIR
                + System.currentTimeMillis() + ".amr";
        mRecorder.setOutputFile(mLastRecordedFile);
    }

    private void startMediaRecorder() {
        final Chronometer myChrono = (Chronometer) findViewById(R.id.chronometer);
        // Resets the chronometer base and elapsedRecord. Each tick recomputes the elapsed time,
        // and past 60000 ms the note stops and is sent.
        myChrono.setBase(SystemClock.elapsedRealtime());
        elapsedRecord = 0;
        myChrono
                .setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {

                    @Override
                    public void onChronometerTick(Chronometer c) {
                        elapsedRecord = SystemClock.elapsedRealtime()
                                - c.getBase();
                        if (elapsedRecord > 60000) {
                            stopRecord(true);
                        }
                    }
                });

        // Recorder and chronometer start 500 ms after the long press, and only if recording is
        // still on. If prepare or start fails, the note is discarded and the panel slides down.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isRecording) return;
                myChrono.start();
                try {
                    mRecorder.prepare();
                    mRecorder.start();
                } catch (IllegalStateException e3) {
                    e3.printStackTrace();
                    stopRecord(false);
                    slideDown(null);
                } catch (IOException e3) {
                    e3.printStackTrace();
                    stopRecord(false);
                    slideDown(null);
                } catch (RuntimeException e4) {
                    e4.printStackTrace();
                    stopRecord(false);
                    slideDown(null);
                }
            }
        }, 500);
    }
}
