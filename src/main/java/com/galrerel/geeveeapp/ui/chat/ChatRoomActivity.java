package com.galrerel.geeveeapp.ui.chat;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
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
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.ChatContactsHelper;
import com.galrerel.geeveeapp.db.helper.ChatMessagesHelper;
import com.galrerel.geeveeapp.db.helper.ChatsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.helper.ContactsProfileHelper;
import com.galrerel.geeveeapp.db.model.Chat;
import com.galrerel.geeveeapp.db.model.Contact;
import com.galrerel.geeveeapp.db.model.ContactProfile;
import com.galrerel.geeveeapp.db.model.Mensaje;
import com.galrerel.geeveeapp.db.provider.ChatProvider;
import com.galrerel.geeveeapp.db.schema.ChatMessagesTable;
import com.galrerel.geeveeapp.db.schema.ContactsTable;
import com.galrerel.geeveeapp.services.XMPPService;
import com.galrerel.geeveeapp.services.xmpp.XMPPAdapter;
import com.galrerel.geeveeapp.services.xmpp.XMPPChatAdapter;
import com.galrerel.geeveeapp.services.xmpp.aidl.IXMPPChat;
import com.galrerel.geeveeapp.services.xmpp.aidl.IXMPPChatCallback;
import com.galrerel.geeveeapp.ui.BaseActivity;
import com.galrerel.geeveeapp.ui.chat.adapters.ChatMessagesCursorAdapterV2;
import com.galrerel.geeveeapp.ui.chat.adapters.ChatUsersCursorAdapter;
import com.galrerel.geeveeapp.ui.chat.adapters.GroupChatMessagesCursorAdapterV2;
import com.galrerel.geeveeapp.ui.components.ButteryProgressBar;
import com.galrerel.geeveeapp.ui.components.MapActivity_v2;
import com.galrerel.geeveeapp.ui.components.MapViewActivity;
import com.galrerel.geeveeapp.ui.components.SwipeRefreshHintLayout;
import com.galrerel.geeveeapp.ui.components.popimagegallery.PopImageGallery;
import com.galrerel.geeveeapp.ui.components.popvideogallery.PopVideoGallery;
import com.galrerel.geeveeapp.ui.contacts.ContactProfileGalreRelFriendActivity;
import com.galrerel.geeveeapp.ui.dialpad.DialPadActivity;
import com.galrerel.geeveeapp.ui.main.GroupChatMessagesObserver;
import com.galrerel.geeveeapp.ui.share.ShareGalreRelActivity;
import com.galrerel.geeveeapp.ui.voip.VoipActivity_v2;
import com.galrerel.geeveeapp.utils.AppUtils;
import com.galrerel.geeveeapp.utils.ChatBackgroundUtil;
import com.galrerel.geeveeapp.utils.ChatUtils;
import com.galrerel.geeveeapp.utils.DialogFactory;
import com.galrerel.geeveeapp.utils.ImageHelper;
import com.galrerel.geeveeapp.utils.JFileUtils;
import com.galrerel.geeveeapp.utils.Logger;
import com.galrerel.geeveeapp.utils.Settings;
import com.galrerel.geeveeapp.utils.Sounds;
import com.galrerel.geeveeapp.utils.TimeUtils;
import com.galrerel.geeveeapp.utils.VCardManager;
import com.galrerel.geeveeapp.utils.vcard.a_vcard.android.syncml.pim.vcard.VCardException;
import com.galrerel.mp4parser.TrimVideoActivity;

import io.renmefen.emoji.EmojiView;
import io.renmefen.emoji.EmojiconEditText;
import io.renmefen.emoji.EmojiconTextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.util.StringUtils;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Chat screen for one XMPP chat, one-to-one or room. The chat shown can change while open, through
 * the drawer list or the unread bubble.
 */
public class ChatRoomActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        EmojiView.EventListener, View.OnTouchListener, SensorEventListener {
    private static final String LOG_TAG = ChatRoomActivity.class.getSimpleName();
    /**
     * Activity result
     */
    private static final int REQUEST_CODE_SELECT_IMAGE = 0;
    private static final int REQUEST_CODE_TAKE_PHOTO = 1;
    private static final int REQUEST_CODE_SELECT_VIDEO = 2;
    private static final int REQUEST_CODE_TAKE_VIDEO = 3;
    private static final int REQUEST_CODE_PICK_CONTACT = 5;
    private static final int REQUEST_CODE_CONTACT_INFO = 6;
    private static final int REQUEST_CODE_MAP_PREVIEW = 7;
    private static final int REQUEST_CODE_SELF_DESTROY = 8;

    private ListView mListUsers;
    private TextView tvDisplayNameAbbr;
    private TextView tvUnreadMessages;
    private RelativeLayout viewUnreadImage;
    private LinearLayout mSelfDestroyLayout;
    private TextView tvSelfDestroy;
    private AnimationDrawable mTypingAnim;
    private View mTypingView;
    private ViewFlipper emojisViewFlipper;

    /**
     * Message menu
     */
    private static final int MENU_COPY = 0;
    /**
     * Positions of the items inside the context menu, not item ids.
     */
    private static final int MENU_FORWARD = 1;
    private static final int MENU_RESEND = 2;
    /**
     * Set by startPhotoCamera and read when REQUEST_CODE_TAKE_PHOTO returns.
     */
    private String CAPTURE_IMAGE_PATH;

    private ChatMessagesCursorAdapterV2 mCursorAdapter;
    private GroupChatMessagesCursorAdapterV2 mGroupCursorAdapter;
    private ChatUsersCursorAdapter mUsersCursorAdapter;
    private StickyListHeadersListView mList;
    private EmojiconEditText mEditMessage;
    private ImageButton mMenuCall;
    private ImageButton mMenuVideocall;
    private ImageButton mMenuMore;
    private View mContactView;
    private View layOptionsCall;
    private DrawerLayout mDrawer;
    private Button btnSend;
    private Button btnAudionote;
    private Button btnMenu;
    private Button btnEmojis;
    private MediaRecorder mRecorder;
    private long elapsedRecord;

    /**
     * XMPP Service
     */
    private IXMPPChatCallback.Stub chatCallback;
    private ServiceConnection mServiceConnection;
    private XMPPChatAdapter mServiceAdapter;
    private Intent mServiceIntent;
    private EmojiView mEmojiView;

    /*
     * ChatActivity related Members
     */
    private String mUser;
    private Chat mChat;
    private Contact mContact;
    /**
     * Handler
     */
    private Handler mHandler = new Handler();

    /***
     * Self Destroy messages
     ***/
    private View mViewSelfDestroy;
    private ImageView ivSelfDestroy;
    private VideoView mVideoView;
    private boolean m_isAutoDestroyActive = false;
    private int m_timetolive = 0;

    /**
     * ButteryProgressBar
     **/
    private ButteryProgressBar progressBar;
    private Animation anim, mAnimViewUnread;
    /**
     * Bottom view
     */
    private View chatBottomLayout;
    /**
     * Flag to sync position in list
     */
    private boolean mPosToLastItem = true;
    /**
     * AudioNote Animation
     */
    private View slidetocancel;
    private ViewGroup hiddenPanel;
    private View footerView;
    private boolean isRecording = false;
    private boolean isPanelShown;
    private Animation bottomUp, bottomDown, fade_in, fade_out;
    /**
     * Emoji Popup
     */
    private LinearLayout parentLayout;
    private InputMethodManager imm;
    private PopupWindow popupWindow;
    private LinearLayout fakeLayout;
    private int keyboardHeight;
    private boolean isKeyBoardVisible;
    /***** Proximity sensor ******/
    private Sensor mSensorProximity;
    private SensorManager mSensorManager;
    // Keep track previous value
    private float previous_val = -1;
    private AlertDialog buildeBlockContact;

    private BroadcastReceiver mReceiver;
    private OrientationEventListener mOrientationlistener;
    private boolean mbRotateNow = false;
    private int miLastOrientation = -1;
    private int miIntialOrientation = -1;

    private LinearLayout empty = null;
    /**
     * 100 MiB, i.e. 104,857,600 bytes.
     */
    private long MAX_VIDEO_SIZE = 1024 * 1024 * 100;
    private SwipeRefreshLayout swipeRefreshLayout;
    private SwipeRefreshHintLayout mSwipeRefreshHintLayout;
    private GroupChatMessagesObserver mGroupMessagesObserver = null;
    /**
     * Number of newest messages queried. It starts at ROWS_TO_SHOW and grows by
     * POSITION_AFTER_SWIPE for every swipe.
     */
    private int rowsCounts = 100;
    /**
     * Function of swipe to pull out messages
     */
    private static final int POSITION_AFTER_SWIPE = 50;
    private static final int ROWS_TO_SHOW = 100;
    /**
     * Set while an older-rows load is pending; cleared in onLoadFinished.
     */
    private boolean ON_SWIPE = false;
    private boolean isAnimAudionote = false;
    public static EmojiconTextView emojitextView;
    /**
     * Voicenote
     */
    private String mLastRecordedFile;
    ArrayList<String> lastsRecodedFiles = new ArrayList<>();
    /**
     * Duration of the self-destroy video
     */
    private long mVideoDuration;

    /**
     * Keyboard gap from the previous layout pass, compared in checkKeyboardHeight.
     */
    int previousHeightDiffrence = 0;

    @Override
    protected void onCreate(Bundle instance) {
        super.onCreate(instance);

        if (getIntent() != null && getIntent().hasExtra("user"))
            mUser = getIntent().getStringExtra("user");
        /**
         * Validate user
         */
        if (mUser == null) {
            finish();
            return;
        }

        // Built before setContentView because it is not part of the activity layout. It starts
        // hidden and not focusable, so it takes no key focus from the input.
        mViewSelfDestroy = getLayoutInflater().inflate(R.layout.layout_chat_room_selfdestroy_view, mDrawer, false);
        ivSelfDestroy = (ImageView) mViewSelfDestroy.findViewById(R.id.iv_image);
        mViewSelfDestroy.setVisibility(View.GONE);
        mViewSelfDestroy.setFocusable(false);
        mViewSelfDestroy.setFocusableInTouchMode(false);
        mVideoView = (VideoView) mViewSelfDestroy.findViewById(R.id.video_view);
        // The self-destroy overlay is added straight to the window manager, above the content
        // view, so it can cover the whole chat. It must be removed in onDestroy.
        getWindow().getWindowManager().addView(mViewSelfDestroy, getWindow().getAttributes());


        setContentView(R.layout.layout_chat_room_activity_drawer);

        mTypingView = findViewById(R.id.lay_typing);
        mTypingAnim = (AnimationDrawable) mTypingView.findViewById(R.id.img_typing)
                .getBackground();
        mTypingAnim.setOneShot(false);
        mTypingView.setVisibility(View.GONE);

        mAnimViewUnread = AnimationUtils.loadAnimation(this, R.anim.anim_alpha_in_out_3_seconds);

        chatBottomLayout = findViewById(R.id.chat_bottom_layout);

        // init chat view with swipe refresh layout
        mList = (StickyListHeadersListView) findViewById(R.id.list_chatmessages);
        mList.setDivider(null);
        mList.setDividerHeight(0);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.list_chatmessages_swipe_refresh_layout);
        mSwipeRefreshHintLayout = (SwipeRefreshHintLayout) findViewById(R.id.swipe_hint);
        progressBar = ButteryProgressBar.getInstance(this);
        mSwipeRefreshHintLayout.setSwipeLayoutTarget(swipeRefreshLayout);

        swipeRefreshLayout.setColorSchemeResources(android.R.color.transparent, android.R.color.transparent,
                android.R.color.transparent, android.R.color.transparent);

        anim = AnimationUtils.loadAnimation(this, R.anim.anim_alpha_in_out_1_seconds);

        // implement swipe gesture for chat listview
        // The OnRefreshListener is fired when a swipe gesture has been detected.
        SwipeRefreshLayout.OnRefreshListener slistener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Hide the swipe progress and load more rows
                swipeRefreshLayout.setRefreshing(false);
                // Each swipe widens the query window by 50 rows, e.g. 100 to 150. restartLoader
                // passes rowsCounts as the "limit" argument.
                rowsCounts += POSITION_AFTER_SWIPE;

                ON_SWIPE = true;
                restartLoader(0);
                // ProgressBar
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.clearAnimation();
                        swipeRefreshLayout.setRefreshing(false);
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }, 1500);
            }
        };
        // set the swipe layout to listen to scrolling ListView
        swipeRefreshLayout.setOnRefreshListener(slistener);
        mList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads older rows automatically when the top is reached, but only if the last
                // load filled the whole window (totalItemCount == rowsCounts). ON_SWIPE blocks
                // repeated triggers until onLoadFinished clears it.
                if (!ON_SWIPE && firstVisibleItem == 0 && totalItemCount == rowsCounts && visibleItemCount > 0) {
                    ON_SWIPE = true;
                    progressBar.startAnimation(anim);
                    progressBar.setVisibility(View.VISIBLE);
                    slistener.onRefresh();
                }
            }
        });
        registerForContextMenu(mList);

        // create the adapters
        mCursorAdapter = new ChatMessagesCursorAdapterV2(this, false);
        mGroupCursorAdapter = new GroupChatMessagesCursorAdapterV2(this);
        // Init UserListView
        mListUsers = (ListView) findViewById(R.id.list_users);
        mUsersCursorAdapter = new ChatUsersCursorAdapter(this);
        mListUsers.setAdapter(mUsersCursorAdapter);
        mListUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
                ChatRoomActivity.this.onComposing(true);
                ChatRoomActivity.this.setContactInfo(id);
                ChatRoomActivity.this.handleFooterView();
                ChatRoomActivity.this.mPosToLastItem = true;
                ChatRoomActivity.this.restartLoader(0);
                ChatRoomActivity.this.mDrawer.closeDrawers();
                ChatRoomActivity.this.mServiceAdapter.setActiveJID(ChatRoomActivity.this.mUser, false, ChatRoomActivity.this.mChat.isRoom());
                ChatRoomActivity.this.updateUnreadMessages();
            }
        });
        // Loader 1 (the drawer chat list) does not read mChat, so it can start before the chat is
        // loaded.
        restartLoader(1);

        // Set up the message input
        handleEditText();

        // Load and handle Buttons
        handleButtons();

        // handle drawer
        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawer.setDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerStateChanged(int arg0) {
                // none
            }

            @Override
            public void onDrawerSlide(View arg0, float arg1) {
                // none
            }

            @Override
            public void onDrawerOpened(View view) {
                if (view.equals(mListUsers))
                    ChatRoomActivity.this.viewUnreadImage.setVisibility(View.GONE);
                ChatRoomActivity.this.hideMenusAndKeyboard();
            }

            @Override
            public void onDrawerClosed(View arg0) {
                // none
            }
        });

        // Set after handleEditText, which creates mEditMessage.
        mEditMessage.setOnTouchListener(this);
        handleLayoutUnread();
        handleLayoutSelfDestroy();
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setIcon(null);
        getSupportActionBar().setLogo(null);
        getSupportActionBar().setHomeAsUpIndicator(null);
        // Sets mChat and mUser. handleFooterView and loader 0 read mChat.isRoom(), so this must
        // come first. mContactView is still null here, so the contact UI is filled later by
        // createCustomActionBar.
        setContactInfo(mUser);
        // Emojis Handler
        handleFooterView();
        // get chat from database
        restartLoader(0);

        // Create the chat callbacks
        createUIChatCallback();
        // Prepare the XMPP service connection
        registerXMPPService();
        // Proximity sensor
        prepareSensors();
        // OrientationEventListener
        registerOrientationEventListener();

        // grab volume button whenever pressed regardless of views focused
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Register screen actions
        if (mChat != null && !mChat.isRoom()) {
            // Screen events only refresh the contact image, so the receiver exists only for
            // one-to-one chats. It is registered on the application context and must be
            // unregistered there.
            final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            mReceiver = new ScreenReceiver();
            getApplicationContext().registerReceiver(mReceiver, filter);
        }
        // Observes the chat opened at creation; switching chats from the drawer does not move the
        // observer.
        if (mChat != null) {
            mGroupMessagesObserver = new GroupChatMessagesObserver(new Handler(), this, mChat.getId());
            mGroupMessagesObserver.observe(this);
        }
        // Clear the chat notification
        ChatUtils.deleteNotification();
        // Custom actionBar
        View mCustomView = LayoutInflater.from(this).inflate(R.layout.layout_chat_actionbar_contact_image, null);
        // Must run after handleButtons, handleFooterView and handleLayoutSelfDestroy.
        // setContactStatus, reached from here, uses btnSend, btnEmojis, btnMenu and
        // mSelfDestroyLayout.
        createCustomActionBar(mCustomView);
        getSupportActionBar().setCustomView(mCustomView);
        layOptionsCall = findViewById(R.id.lay_call_options);
        layOptionsCall.setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // bind service
        bindXMPPService();
        registerSensors();
        // Resets the tilt tracking, so a tilt made while away does not open the private chat at
        // once.
        miIntialOrientation = -1;
        miLastOrientation = -1;
        mbRotateNow = false;
        mOrientationlistener.enable();
        updateUnreadMessages();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unbinding also clears the active JID, so the service stops treating this chat as open.
        unbindXMPPService();
        unregisterSensors();
        hideMenusAndKeyboard();
        mOrientationlistener.disable();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.d(LOG_TAG, "Destroy..");
        deleteLastRecordedFile();
        if (mReceiver != null) {
            // Registered on the application context, so it is unregistered there.
            getApplicationContext().unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        if (mGroupMessagesObserver != null)
            mGroupMessagesObserver.unregisterObserver();

        // When onCreate returned early for a missing user, the overlay was never added. removeView
        // then throws, which this catch absorbs.
        try {
            getWindow().getWindowManager().removeView(mViewSelfDestroy);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The draft is saved last, from whatever text the field still holds.
        if (mChat != null)
            saveDraftMessage(mChat.getUser());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        CursorLoader loader = null;
        String rows = null;
        if (bundle != null) {
            if (bundle.containsKey("limit"))
                rows = bundle.getString("limit");
            Logger.d(LOG_TAG, "Loader load, args:" + bundle.toString());
        } else {
            Logger.d(LOG_TAG, "Loader load...");
        }
        // Loader 0 holds the messages of mChat and picks the list adapter by chat type. Any other
        // id loads the "last" chats list for the drawer.
        if (id == 0) {
            if (mChat.isRoom()) {
                // assign the group cursor adapter
                mList.setAdapter(mGroupCursorAdapter);
            } else {
                mList.setAdapter(mCursorAdapter);
            }
            // Positional selection arguments read by ChatProvider; the selection string itself is
            // null. With a limit, the same four values plus the limit are passed twice.
            String[] args = new String[]{mUser, String.valueOf(7), "0",
                    String.valueOf(5)};
            if (rows != null)
                args = new String[]{mUser, String.valueOf(7), "0",
                        String.valueOf(5), rows, mUser, String.valueOf(7),
                        "0", String.valueOf(5), rows};

            loader = new CursorLoader(this, ChatProvider.CONTENT_URI_CHAT_MESSAGES, ChatMessagesTable.getAllColumnsNames(), null, args, null);
        } else {
            loader = new CursorLoader(this, Uri.withAppendedPath(ChatProvider.CONTENT_URI_CHATS, "last"), null, null, null, null);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Only the adapter for the current chat type holds the cursor; the other gets null so a
        // cursor from before a room/one-to-one switch is released.
        if (loader.getId() == 0) {
            long lon = System.currentTimeMillis();
            Logger.d("Load Finished...publishing ");
            if (mChat.isRoom()) {
                mGroupCursorAdapter.swapCursor(data);
                mCursorAdapter.swapCursor(null);
            } else {
                mCursorAdapter.swapCursor(data);
                mGroupCursorAdapter.swapCursor(null);
            }
            // Jumps to the newest message once after opening or switching chats, not on every
            // reload.
            if (mPosToLastItem) {
                mPosToLastItem = false;
                mList.setSelection(data.getCount() - 1);
            }
            if (ON_SWIPE) {
                ON_SWIPE = false;
                // A full window means exactly POSITION_AFTER_SWIPE older rows were added, so the
                // previous top row is now at index 50. A short window (fewer rows than asked for)
                // is handled by the offset branch below.
                if (data.getCount() > POSITION_AFTER_SWIPE && data.getCount() == rowsCounts)
                    mList.setSelection(POSITION_AFTER_SWIPE);
                else if(data.getCount() > POSITION_AFTER_SWIPE && data.getCount() < rowsCounts) {
                    // Add offset
                    int pos = data.getCount() - ROWS_TO_SHOW;
                    // Turns the row count into the number of older rows this load added, so the
                    // row that was on top before the swipe stays on top. rowsCounts starts at 100
                    // and grows by 50, so the count minus 100, reduced modulo 50, equals count
                    // minus the previous window. Example: window 200, 173 rows returned, so pos =
                    // 73 - 50 = 23, the 23 new rows sit above.
                    pos -= pos/POSITION_AFTER_SWIPE*POSITION_AFTER_SWIPE;
                    mList.setSelection(pos);
                }
                
                // Fewer rows than requested means the start of the conversation has been reached,
                // so pull-to-load is switched off. A full window keeps it on, because older rows
                // may remain.
                if (data.getCount() < rowsCounts)
                    swipeRefreshLayout.setEnabled(false);
                else
                    swipeRefreshLayout.setEnabled(true);
            }
            // Show the empty background when there are no messages
            if (data != null && data.getCount() > 0) {
                RelativeLayout mListLayout = (RelativeLayout) findViewById(R.id.lay_list);
                if (mListLayout != null && empty != null) {
                    mListLayout.removeView(empty);
                    empty = null;
                }
            } else if (empty == null) {
                // With no messages, a background layout from ChatBackgroundUtil is laid over the
                // list. It is removed again when rows arrive.
                empty = (LinearLayout) getLayoutInflater().inflate(ChatBackgroundUtil.getResourceToShow(), null, false);
                RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                empty.setWeightSum(1.0f);
                RelativeLayout mListLayout = (RelativeLayout) findViewById(R.id.lay_list);
                if (mListLayout != null)
                    mListLayout.addView(empty, l);
            }
            Logger.d("Elapsed Load Time: " + (System.currentTimeMillis() - lon));
        } else {
            mUsersCursorAdapter.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Logger.d(LOG_TAG, "Loader reset..");
        if (loader.getId() == 0) {
            if (mChat.isRoom())
                mGroupCursorAdapter.swapCursor(null);
            else
                mCursorAdapter.swapCursor(null);
        } else {
            mUsersCursorAdapter.swapCursor(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (!isGalreRelTeam()) {
            super.onCreateContextMenu(menu, v, menuInfo);

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // Received self-destroy pictures and videos open in the overlay on long-press instead
            // of showing a menu.
            if (handleSelfDestroyViews(info.id)) return;

            getMenuInflater().inflate(R.menu.chat_room_context_menu, menu);
            Mensaje mensaje = ChatMessagesHelper.getHelper(getApplicationContext()).getMessageByMessId(info.id);
            // MENU_COPY, MENU_FORWARD and MENU_RESEND are item positions in
            // chat_room_context_menu, so the menu order must match.
            menu.getItem(MENU_FORWARD).setVisible(true);
            if (!mChat.isRoom() && mContact.isBlocked()) {
                menu.getItem(MENU_RESEND).setVisible(false);
            }
            // Type 1 messages are files (resendFile, forwardFile), so there is no text to copy.
            if (mensaje.getType() == 1) {
                menu.getItem(MENU_COPY).setVisible(false);
            }
            if (mensaje.getEmisor() == 0)
                menu.getItem(MENU_RESEND).setVisible(false);
            if (mensaje.getTtl() > 0)
                menu.getItem(MENU_FORWARD).setVisible(false);

            // Types 3, 4 and 5 allow neither copy, resend nor forward; only delete stays.
            if (mensaje.getType() == 3 || mensaje.getType() == 4 || mensaje.getType() == 5) {
                menu.getItem(MENU_COPY).setVisible(false);
                menu.getItem(MENU_RESEND).setVisible(false);
                menu.getItem(MENU_FORWARD).setVisible(false);
            }
        }
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        if (emojitextView != null) {
            emojitextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final Mensaje mensaje = ChatMessagesHelper.getHelper(getApplicationContext()).getMessageByMessId(info.id);
        switch (item.getItemId()) {
            case R.id.copy:
                android.text.ClipboardManager ClipMan = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipMan.setText(mensaje.getContent());
                break;
            case R.id.forward:
                // Type 2 is a location forwarded with its thumbnail. Type 1 forwards the file
                // path. Every other type forwards its content as text.
                if (mensaje.getType() == 2)
                    forwardMap(mensaje);
                else if (mensaje.getType() != 1)
                    forwardMessage(mensaje.getContent());
                else
                    forwardFile(mensaje);
                break;
            case R.id.resend:
                if (mensaje.getType() == 1) {
                    // && binds tighter than ||. No resend happens for a file with emisor 0 whose
                    // file status is not 2, for file status 1, or for file status 3 together with
                    // status 1.
                    if (mensaje.getEmisor() == 0 && mensaje.getFileStatus() != 2
                            || mensaje.getFileStatus() == 1
                            || (mensaje.getFileStatus() == 3 && mensaje.getStatus() == 1))
                        return true;

                    resendFile(mensaje);
                }
                if (mensaje.getType() == 0) {
                    // Text is resent as self-destroy when the original had a ttl.
                    mHandler.post(new Runnable() {
                        public void run() {
                            sendTextMessage(mensaje.getContent(), mensaje.getTtl() > 0);
                        }
                    });
                }
                if (mensaje.getType() == 2)
                    sendLocation_v2(mensaje.getContent(), mensaje.getThumbPath());
                break;
            case R.id.delete:
                deleteMessage(mensaje);
                break;
            default:
                handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.equals(mEditMessage)) {
            if (!mChat.isRoom() && this.mContact != null && this.mContact.isBlocked()) {
                handleDialogBlockContactMessage();
                return true;
            }

            // A tap while the keyboard is hidden or a popup is showing closes the popup and forces
            // the keyboard open. The touch is consumed so the field does not handle it again.
            if (!isKeyBoardVisible || popupWindow.isShowing()) {
                fakeLayout.setVisibility(View.GONE);
                popupWindow.dismiss();
                mEditMessage.requestFocusFromTouch();
                imm.showSoftInput(mEditMessage, InputMethodManager.SHOW_FORCED);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Back first closes the keyboard or popup; only a second press reaches the default
                // handling.
                if (isKeyBoardVisible || popupWindow.isShowing()) {
                    hideMenusAndKeyboard();
                    handled = true;
                }
            }
        }
        return handled ? handled : super.onKeyDown(keyCode, event);
    }

    @Override
    public void onEmojiSelected(String emoji_code) {

        String text = mEditMessage.getText().toString();
        if (TextUtils.isEmpty(text)) {
            if (mServiceAdapter != null)
                mServiceAdapter.sendComposingMessage(mUser);
        }

        // emoji_code is a hex code point without prefix. Example: "1F600" decodes to 128512, and
        // toChars gives a surrogate pair of two chars. Because setText inserts two chars at once,
        // beforeTextChanged never sees a one-char insert, so composing is sent above when the
        // field was empty.
        String result = String.valueOf(Character.toChars(Integer.decode("0x" + emoji_code)));
        mEditMessage.setText(mEditMessage.getText().append(result).toString());
        mEditMessage.setSelection(mEditMessage.getText().length());
    }

    @Override
    public void onBackspace() {
        mEditMessage.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
    }

    @Override
    public void onAccuracyChanged(Sensor arg0, int arg1) {

    }

    @SuppressLint("InlinedApi")
    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            float val = event.values[0];
            // Speaker state changes only when the reading changes. previous_val starts at -1, so
            // the first reading always applies.
            if (previous_val != val) {
                AudioManager m_amAudioManager;
                m_amAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                // Under 1 cm (near the ear) the speakerphone goes off; otherwise it goes on unless
                // a headset is connected.
                if (val < 1)
                    m_amAudioManager.setSpeakerphoneOn(false);
                else
                    m_amAudioManager.setSpeakerphoneOn(!AppUtils.isHeadsetConnected(m_amAudioManager));
                previous_val = val;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(LOG_TAG, e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On a cancelled result only the self-destroy picker has a side effect: the mode is turned
        // off.
        if (resultCode != RESULT_CANCELED) {

            switch (requestCode) {

                case REQUEST_CODE_SELECT_IMAGE:
                    if (resultCode == RESULT_OK && data != null) {
                        // The gallery returns several paths; each is sent as its own file with the
                        // same ttl.
                        ArrayList<String> myPaths = data.getExtras().getStringArrayList("RESULT_PATHS");

                        for (int i = 0; i < myPaths.size(); i++) {
                            mServiceAdapter.sendFile(mUser, myPaths.get(i), (m_isAutoDestroyActive) ? Settings.getChatPrefs().getTimeToLive() : 0,
                                    false, "");
                        }
                    }
                    break;
                case REQUEST_CODE_TAKE_PHOTO:
                    if (resultCode == RESULT_OK) {
                        try {
                            mServiceAdapter.sendFile(mUser,
                                    ImageHelper.getTakedPhotoFromPathCompressedForFileTransfer(CAPTURE_IMAGE_PATH, false),
                                    (m_isAutoDestroyActive) ? Settings.getChatPrefs().getTimeToLive() : 0, false, "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case REQUEST_CODE_SELECT_VIDEO:
                    if (resultCode == RESULT_OK && data != null) {
                        String path = data.getExtras().getString("RESULT_PATH");
                        // Media already in the app directory is sent as it is. Other videos go
                        // through TrimVideoActivity from API 18 on, and are sent directly before
                        // that.
                        if (JFileUtils.isMediaInGVDirectory(path)) {
                            mServiceAdapter.sendVideoFile(mUser, path, (m_isAutoDestroyActive) ? Settings.getChatPrefs().getTimeToLive() : 0, false, false, false);
                            break;
                        } else {
                            // From JELLY_BEAN_MR2 on, let the user trim the video first
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                if (!TextUtils.isEmpty(path)) {
                                    Intent intent = new Intent(this, TrimVideoActivity.class);
                                    intent.putExtra("KEY_VIDEO_PATH", path);
                                    // Request code 11 returns from TrimVideoActivity and must stay
                                    // distinct from the REQUEST_CODE constants.
                                    startActivityForResult(intent, 11);
                                }
                            } else {
                                if (!TextUtils.isEmpty(path))
                                    mServiceAdapter.sendVideoFile(mUser, path, (m_isAutoDestroyActive) ? Settings.getChatPrefs().getTimeToLive() : 0, false, false, true);
                            }
                        }
                    }
                    break;
                case REQUEST_CODE_TAKE_VIDEO:
                    if (resultCode == RESULT_OK && data != null) {
                        try {
                            Uri uri = data.getData();
                            String path = JFileUtils.getRealPathFromURI(this, uri, MediaStore.Video.Media.DATA);
                            // From JELLY_BEAN_MR2 on, let the user trim the video first
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                if (!TextUtils.isEmpty(path)) {
                                    Intent intent = new Intent(this, TrimVideoActivity.class);
                                    intent.putExtra("KEY_VIDEO_PATH", path);
                                    startActivityForResult(intent, 11);
                                }
                            } else {
                                if (!TextUtils.isEmpty(path))
                                    mServiceAdapter.sendVideoFile(mUser, path, (m_isAutoDestroyActive) ? Settings.getChatPrefs().getTimeToLive() : 0, false, false, true);
                            }
                        } catch (Exception e) {
                            Logger.e(LOG_TAG, e.toString());
                        }
                    }
                    break;

                case REQUEST_CODE_PICK_CONTACT:
                    if (resultCode == RESULT_OK) {
                        Uri contactData = data.getData();
                        try {
                            VCardManager vcardManager = new VCardManager(this);
                            File file = vcardManager.exportVCard(contactData, false);
                            if (file != null)
                                mServiceAdapter.sendFile(mUser, file.getAbsolutePath(), (m_isAutoDestroyActive) ? Settings.getChatPrefs().getTimeToLive() : 0, false, "");
                            else
                                pickContactFailed();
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

                case REQUEST_CODE_CONTACT_INFO:
                    // The profile screen can ask this chat to close through the "finish" extra.
                    if (resultCode == RESULT_OK && data != null && data.getBooleanExtra("finish", false)) {
                        finish();
                        return;
                    }
                    if (mChat.isRoom()) {
                        setContactInfo(mUser);
                    } else {
                        mContact = ContactsHelper.getHelper(this).getFullContactById(mContact.getId());
                        // The contact is reloaded after its profile; losing subscription BOTH or
                        // the chat itself closes the room.
                        if (mContact.getSubscriptionStatus() != ContactsTable.SubscriptionStatus.BOTH)
                            finish();
                        if (!ChatsHelper.getHelper(this).existsChatForUser(mUser))
                            finish();

                        this.blockControls(mContact.isBlocked() || mContact.getSubscriptionStatus() == ContactsTable.SubscriptionStatus.DELETED);
                    }
                    break;
                case REQUEST_CODE_MAP_PREVIEW:
                    if (resultCode == RESULT_OK && data != null) {
                        String location = data.getStringExtra("location");
                        if (data.hasExtra("map")) {
                            String map = data.getStringExtra("map");
                            sendLocation_v2(location, map);
                        } else {
                            sendLocation(location);
                        }
                        break;
                    }
                    break;
                case REQUEST_CODE_SELF_DESTROY:
                    if (resultCode == RESULT_OK)
                        setAutodestroyConfig(true);
                    else
                        setAutodestroyConfig(false);
                    break;
                case 11:
                    // Result of TrimVideoActivity
                    if (resultCode == RESULT_OK && data != null) {
                        String path = data.getStringExtra("KEY_VIDEO_PATH");
                        if (!TextUtils.isEmpty(path) && this.mServiceAdapter != null) {
                            mServiceAdapter.sendVideoFile(mUser, path, (m_isAutoDestroyActive) ? Settings.getChatPrefs().getTimeToLive() : 0, false, true, true);
                        }
                    }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            if (requestCode == REQUEST_CODE_SELF_DESTROY) {
                setAutodestroyConfig(false);
            }
        }
        // Results end the external activity that set DONT_DISCONNECT, so normal unbinding resumes.
        DONT_DISCONNECT = false;
    }

    private void makeCallByVoip() {
        Intent i = new Intent(ChatRoomActivity.this, VoipActivity_v2.class);
        i.putExtra("mode", VoipActivity_v2.Mode.OUTGOING_CALL);
        i.putExtra("call_type", VoipActivity_v2.CallType.audio);
        // Rooms call the conference list from ChatContactsHelper, and a null list aborts the call.
        // One-to-one calls use the JID local part, e.g. "12345@host" gives "12345".
        if (ChatRoomActivity.this.mChat.isRoom()) {
            String voips = ChatContactsHelper.getHelper(ChatRoomActivity.this).getContactsForConferenceCall(ChatRoomActivity.this.mChat.getRoomId());
            if (voips == null)
                return;
            i.putExtra("voip_number", voips);
        } else
            i.putExtra("voip_number", StringUtils.parseName(ChatRoomActivity.this.mUser));

        startActivity(i);
    }

    private boolean selectContactsForGroupCall(boolean isVideoCall) {
        boolean result = false;
        // Rooms with more than 11 members first open a picker for the people to call. A true
        // return tells callers not to start the call themselves.
        if (mChat.getRoomCount() > 11) {
            Intent intent = new Intent(this, AddContactsToGroupCallActivity.class);
            intent.putExtra("groupid", mChat.getUser());
            intent.putExtra("calltype", isVideoCall);
            startActivity(intent);
            result = true;
        }
        return result;
    }

    private void forwardMap(Mensaje mensaje) {
        Intent intent = new Intent(ChatRoomActivity.this, ShareGalreRelActivity.class);
        intent.putExtra("KEY_FROM_CHAT", true);
        intent.putExtra("KEY_MAP_CHAT", mensaje.getContent());
        intent.putExtra("KEY_THUMB_MAP_CHAT", mensaje.getThumbPath());
        startActivity(intent);
    }

    private void forwardFile(Mensaje mensaje) {
        Intent intent = new Intent(ChatRoomActivity.this, ShareGalreRelActivity.class);
        intent.putExtra("KEY_FROM_CHAT", true);
        intent.putExtra("KEY_FILE_CHAT", mensaje.getPath());
        intent.putExtra("KEY_THUMB_FILE_CHAT", mensaje.getThumbPath());
        startActivity(intent);
    }

    private void forwardMessage(String message) {
        Intent intent = new Intent(ChatRoomActivity.this, ShareGalreRelActivity.class);
        intent.putExtra("KEY_FROM_CHAT", true);
        intent.putExtra("KEY_TEXT_CHAT", message);
        startActivity(intent);
    }

    private void saveDraftMessage(String user) {
        // The draft is kept on the chat row, keyed by xmpp_user.
        ContentValues cv = new ContentValues();
        cv.put("draft_message", mEditMessage.getText().toString());
        ChatsHelper.getHelper(this).update(cv, "xmpp_user=?", new String[]{user});
    }

    private void deleteAutodestroyFileMessage(String xmlid, String path, String thumbPath) {
        ContentValues cv = new ContentValues();
        cv.put("status", 5);
        cv.put("content", "");
        getContentResolver().update(ChatProvider.CONTENT_URI_CHAT_MESSAGES, cv, "xml_id=?",
                new String[]{String.valueOf(xmlid)});
        // Status 5 marks a self-destroyed message, and its content is cleared. The local files and
        // the thumbnail are then removed.
        if (!Settings.getAppPrefs().isAppMute())
            Sounds.play(Sounds.ChatSounds.AUTODESTROY);

        try {
            File f = new File(path);
            if (f != null)
                f.delete();
            if (thumbPath != null) {
                File f1 = new File(thumbPath);
                if (f1 != null)
                    f1.delete();
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG, e.toString());
        }

        // The peer is told the message was destroyed, but only while the service is bound.
        if (mServiceAdapter != null)
            mServiceAdapter.sendDeletedNotification(mUser, xmlid);
    }

    private void deleteMessage(Mensaje msg) {

        boolean deletenow;

        // Own messages (emisor 1) and messages older than 600,000 ms (10 minutes) are deleted
        // outright. Newer received ones are kept as status 6 with empty content.
        if (msg.getEmisor() == 1)
            deletenow = true;
        else
            deletenow = false;

        // Messages older than 10 minutes are deleted right away
        if (msg.getDate() < (new Date().getTime() - 600000))
            deletenow = true;

        // Attached files are removed in both cases.
        if (msg.getType() == 1)
            ChatUtils.deleteFilesInMessage(this, msg.getPath(), msg.getThumbPath());

        deleteMessage(msg.getXmlID(), deletenow);

        // Only deletions of own messages are announced to the peer; without a service a toast
        // reports the lack of a connection.
        if (msg.getEmisor() == 1) {
            if (mServiceAdapter != null) {
                mServiceAdapter.sendDeletedNotification(msg.getUser(), msg.getXmlID());
            } else {
                Toast.makeText(this, getString(R.string.not_connected), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void deleteMessage(String xmlid, boolean deletenow) {
        if (deletenow) {
            getContentResolver().delete(ChatProvider.CONTENT_URI_CHAT_MESSAGES, "xml_id=?",
                    new String[]{String.valueOf(xmlid)});
        } else {
            // Mark the message as deleted and clear its content
            ContentValues cv = new ContentValues();
            cv.put("status", 6);
            cv.put("content", "");
            getContentResolver().update(ChatProvider.CONTENT_URI_CHAT_MESSAGES, cv, "xml_id=?",
                    new String[]{String.valueOf(xmlid)});
        }

    }

    private void resendFile(Mensaje mensaje) {
        if (mServiceAdapter != null) {
            // The resend sound plays even when the service is not bound.
            mServiceAdapter.resendFile(mensaje.getXmlID());
        }
        if (!Settings.getAppPrefs().isAppMute())
            Sounds.play(Sounds.ChatSounds.MESSAGE_OUT);
    }

    private void setContactInfo(String xmppuser) {
        // The draft is saved under the previous chat before mChat is replaced. setContactStatus
        // then overwrites the field with the new chat's draft.
        if (mChat != null)
            saveDraftMessage(mChat.getUser());
        mChat = ChatsHelper.getHelper(this).getChatbyUserid(xmppuser);
        // A missing or empty chat user ends the activity instead of showing an empty room.
        if (TextUtils.isEmpty((mChat.getUser())))
            finish();
        else {
            mUser = mChat.getUser();
            setContactStatus();
        }
    }

    private void setContactInfo(long chatid) {
        if (mChat != null)
            saveDraftMessage(mChat.getUser());
        mChat = ChatsHelper.getHelper(this).getChat(chatid);
        // Used by the drawer list, whose item id is the chat id.
        mUser = mChat.getUser();
        setContactStatus();
    }

    public void refreshContactStatus() {
        setContactStatus();
    }

    private void setContactStatus() {
        if (mContactView != null) {
            // Every chat switch resets the input: self-destroy off, send button hidden, audio-note
            // button shown. Nothing runs until mContactView exists.
            if (!chatBottomLayout.isShown())
                chatBottomLayout.setVisibility(View.VISIBLE);
            setAutodestroyConfig(false);
            btnSend.setVisibility(View.INVISIBLE);
            btnAudionote.setVisibility(View.VISIBLE);
            if (mChat.isRoom()) {
                this.blockControls(false);
                getSupportActionBar().setTitle(mChat.getSubject());
                setContactImage();
            } else {
                mContact = ContactsHelper.getHelper(this).getFullContactByUserId(StringUtils.parseName(mUser));
                // Input is locked for blocked contacts, deleted contacts, or any subscription
                // other than BOTH.
                this.blockControls(mContact.isBlocked() || mContact.getSubscriptionStatus()
                        == ContactsTable.SubscriptionStatus.DELETED || mContact.getSubscriptionStatus() != ContactsTable.SubscriptionStatus.BOTH);
                getSupportActionBar().setTitle(mContact.getProfile().getFirsName());
                // Any stored private messages for this JID bring up the private-message dialog on
                // every entry.
                if (ChatMessagesHelper.getHelper(this).getPrivateMessagesCountByJid(mUser) > 0)
                    this.handleDialogPrivateMessage();
                setContactImage();

                // The fixed team account is read-only: no input bar, no calls, no context menu, no
                // profile.
                if (isGalreRelTeam()) {
                    chatBottomLayout.setVisibility(View.GONE);
                    return;
                }

                if (mMenuCall != null) {
                    mMenuCall.setVisibility(View.VISIBLE);
                    mMenuVideocall.setVisibility(View.VISIBLE);
                }

                // Show the typing indicator if the online contact is typing
                if (mChat.isTyping() && mContact.getOnlineStatus() == 1)
                    onComposing(false);
            }

            View mBack = mContactView.findViewById(R.id.lay_back);
            mBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            View mName = mContactView.findViewById(R.id.contact_name);
            mName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isGalreRelTeam())
                        return;
                    Intent i = null;

                    if (mChat.isRoom()) {
                        i = new Intent(ChatRoomActivity.this, ChatGroupProfileActivity.class);
                        i.putExtra("id", mChat.getUser());
                    } else {
                        i = new Intent(ChatRoomActivity.this, ContactProfileGalreRelFriendActivity.class);
                        i.putExtra("id", mContact.getId());
                    }
                    startActivityForResult(i, REQUEST_CODE_CONTACT_INFO);
                }
            });

            // A restored draft counts as typing, so the peer is told the user is composing.
            if (!TextUtils.isEmpty(mChat.getDraftMessage())) {
                mEditMessage.setText(mChat.getDraftMessage());
                if (mServiceAdapter != null)
                    mServiceAdapter.sendComposingMessage(mUser);
            } else {
                mEditMessage.setText("");
            }
        }
    }

    private void setContactImage() {
        if (mContactView != null) {
            if (mChat.isRoom()) {
                if (mChat.hasImage()) {
                    mContactView.findViewById(R.id.lay_container).setBackgroundDrawable(
                            Drawable.createFromPath(mChat.getRoomImageUri()));
                    ((TextView) mContactView.findViewById(R.id.tv_display_name_abbr)).setText("");
                } else {
                    mContactView.findViewById(R.id.lay_container).setBackgroundResource(R.drawable.shape_circle_blue_gradient);
                    ((TextView) mContactView.findViewById(R.id.tv_display_name_abbr)).setText("" + mChat.getRoomCount());
                }
                ((TextView) mContactView.findViewById(R.id.tv_online)).setVisibility(View.INVISIBLE);
                ((TextView) mContactView.findViewById(R.id.contact_name)).setVisibility(View.VISIBLE);
                ((TextView) mContactView.findViewById(R.id.contact_name)).setText(mChat.getSubject());
            } else {
                // Contacts without a small photo show their name abbreviation on a blue circle.
                // Rooms without an image show the member count.
                if (mContact.getProfile().getSmallPhotoUri() != null) {
                    mContactView.findViewById(R.id.lay_container).setBackgroundDrawable(
                            Drawable.createFromPath(mContact.getProfile().getSmallPhotoUri()));
                    ((TextView) mContactView.findViewById(R.id.tv_display_name_abbr)).setText("");
                } else {
                    mContactView.findViewById(R.id.lay_container).setBackgroundResource(R.drawable.shape_circle_blue_gradient);
                    ((TextView) mContactView.findViewById(R.id.tv_display_name_abbr)).setText(mContact.getProfile().getDisplayNameAbr());
                }

                if (mContact.getOnlineStatus() == 1) {
                    ((TextView) mContactView.findViewById(R.id.tv_online)).setVisibility(View.VISIBLE);
                    // A contact online through the "web" resource is marked with "w".
                    if (!TextUtils.isEmpty(mContact.getResource()) && mContact.getResource().equals("web")) {
                        ((TextView) mContactView.findViewById(R.id.tv_online)).setText("w");
                    }
                } else {
                    ((TextView) mContactView.findViewById(R.id.tv_online)).setVisibility(View.INVISIBLE);
                }
                ((TextView) mContactView.findViewById(R.id.contact_name)).setVisibility(View.VISIBLE);
                ((TextView) mContactView.findViewById(R.id.contact_name)).setText(mContact.getProfile().getFirsName());
            }
        }
    }

    private boolean isGalreRelTeam() {
        // Compares the JID case-insensitively against the one fixed team account.
        return mUser != null && mUser.equalsIgnoreCase("1000000000" + XMPPAdapter.BARE_ADDRESS);
    }

    private void updateUnreadMessages() {
        ContentValues cv = new ContentValues();
        // Opening the chat zeroes its unread counter; the app badge is then recomputed from the
        // database.
        cv.put("messages_unread", 0);
        getContentResolver().update(ChatProvider.CONTENT_URI_CHATS, cv, "xmpp_user=?",
                new String[]{mUser});

        ChatUtils.setBadgeFromDB();
    }

    private void onComposing(final boolean cancelled) {
        if (cancelled) {
            mTypingView.setVisibility(View.GONE);
            mTypingAnim.stop();
        } else {
            mTypingView.setVisibility(View.VISIBLE);
            mTypingAnim.start();
        }
    }

    private void createUIChatCallback() {
        // These callbacks arrive on a binder thread, so all view work is posted with
        // runOnUiThread.
        chatCallback = new IXMPPChatCallback.Stub() {

            @Override
            public void connectionStatusChanged(boolean isConnected) throws RemoteException {
                // After a reconnect, the peer's typing state is resent to match whether the field
                // holds text. Rooms are skipped.
                if (!mChat.isRoom()) {
                    if (isConnected) {
                        if (mEditMessage.getText().length() > 0)
                            mServiceAdapter.sendComposingMessage(mUser);
                        else
                            mServiceAdapter.sendCancelComposingMessage(mUser);
                    }
                }
            }

            @Override
            public void composingNotification(final boolean cancelled) throws RemoteException {
                // Typing events are applied on the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        ChatRoomActivity.this.onComposing(cancelled);
                    }
                });
            }

            @Override
            public void privateMessage(final String jid) throws RemoteException {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (jid.equals(mUser))
                            ChatRoomActivity.this.handleDialogPrivateMessage();
                    }
                });
            }

            @Override
            public void userConnected(String userid, boolean connected) throws RemoteException {
                // The callback gives the bare user id, so the chat domain is added before
                // comparing with mUser.
                if ((userid + XMPPAdapter.BARE_ADDRESS).equals(mUser)) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            mContact = ContactsHelper.getHelper(ChatRoomActivity.this).getFullContactByUserId(
                                    StringUtils.parseName(mUser));
                            setContactImage();
                        }
                    });
                    if (connected) {
                        if (mEditMessage.getText().length() > 0)
                            mServiceAdapter.sendComposingMessage(mUser);
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onComposing(true);
                            }
                        });
                    }
                }
            }

            @Override
            public void message(final String jid, final boolean isGroupChat) throws RemoteException {
                // Messages for the open chat appear through the loader. Only other chats raise the
                // unread bubble.
                if (!jid.equals(mUser)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ChatRoomActivity.this.updateViewUnreadMessages(jid, isGroupChat);
                        }
                    });
                }
            }
        };
    }

    private void registerXMPPService() {
        // Only builds the intent and connection; binding happens in onResume and unbinding in
        // onPause.
        mServiceIntent = new Intent(getApplicationContext(), XMPPService.class);
        mServiceIntent.setAction("com.galrerel.geeveeapp.XMPPSERVICE.CHAT");
        mServiceConnection = new ServiceConnection() {
            // Called when the connection with the service is established
            public void onServiceConnected(ComponentName className, IBinder service) {
                // Registers the open JID with the service and hands the adapter to both list
                // adapters, which use it for per-row actions.
                mServiceAdapter = new XMPPChatAdapter(IXMPPChat.Stub.asInterface(service));
                mServiceAdapter.setActiveJID(mUser, false, mChat.isRoom());
                mServiceAdapter.registerUICallback(chatCallback);
                mCursorAdapter.setChatServiceAdapter(mServiceAdapter);
                mGroupCursorAdapter.setChatServiceAdapter(mServiceAdapter);
                if (mEditMessage.getText().length() > 0)
                    mServiceAdapter.sendComposingMessage(mUser);
                else
                    mServiceAdapter.sendCancelComposingMessage(mUser);
            }

            // Called when the connection with the service disconnects
            // unexpectedly
            public void onServiceDisconnected(ComponentName className) {
                Logger.i(LOG_TAG, "called onServiceDisconnected()");
            }
        };
    }

    private void unbindXMPPService() {
        // The DONT_DISCONNECT flag, set before launching the camera, contact picker or map, keeps
        // the service bound and this chat active while that activity is in front. onActivityResult
        // clears it.
        if (!DONT_DISCONNECT) {
            if (mServiceAdapter != null) {
                // An empty JID tells the service that no chat is open.
                mServiceAdapter.setActiveJID("", false, mChat.isRoom());
                mServiceAdapter.unregisterUICallback(chatCallback);
            }
            try {
                // unbindService throws IllegalArgumentException when the connection was never
                // bound.
                unbindService(mServiceConnection);
            } catch (IllegalArgumentException e) {
                Logger.e(LOG_TAG, "Service wasn't bound!");
            }
        }
    }

    private void bindXMPPService() {
        bindService(mServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    private void restartLoader(int id) {
        Loader<Cursor> loader = getSupportLoaderManager().getLoader(id);
        Bundle bundle = new Bundle();
        bundle.putString("limit", String.valueOf(this.rowsCounts));
        // A live loader is restarted so the new limit takes effect. A reset or abandoned loader,
        // or none at all, is started with initLoader.
        if (loader != null && !loader.isReset() && !loader.isAbandoned()) {
            getSupportLoaderManager().restartLoader(id, bundle, this);
        } else {
            getSupportLoaderManager().initLoader(id, bundle, this);
        }
    }    
    
    private void createCustomActionBar(View menu) {
        mContactView = menu;
        setContactStatus();

        mMenuCall = (ImageButton) menu.findViewById(R.id.actionbar_chat_call);
        mMenuVideocall = (ImageButton) menu.findViewById(R.id.actionbar_chat_video_call);
        mMenuMore = (ImageButton) menu.findViewById(R.id.actionbar_chat_more);

        mMenuCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isGalreRelTeam())
                    return;

                if (mChat.isRoom()) {
                    // Let the user pick the contacts to call in large groups
                    if (selectContactsForGroupCall(false))
                        return;
                }
                makeCallByVoip();
            }
        });

        // Show options of call
        View.OnClickListener callGalreRelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Used by the call-options layout. It checks the group size without testing
                // isRoom, so the same click path serves both chat types.
                if (selectContactsForGroupCall(false))
                    return;
                makeCallByVoip();
            }
        };
        View call_galrerel = findViewById(R.id.action_chat_call_galrerel);
        call_galrerel.setOnClickListener(callGalreRelListener);

        View.OnClickListener callDirectListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChatRoomActivity.this, DialPadActivity.class);
                // Passes the contact's number to the dial pad as a direct call.
                intent.putExtra("CALL_FROM_SHARE", mContact.getAni());
                startActivity(intent);
            }
        };
        View call_direct = findViewById(R.id.action_chat_call_direct);
        call_direct.setOnClickListener(callDirectListener);

        mMenuVideocall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isGalreRelTeam())
                    return;

                Intent i = new Intent(ChatRoomActivity.this, VoipActivity_v2.class);
                i.putExtra("mode", VoipActivity_v2.Mode.OUTGOING_CALL);
                i.putExtra("call_type", VoipActivity_v2.CallType.video);
                // Video calls repeat the voice-call rules: large rooms go to the picker, and a
                // null conference list aborts the call.
                if (mChat.isRoom()) {
                    // Let the user pick the contacts to call in large groups
                    if (selectContactsForGroupCall(true))
                        return;
                    String voips = ChatContactsHelper.getHelper(ChatRoomActivity.this).getContactsForConferenceCall(mChat.getRoomId());
                    if (voips == null)
                        return;
                    i.putExtra("voip_number", voips);
                    startActivity(i);
                } else {
                    i.putExtra("voip_number", StringUtils.parseName(mUser));
                    startActivity(i);
                }
            }
        });

        mMenuMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isGalreRelTeam())
                    return;

                // Rooms open the group profile for a result; one-to-one chats open the options
                // dialog.
                if (mChat.isRoom()) {
                    Intent i = new Intent(ChatRoomActivity.this, ChatGroupProfileActivity.class);
                    i.putExtra("id", mChat.getUser());
                    i.putExtra("image", false);
                    startActivityForResult(i, REQUEST_CODE_CONTACT_INFO);
                } else {
                    ProfileUserOptionDialog d = new ProfileUserOptionDialog();
                    d.showDialogMenu(ChatRoomActivity.this, mContact);
                }

            }
        });
    }

    private void slideUp(View view) {
        // isPanelShown keeps repeated long-presses from starting the slide-up again while the
        // panel is open.
        if (!isPanelShown) {
            hiddenPanel.setVisibility(View.VISIBLE);
            slidetocancel.setVisibility(View.VISIBLE);
            findViewById(R.id.slide_to_cancel_text).setVisibility(View.VISIBLE);

            if (bottomUp == null)
                bottomUp = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
            hiddenPanel.startAnimation(bottomUp);
            startFadeInFadeOutAnimation(findViewById(R.id.im_thrash));
            isPanelShown = true;
        }
    }

    private void slideDown(View view) {
        // isPanelShown is cleared only when the slide-down animation ends, so a new slide-up
        // cannot start mid-animation.
        if (isPanelShown) {

            if (bottomDown == null)
                bottomDown = AnimationUtils.loadAnimation(this, R.anim.bottom_down);
            bottomDown.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation arg0) {

                }

                @Override
                public void onAnimationRepeat(Animation arg0) {

                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    isPanelShown = false;
                    hiddenPanel.setVisibility(View.GONE);
                    // Clearing and setting the background again gives a fresh trash animation in
                    // its first frame for the next recording.
                    findViewById(R.id.im_thrash).setBackgroundResource(0);
                    findViewById(R.id.im_thrash).setBackgroundResource(R.drawable.voice_note_trash_anim);
                }
            });
            hiddenPanel.startAnimation(bottomDown);

        }
    }

    private void startFadeInFadeOutAnimation(final View view) {
        // Both animations are loaded once and reused, and they restart each other through their
        // listeners.
        if (fade_in == null)
            fade_in = AnimationUtils.loadAnimation(this, R.anim.anim_fade_in);
        if (fade_out == null)
            fade_out = AnimationUtils.loadAnimation(this, R.anim.anim_fade_out);

        fade_in.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {

            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                view.startAnimation(fade_out);
            }
        });
        fade_out.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {

            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                view.startAnimation(fade_in);
            }
        });
        view.startAnimation(fade_in);
    }

    private void stopFadeInFadeOutAnimation() {
        // Listeners are removed before cancel. Otherwise each animation's end callback would start
        // the other again, and the fade loop would never stop.
        fade_in.setAnimationListener(null);
        fade_in.cancel();
        fade_out.setAnimationListener(null);
        fade_out.cancel();
    }

    private void handleEditText() {
        mEditMessage = (EmojiconEditText) findViewById(R.id.messageArea);

        mEditMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Fires when one character is inserted at position 0 with nothing replaced, e.g.
                // the first key typed into an empty field. The composing notice is posted so it is
                // sent after the edit completes.
                if ((start + after) == 1 && count == 0) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            if (mServiceAdapter != null)
                                mServiceAdapter.sendComposingMessage(mUser);
                        }
                    });
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field cancels the composing notice and swaps the send button for the
                // audio-note button.
                if (s.length() == 0) {
                    mHandler.post(new Runnable() {
                        public void run() {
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

        // InputFilter that strips private-use characters
        InputFilter filter = new InputFilter() {
            // Drops characters of type PRIVATE_USE one UTF-16 unit at a time. Surrogate halves are
            // type SURROGATE, so pairs such as emoji pass through. Returning null keeps the input
            // unchanged, and spans are copied when the source has them.
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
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
        mEditMessage.setFilters(new InputFilter[]{filter});
    }

    private void handleButtons() {
        btnSend = (Button) findViewById(R.id.btn_send);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String text = mEditMessage.getText().toString();
                // Empty text sends nothing. After sending, the cleared field is stored as the
                // draft.
                if (!TextUtils.isEmpty(text)) {
                    sendTextMessage(text, m_isAutoDestroyActive);
                    // Clear and save draft
                    mEditMessage.setText("");
                    saveDraftMessage(mUser);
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
                // A plain tap only shows the hold-to-talk hint.
                if (!isRecording) {
                    if (!isPanelShown)
                        Toast.makeText(ChatRoomActivity.this, R.string.chat_side_voice_hold_talk, Toast.LENGTH_LONG).show();
                }
            }
        });
        btnAudionote.setOnLongClickListener(new View.OnLongClickListener() {

            @SuppressWarnings("deprecation")
            @Override
            public boolean onLongClick(final View v) {
                // A long-press starts recording and attaches a touch listener that follows the
                // same gesture until release, slide-away or cancel.
                if (!isRecording) {
                    if (!Settings.getAppPrefs().isAppMute())
                        Sounds.play(Sounds.ChatSounds.VOICENOTE_START);
                    slideUp(v);
                    isAnimAudionote = false;
                    btnAudionote.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                // Lifting the finger while recording stops and sends. The listener
                                // is removed so the next gesture starts clean.
                                if (isRecording) {
                                    stopRecord(true);
                                    btnAudionote.setOnTouchListener(null);
                                    final Animation animbtn = AnimationUtils.loadAnimation(ChatRoomActivity.this,
                                            R.anim.anim_grow_from_center);
                                    btnAudionote.startAnimation(animbtn);
                                    slideDown(v);
                                }
                            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                                // Dragging more than 80 px left of the button cancels the
                                // recording. isAnimAudionote makes the cancel animation run once
                                // per gesture.
                                if (event.getRawX() < (btnAudionote.getLeft() - 80)) {
                                    if (!isAnimAudionote) {
                                        if (isRecording) {
                                            btnAudionote.setOnTouchListener(null);
                                            stopRecord(false);
                                        }

                                        isAnimAudionote = true;
                                        final Animation animtext = AnimationUtils.loadAnimation(ChatRoomActivity.this,
                                                R.anim.anim_center_to_left_voicenote);
                                        animtext.setAnimationListener(new Animation.AnimationListener() {

                                            @Override
                                            public void onAnimationStart(Animation arg0) {

                                            }

                                            @Override
                                            public void onAnimationRepeat(Animation arg0) {

                                            }

                                            @Override
                                            public void onAnimationEnd(Animation arg0) {
                                                slidetocancel.setVisibility(View.GONE);
                                            }
                                        });
                                        stopFadeInFadeOutAnimation();
                                        findViewById(R.id.slide_to_cancel_text).setVisibility(View.GONE);
                                        slidetocancel.startAnimation(animtext);
                                        final Animation animbtn = AnimationUtils.loadAnimation(ChatRoomActivity.this,
                                                R.anim.anim_grow_from_center);
                                        btnAudionote.startAnimation(animbtn);

                                        // Trash animation
                                        final AnimationDrawable trashAnim = (AnimationDrawable) findViewById(R.id.im_thrash)
                                                .getBackground();
                                        trashAnim.setOneShot(true);
                                        trashAnim.start();
                                        // The panel slides down 1750 ms later, after the trash
                                        // animation. The timer runs off the UI thread, so the view
                                        // work is posted back.
                                        Timer t = new Timer();
                                        t.schedule(new TimerTask() {

                                            @Override
                                            public void run() {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        trashAnim.stop();
                                                        slideDown(v);
                                                    }
                                                });
                                            }
                                        }, 1750);
                                    }
                                }
                            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                                // A system cancel stops without sending.
                                if (isRecording) {
                                    stopRecord(false);
                                    btnAudionote.setOnTouchListener(null);
                                    slideDown(v);
                                }
                            }
                            // Returning false lets the button keep handling the events itself.
                            return false;
                        }
                    });
                    // isRecording is set before the recorder starts, so a release during the start
                    // delay still runs stopRecord.
                    isRecording = true;
                    startRecord();
                }
                return false;
            }
        });
        isPanelShown = false;
    }

    private void handleLayoutUnread() {
        viewUnreadImage = (RelativeLayout) findViewById(R.id.lay_unread_image);
        viewUnreadImage.setVisibility(View.GONE);
        tvUnreadMessages = (TextView) findViewById(R.id.tv_unread_messages);
        tvDisplayNameAbbr = (TextView) findViewById(R.id.tv_display_name_abbr);
        viewUnreadImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                viewUnreadImage.setVisibility(View.GONE);
                int count = ChatsHelper.getHelper(ChatRoomActivity.this).countUnreadUsers();
                // With more than one chat unread, the drawer opens. Otherwise the chat stored in
                // the tag is opened.
                if (count > 1) {
                    mDrawer.openDrawer(mListUsers);
                    viewUnreadImage.setVisibility(View.GONE);
                } else {
                    ChatRoomActivity.this.onComposing(true);
                    // Same switch sequence as a drawer item. The typing indicator is hidden, the
                    // draft is saved and the new chat loaded, the footer rebuilt for the chat
                    // type, the list moved to the bottom, the service told of the new JID, and the
                    // unread count cleared.
                    ChatRoomActivity.this.setContactInfo((String) viewUnreadImage.getTag());
                    ChatRoomActivity.this.handleFooterView();
                    ChatRoomActivity.this.mPosToLastItem = true;
                    ChatRoomActivity.this.restartLoader(0);
                    ChatRoomActivity.this.mServiceAdapter.setActiveJID(ChatRoomActivity.this.mUser, false, ChatRoomActivity.this.mChat.isRoom());
                    ChatRoomActivity.this.updateUnreadMessages();
                }
            }
        });
    }

    private void updateViewUnreadMessages(String jid, boolean isGroupChat) {
        // The tag keeps the JID that the unread bubble opens when tapped.
        viewUnreadImage.setTag(jid);
        if (isGroupChat) {
            Chat chat = ChatsHelper.getHelper(this).getChatbyUserid(jid);
            if (chat.hasImage()) {
                viewUnreadImage.setBackgroundDrawable(Drawable.createFromPath(chat.getRoomImageUri()));
                tvDisplayNameAbbr.setVisibility(View.GONE);
            } else {
                tvDisplayNameAbbr.setVisibility(View.VISIBLE);
                // Up to three leading characters of the subject, e.g. "Weekend" gives "Wee".
                tvDisplayNameAbbr.setText(chat.getSubject().substring(0, Math.min(3, chat.getSubject().length())));
                viewUnreadImage.setBackgroundResource(R.drawable.img_bgr_three_users_chat);
            }
        } else {
            ContactProfile mProfile = ContactsProfileHelper.getHelper(this).getProfile(StringUtils.parseName(jid));
            if (mProfile.getMediumPhotoUri() != null) {
                viewUnreadImage.setBackgroundDrawable(Drawable.createFromPath(mProfile.getMediumPhotoUri()));
                tvDisplayNameAbbr.setVisibility(View.GONE);
            } else {
                tvDisplayNameAbbr.setVisibility(View.VISIBLE);
                tvDisplayNameAbbr.setText(mProfile.getDisplayNameAbr());
                viewUnreadImage.setBackgroundResource(R.drawable.shape_circle_blue_gradient);
            }
        }

        // The count covers unread messages in all chats.
        tvUnreadMessages.setText("" + ChatsHelper.getHelper(this).countUnreadMessages());
        viewUnreadImage.setVisibility(View.VISIBLE);
        viewUnreadImage.startAnimation(mAnimViewUnread);
    }

    private void handleLayoutSelfDestroy() {
        mSelfDestroyLayout = (LinearLayout) findViewById(R.id.lay_selfdestroy);
        tvSelfDestroy = (TextView) findViewById(R.id.tv_self_destroy);
        mSelfDestroyLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(ChatRoomActivity.this, ChatSelfDestroyActivity.class);
                startActivityForResult(i, REQUEST_CODE_SELF_DESTROY);
            }
        });
    }

    private void startRecord() {
        // Each recording gets a fresh MediaRecorder and a new output file.
        resetMediaRecorder();

        startMediaRecorder();
    }

    private void stopRecord(boolean send) {
        // Repeated calls are ignored once isRecording is false.
        if (isRecording) {
            final Chronometer chrono = (Chronometer) findViewById(R.id.chronometer);
            chrono.stop();
            if (mRecorder != null) {
                try {
                    mRecorder.stop();
                    mRecorder.reset();
                    mRecorder.release();
                } catch (Exception e) {
                    mRecorder.release();
                    // A failed stop discards the recorder reference, so it is not released a
                    // second time later.
                    mRecorder = null;
                }
            }
            isRecording = false;
            if (send) {
                // Recordings of 1500 ms or less are not sent. Their file is queued in
                // lastsRecodedFiles and removed in onDestroy.
                if (elapsedRecord > 1500) {
                    String date = TimeUtils.formatMinutes(elapsedRecord);
                    mServiceAdapter.sendFile(mUser, mLastRecordedFile, (m_isAutoDestroyActive) ? Settings.getChatPrefs().getTimeToLive() : 0,
                            false, date);
                } else {
                    lastsRecodedFiles.add(mLastRecordedFile);
                }
                mDrawer.closeDrawers();
            } else {
                if (!Settings.getAppPrefs().isAppMute())
                    Sounds.play(Sounds.ChatSounds.VOICENOTE_STOP);
                lastsRecodedFiles.add(mLastRecordedFile);
            }
        }
    }

    private void deleteLastRecordedFile() {
        for (String s : lastsRecodedFiles) {
            // Removes recordings that were cancelled or too short to send.
            if (!TextUtils.isEmpty(s)) {
                File f = new File(s);
                if (f.exists())
                    f.delete();
            }
        }
    }

    private void resetMediaRecorder() {

        if (mRecorder != null) {
            mRecorder.release();
        }
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        // The file name is the current time in milliseconds, so every recording gets a new file in
        // the transfer directory.
        mLastRecordedFile = GalreRelApplication.FILES_TRANSFER_DIR + System.currentTimeMillis() + ".amr";
        mRecorder.setOutputFile(mLastRecordedFile);
    }

    private void startMediaRecorder() {
        final Chronometer chrono = (Chronometer) findViewById(R.id.chronometer);
        elapsedRecord = 0;
        chrono.setBase(SystemClock.elapsedRealtime());
        chrono.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            // Called when a Chronometer is recording
            @Override
            public void onChronometerTick(Chronometer c) {
                elapsedRecord = SystemClock.elapsedRealtime() - c.getBase();
                // Recordings are capped at 60,000 ms and sent automatically when the cap is
                // reached.
                if (elapsedRecord > 1000 * 60) {
                    stopRecord(true);
                }
            }
        });
        // Recorder and chronometer start 500 ms after the long-press. Any failure stops without
        // sending and hides the panel.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isRecording)
                    return;
                chrono.start();
                try {
                    mRecorder.prepare();
                    mRecorder.start();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    stopRecord(false);
                    slideDown(null);
                } catch (IOException e) {
                    e.printStackTrace();
                    stopRecord(false);
                    slideDown(null);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    stopRecord(false);
                    slideDown(null);
                }
            }
        }, 500);
    }

    private void sendTextMessage(String text, boolean isAutoDestroyMessage) {

        // With debug logging enabled, the text "1234567890" first sends 1000 numbered messages 100
        // ms apart, then the text itself.
        if (text.equals("1234567890") && Logger.DEBUG_ENABLE) {
            for (int i = 0; i < 1000; i++) {
                mServiceAdapter.sendMessage(mUser, "Message " + i, (isAutoDestroyMessage) ? Settings.getChatPrefs().getTimeToLive() : 0, false);
                synchronized (this) {
                    try {
                        this.wait(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (mServiceAdapter != null)
            mServiceAdapter.sendMessage(mUser, text, (isAutoDestroyMessage) ? Settings.getChatPrefs().getTimeToLive() : 0, false);

        if (!Settings.getAppPrefs().isAppMute())
            Sounds.play(Sounds.ChatSounds.MESSAGE_OUT);
    }

    private void startVideoCamera() {
        // The capture app writes up to 60 seconds and MAX_VIDEO_SIZE bytes.
        DONT_DISCONNECT = true;
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60);
        intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, MAX_VIDEO_SIZE);
        startActivityForResult(intent, REQUEST_CODE_TAKE_VIDEO);
        hideMenusAndKeyboard();
    }

    private void startPhotoCamera() {
        DONT_DISCONNECT = true;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        CAPTURE_IMAGE_PATH = GalreRelApplication.FILES_TRANSFER_DIR + System.currentTimeMillis() + ".jpg";
        File outFile = new File(CAPTURE_IMAGE_PATH);
        try {
            // The file is created empty first so the camera can write to it. Its path waits in
            // CAPTURE_IMAGE_PATH for the result.
            outFile.createNewFile();
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outFile));
            startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
        } catch (IOException e) {
            e.printStackTrace();
        }
        hideMenusAndKeyboard();
    }

    private void startPhotoPicker() {

        Intent intent = new Intent(ChatRoomActivity.this, PopImageGallery.class);
        intent.putExtra("private", false);
        startActivityForResult(intent, REQUEST_CODE_SELECT_IMAGE);
        hideMenusAndKeyboard();
    }

    private void startVideoPicker() {
        Intent intent = new Intent(ChatRoomActivity.this, PopVideoGallery.class);
        intent.putExtra("private", false);
        startActivityForResult(intent, REQUEST_CODE_SELECT_VIDEO);
        hideMenusAndKeyboard();
    }

    private void pickContact() {
        DONT_DISCONNECT = true;
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, REQUEST_CODE_PICK_CONTACT);
        hideMenusAndKeyboard();
    }

    private void pickContactFailed() {
        // The toast goes through a handler with the application context.
        android.os.Handler mHanlder = new android.os.Handler();
        mHanlder.post(new Runnable() {
            public void run() {
                Toast.makeText(GalreRelApplication.appContext, R.string.contact_not_send, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void sendNudge() {
        if (mServiceAdapter != null)
            mServiceAdapter.sendNudgeMessage(mUser, false);
        if (!Settings.getAppPrefs().isAppMute())
            Sounds.play(Sounds.ChatSounds.MESSAGE_OUT);
    }

    private void getMyLocation() {
        DONT_DISCONNECT = true;

        // Uses the version 2 map screen when GL ES 2.0 and the maps library are available,
        // otherwise the older one. Both return through REQUEST_CODE_MAP_PREVIEW.
        if (AppUtils.detectGL20SupportAndGoogleMaps_V2(this)) {
            Intent i = new Intent(ChatRoomActivity.this, MapActivity_v2.class);
            i.putExtra("location", Settings.getAppPrefs().getLastKnownLocation());
            i.putExtra("sender", true);
            i.putExtra("only_show", false);
            startActivityForResult(i, REQUEST_CODE_MAP_PREVIEW);
        } else {
            Intent i = new Intent(ChatRoomActivity.this, MapViewActivity.class);
            i.putExtra("location", Settings.getAppPrefs().getLastKnownLocation());
            i.putExtra("sender", true);
            i.putExtra("only_show", false);
            startActivityForResult(i, REQUEST_CODE_MAP_PREVIEW);
        }
        hideMenusAndKeyboard();
    }

    private void sendLocation(String slocation) {
        // The preview is built from the location string; sendLocation_v2 receives one ready-made.
        String image_preview = ImageHelper.getBitmapStringFromURL(slocation);
        if (mServiceAdapter != null)
            mServiceAdapter.sendLocationMessage(mUser, slocation, image_preview,
                    (m_isAutoDestroyActive) ? Settings.getChatPrefs().getTimeToLive() : 0, false);
        if (!Settings.getAppPrefs().isAppMute())
            Sounds.play(Sounds.ChatSounds.MESSAGE_OUT);
    }

    private void sendLocation_v2(String slocation, String map) {
        if (mServiceAdapter != null)
            mServiceAdapter.sendLocationMessage(mUser, slocation, map,
                    (m_isAutoDestroyActive) ? Settings.getChatPrefs().getTimeToLive() : 0, false);
        if (!Settings.getAppPrefs().isAppMute())
            Sounds.play(Sounds.ChatSounds.MESSAGE_OUT);
    }

    private void handleFooterView() {
        parentLayout = (LinearLayout) findViewById(R.id.chat_parent);
        fakeLayout = (LinearLayout) findViewById(R.id.chat_fake_layout);

        footerView = getLayoutInflater().inflate(R.layout.layout_chat_room_footer_view, null);
        emojisViewFlipper = (ViewFlipper) footerView.findViewById(R.id.chat_footer_view_flipper);
        mEmojiView = (EmojiView) footerView.findViewById(R.id.emoji_view);
        mEmojiView.setEventListener(this);
        footerView.findViewById(R.id.im_select_media).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPhotoPicker();
            }
        });
        footerView.findViewById(R.id.im_take_media).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPhotoCamera();
            }
        });
        footerView.findViewById(R.id.im_select_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startVideoPicker();
            }
        });
        footerView.findViewById(R.id.im_take_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startVideoCamera();
            }
        });

        // Rooms have no self-destroy option; that slot shows the audio-note label and only hides
        // the menus.
        if (mChat.isRoom()) {
            TextView destroy = (TextView) footerView.findViewById(R.id.im_auto_destroy);
            destroy.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ico_send_voicenote_chat_bottom, 0, 0);
            destroy.setText(R.string.chat_audionote);
            destroy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatRoomActivity.this.hideMenusAndKeyboard();
                }

            });
        } else {
            footerView.findViewById(R.id.im_auto_destroy).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatRoomActivity.this.hideMenusAndKeyboard();
                    Intent i = new Intent(ChatRoomActivity.this, ChatSelfDestroyActivity.class);
                    startActivityForResult(i, REQUEST_CODE_SELF_DESTROY);
                }

            });
        }

        footerView.findViewById(R.id.im_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMyLocation();
            }
        });
        footerView.findViewById(R.id.im_contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickContact();
            }
        });
        footerView.findViewById(R.id.im_nudge).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendNudge();
            }
        });

        float popUpheight;
        // Starting height for the popup until a real keyboard has been measured.
        if ((mEditMessage.getInputType() & InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) == InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) {
            popUpheight = getResources().getDimension(R.dimen.keyboard_height);
        } else {
            popUpheight = getResources().getDimension(R.dimen.keyboard_height_max);
        }
        // The height must be set before enableFooterView, which creates the popup with
        // keyboardHeight.
        changeKeyboardHeight((int) popUpheight);
        enableFooterView();
        checkKeyboardHeight(parentLayout);
        btnEmojis = (Button) findViewById(R.id.btn_emojis);
        btnEmojis.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Child 1 of the flipper is the emoji page, child 0 the attach menu.
                if (!popupWindow.isShowing()) {
                    popupWindow.setHeight(keyboardHeight);
                    if (isKeyBoardVisible) {
                        fakeLayout.setVisibility(View.GONE);
                    } else {
                        // When the keyboard is hidden, the fake layout reserves the keyboard's
                        // height so the popup does not cover the input bar.
                        fakeLayout.setVisibility(View.VISIBLE);
                    }
                    emojisViewFlipper.setDisplayedChild(1);
                    popupWindow.showAtLocation(parentLayout, Gravity.BOTTOM, 0, 0);
                } else {
                    // If already visible
                    emojisViewFlipper.setDisplayedChild(1);
                }
            }
        });
        btnMenu = (Button) findViewById(R.id.btn_attach);
        btnMenu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!popupWindow.isShowing()) {
                    // open the attach menu
                    popupWindow.setHeight(keyboardHeight);
                    if (isKeyBoardVisible) {
                        fakeLayout.setVisibility(View.GONE);
                    } else {
                        fakeLayout.setVisibility(View.VISIBLE);
                    }
                    emojisViewFlipper.setDisplayedChild(0);
                    popupWindow.showAtLocation(parentLayout, Gravity.BOTTOM, 0, 0);
                } else {
                    // A second tap on attach while its page shows closes the popup and brings the
                    // keyboard back if it was hidden. When the emoji page shows, the tap only
                    // switches pages.
                    if (emojisViewFlipper.getDisplayedChild() == 0) {
                        // close both
                        fakeLayout.setVisibility(View.GONE);
                        popupWindow.dismiss();
                        if (!isKeyBoardVisible) {
                            // open only keyboard
                            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                            mEditMessage.requestFocusFromTouch();
                        }
                    } else {
                        // If already visible
                        emojisViewFlipper.setDisplayedChild(0);
                    }
                }
            }
        });
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private void enableFooterView() {
        // Not focusable (last argument), so the edit field keeps the keyboard while the popup is
        // open.
        popupWindow = new PopupWindow(footerView, ViewGroup.LayoutParams.MATCH_PARENT, keyboardHeight, false);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                fakeLayout.setVisibility(View.GONE);
            }
        });
    }

    private void changeKeyboardHeight(int height) {
        // Heights of 100 px or less are ignored; the fake layout is resized to the new height and
        // any open popup closed.
        if (height > 100) {
            keyboardHeight = height;
            fakeLayout.setVisibility(View.GONE);
            @SuppressWarnings("deprecation")
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, keyboardHeight);
            fakeLayout.setLayoutParams(params);
            if (popupWindow != null) {
                popupWindow.dismiss();
            }
        }
    }

    private void checkKeyboardHeight(final View parentLayout) {
        parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                parentLayout.getWindowVisibleDisplayFrame(r);
                // The root view height includes the area the keyboard covers, while the visible
                // frame ends at its top edge.
                int screenHeight = parentLayout.getRootView().getHeight();
                int heightDifference = screenHeight - (r.bottom);
                // A drop of more than 50 px from the previous layout is taken as the keyboard
                // closing. The emoji or attach popup is closed with it so it does not float
                // without a keyboard under it.
                if (previousHeightDiffrence - heightDifference > 50) {
                    fakeLayout.setVisibility(View.GONE);
                    popupWindow.dismiss();
                }
                // A gap over 100 px between root height and the visible frame bottom counts as the
                // keyboard. Example: root 1920, visible bottom 1100, keyboard height 820. Each new
                // height resizes the fake layout and the popup.
                if (heightDifference > 100) {
                    isKeyBoardVisible = true;
                    if (previousHeightDiffrence != heightDifference || previousHeightDiffrence == 0) {
                        changeKeyboardHeight(heightDifference);
                    }
                } else {
                    if (isKeyBoardVisible) {
                        isKeyBoardVisible = false;
                    }
                }
                previousHeightDiffrence = heightDifference;
            }
        });
    }

    private void setAutodestroyConfig(boolean enable) {
        // The ttl shown and used for sending comes from the chat settings at the time the mode is
        // switched on.
        if (enable) {
            m_isAutoDestroyActive = true;
            m_timetolive = Settings.getChatPrefs().getTimeToLive();
            mSelfDestroyLayout.setVisibility(View.VISIBLE);
            tvSelfDestroy.setText("" + m_timetolive);
            btnSend.setBackgroundResource(R.drawable.ico_self_destruct_light_on_chat_bottom);
        } else {
            m_isAutoDestroyActive = false;
            m_timetolive = 0;
            mSelfDestroyLayout.setVisibility(View.INVISIBLE);
            btnSend.setBackgroundResource(R.drawable.selector_btn_send_chatroom);
        }
    }

    private void hideMenusAndKeyboard() {
        // Safe to call at any time; each part acts only if its element is showing.
        fakeLayout.setVisibility(View.GONE);
        if (isKeyBoardVisible) {
            imm.hideSoftInputFromWindow(mEditMessage.getWindowToken(), 0);
        }
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Paired with unregisterSensors in onPause, so the proximity sensor is only read while the
     * chat is in front.
     */
    private void registerSensors() {
        // Register the sensor
        mSensorManager.registerListener(this, mSensorProximity, SensorManager.SENSOR_DELAY_NORMAL);
    }

    private void unregisterSensors() {
        // Unregister the sensor
        mSensorManager.unregisterListener(this, mSensorProximity);
    }

    private void prepareSensors() {
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mSensorProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    }

    private void registerOrientationEventListener() {
        mOrientationlistener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @SuppressLint("NewApi")
            public void onOrientationChanged(int orientation) {
                // miIntialOrientation is 0 once any known orientation arrives, and
                // ORIENTATION_UNKNOWN while the device lies flat.
                if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
                    miIntialOrientation = 0;
                } else if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    miIntialOrientation = orientation;
                }

                if (miIntialOrientation == 0 && !mbRotateNow) {
                    // Fires while the device turns toward 180 degrees (upside down) from either
                    // side. Example: last 195, now 190 fires; last 170, now 175 fires. Readings
                    // that move away from 180 do not.
                    if ((orientation > 180 && orientation < 200) && (miLastOrientation > orientation)
                            && orientation != OrientationEventListener.ORIENTATION_UNKNOWN
                            || (orientation < 180 && orientation > 160 && miLastOrientation < orientation && miLastOrientation != OrientationEventListener.ORIENTATION_UNKNOWN)) {
                        // The private chat opens only for one-to-one chats with a known contact
                        // who is not blocked and has subscription BOTH.
                        if (mChat == null || mContact == null || mChat.isRoom() || mContact.isBlocked() || mContact.getSubscriptionStatus() != ContactsTable.SubscriptionStatus.BOTH)
                            return;
                        // Stops further launches while the tilt continues; onResume clears it when
                        // the user comes back.
                        mbRotateNow = true;
                        Intent i = new Intent(ChatRoomActivity.this, ChatRoomPrivateActivity.class);
                        i.putExtra("user", mUser);
                        startActivity(i);
                    }
                }
                miLastOrientation = orientation;
            }
        };
    }

    private void handleDialogPrivateMessage() {
        DialogFactory.getInstance().showInformationDialog(this, null, getString(R.string.chat_private_message));
    }

    private void handleDialogBlockContactMessage() {
        // The block dialog is built once and reused, and never shown twice at the same time.
        if (buildeBlockContact == null)
            buildeBlockContact = DialogFactory.getInstance().getInformationDialog(this, null, getString(R.string.chat_block_explanation_info));
        if (!buildeBlockContact.isShowing())
            buildeBlockContact.show();
    }

    private boolean handleSelfDestroyViews(long itemid) {

        boolean handled = false;
        final Mensaje msg = ChatMessagesHelper.getHelper(this).getMessageByMessId(itemid);

        // Only received (emisor 0) file messages with a ttl open in the overlay, and only pictures
        // and videos.
        if (msg.getType() == 1 && msg.getEmisor() == 0 && msg.getTtl() > 0) {
            if ("Picture".equals(JFileUtils.determineFileType(msg.getPath()))) {
                mServiceAdapter.addAutodestroyMessage(msg.getUser(), msg.getXmlID(), msg.getTtl(), false);
                mViewSelfDestroy.setOnTouchListener(new AutodestroyImageTouchListener());
                mVideoView.setVisibility(View.GONE);
                ivSelfDestroy.setVisibility(View.VISIBLE);
                ivSelfDestroy.setImageURI(Uri.fromFile(new File(msg.getPath())));
                mViewSelfDestroy.setVisibility(View.VISIBLE);
                mViewSelfDestroy.setTag(itemid);
                // The image stays visible for ttl seconds, e.g. ttl 5 gives 5000 ms. The
                // autodestroy registration with the service is made at once, when the image opens.
                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    private long id;

                    @Override
                    public void run() {
                        // The tag holds the item currently shown. The timer hides the overlay only
                        // if the same item is still displayed, so an older timer cannot close an
                        // image opened later.
                        if (mViewSelfDestroy != null && id == Long.parseLong(mViewSelfDestroy.getTag().toString())) {
                            mViewSelfDestroy.setVisibility(View.GONE);
                            ivSelfDestroy.setImageURI(null);
                        }
                    }

                    {
                        id = itemid;
                    }
                }, msg.getTtl() * 1000);

                handled = true;
            } else if ("Video".equals(JFileUtils.determineFileType(msg.getPath()))) {
                mViewSelfDestroy.setOnTouchListener(new AutodestroyVideoTouchListener(msg.getXmlID(), msg.getTtl(), msg.getPath(), msg.getThumbPath()));
                mVideoView.setVisibility(View.VISIBLE);
                ivSelfDestroy.setVisibility(View.GONE);
                mViewSelfDestroy.setTag(itemid);
                mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // For videos the autodestroy countdown is registered with the service only
                        // once the player is prepared, not when the overlay opens.
                        mVideoDuration = mp.getDuration();
                        mServiceAdapter.addAutodestroyMessage(msg.getUser(), msg.getXmlID(), msg.getTtl(), false);
                    }

                });
                mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mViewSelfDestroy.setOnTouchListener(null);
                        mViewSelfDestroy.setVisibility(View.GONE);
                        // Deletes only when the whole video fits in the ttl window, with the
                        // duration in whole seconds. Example: duration 12,500 ms gives 12, so it
                        // is deleted when ttl is 12 or less.
                        if ((mVideoDuration / 1000) >= msg.getTtl()) {
                            deleteAutodestroyFileMessage(msg.getXmlID(), msg.getPath(), msg.getThumbPath());
                        }
                    }
                });
                mVideoView.setVideoPath(msg.getPath());
                mViewSelfDestroy.setVisibility(View.VISIBLE);
                mVideoView.start();
                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    private long id;

                    @Override
                    public void run() {
                        // Runs ttl seconds after playback starts. The message is deleted if the
                        // overlay is gone, if a different item is now shown, or if this video has
                        // stopped playing. It is kept while this video is still playing.
                        if (mViewSelfDestroy == null)
                            deleteAutodestroyFileMessage(msg.getXmlID(), msg.getPath(), msg.getThumbPath());
                        else if (id == Long.parseLong(mViewSelfDestroy.getTag().toString())) {
                            if (!mVideoView.isPlaying()) {
                                mViewSelfDestroy.setOnTouchListener(null);
                                mViewSelfDestroy.setVisibility(View.GONE);
                                deleteAutodestroyFileMessage(msg.getXmlID(), msg.getPath(), msg.getThumbPath());
                            }
                        } else {
                            mViewSelfDestroy.setOnTouchListener(null);
                            mViewSelfDestroy.setVisibility(View.GONE);
                            deleteAutodestroyFileMessage(msg.getXmlID(), msg.getPath(), msg.getThumbPath());
                        }
                    }

                    {
                        id = itemid;
                    }
                }, msg.getTtl() * 1000);
                handled = true;
            }
        }
        return handled;
    }

    private void blockControls(boolean block) {
        btnEmojis.setEnabled(!block);
        btnSend.setEnabled(!block);
        btnAudionote.setEnabled(!block);
        btnMenu.setEnabled(!block);
        mEditMessage.setEnabled(!block);

        // For a blocked contact the field stays enabled. Android only runs an OnTouchListener on
        // an enabled view, and onTouch needs that call to show the block explanation.
        if (this.mContact != null && this.mContact.isBlocked()) {
            mEditMessage.setEnabled(true);
        }
    }

    /**
     * Any lifted finger hides the picture. All touches are consumed so the chat underneath does
     * not react.
     */
    class AutodestroyImageTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    mViewSelfDestroy.setVisibility(View.GONE);
                    break;
            }
            return true;
        }
    }

    /**
     * Stops the video on release and hides the overlay. The message, its file and thumbnail are
     * taken from the constructor.
     */
    class AutodestroyVideoTouchListener implements View.OnTouchListener {
        private int ttl;
        private String xmlid;
        private String path;
        private String thumbPath;

        public AutodestroyVideoTouchListener(String xmlid, int ttl, String path, String thumbPath) {
            this.ttl = ttl;
            this.xmlid = xmlid;
            this.path = path;
            this.thumbPath = thumbPath;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    if (mVideoView.isPlaying())
                        mVideoView.stopPlayback();
                    if (mVideoView.getCurrentPosition() >= this.ttl)
                        deleteAutodestroyFileMessage(this.xmlid, this.path, this.thumbPath);
                    mViewSelfDestroy.setVisibility(View.GONE);
                    break;
            }
            return true;
        }
    }

    class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Turning the screen on refreshes the contact's online state and image.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Logger.d(LOG_TAG, "In Method:  ACTION_SCREEN_OFF");
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Logger.d(LOG_TAG, "In Method:  ACTION_SCREEN_ON");
                mContact = ContactsHelper.getHelper(ChatRoomActivity.this)
                        .getFullContactByUserId(StringUtils.parseName(mUser));
                setContactImage();
            } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                Logger.d(LOG_TAG, "In Method:  ACTION_USER_PRESENT");
            }
        }
    }
}
