/*
 * Shows the profile of a contact who is not yet a friend, loaded from the local contacts database
 * by the "id" intent extra, and lets the user send or accept a friend request, toggle a favorite
 * star and open the mutual friends list or a full-size photo. onCreate binds the views, loads the
 * contact, fills the stored fields in buildView, then starts the weather and location lookup and
 * builds the roster adapter that the request buttons use. Weather and mutual friends arrive
 * through REST listener callbacks that hide their spinners and fill views. Friend requests and
 * avatar downloads run on plain threads and post their results back to the UI thread. The contact
 * object is shared state: click handlers read it, and favoriteContact updates it in place.
 */
package com.galrerel.geeveeapp.ui.contacts;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.data.MeRestConsumer;
import com.galrerel.geeveeapp.data.UsersRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.helper.TrackingInfoHelper;
import com.galrerel.geeveeapp.db.helper.WeatherHelper;
import com.galrerel.geeveeapp.db.model.Contact;
import com.galrerel.geeveeapp.db.model.FriendInfo;
import com.galrerel.geeveeapp.db.model.LocationInfo;
import com.galrerel.geeveeapp.db.schema.ContactsTable;
import com.galrerel.geeveeapp.ui.invitefriends.BaseInviteFriendActivity;
import com.galrerel.geeveeapp.ui.invitefriends.MutualFriendsActivity;
import com.galrerel.geeveeapp.utils.AppUtils;
import com.galrerel.geeveeapp.utils.DialogFactory;
import com.galrerel.geeveeapp.utils.ImageHelper;
import com.galrerel.geeveeapp.utils.RestUtils;
import com.galrerel.geeveeapp.utils.TimeUtils;
import com.galrerel.geeveeapp.utils.UnitLocale;

import java.util.ArrayList;

public class ContactProfileGalreRelNoFriendActivity extends BaseInviteFriendActivity {

    /**
     * Local database id from the "id" extra; 0 means no contact is loaded and the profile is left
     * unfilled.
     */
    private long _id;
    /**
     * Full contact row, set by getData and read by every click handler, so it must be non-null
     * before buildView attaches them.
     */
    private Contact mContact;
    /**
     * Cached location and weather for the contact, filled by getLocationInfo, which runs only
     * after buildView.
     */
    private LocationInfo locationInfo;
    //Weather
    private TextView textName, textCity, textTemp, textHour;
    private ImageView imageProfile, imageWeather, imageStartFavorite, imgMutualFriends_1, imgMutualFriends_2, imgMutualFriends_3;
    private ImageView ivCountryFlag ;
    private LinearLayout mLinearLayout;
    private ProgressBar progressLoading;
    private TextView txtIamAt, txtFrom, txtSexFemme, txtBirthday, txtSince, txtMutualFriends;
    private View lineIamAt, lineFrom, lineSexFemme;
    private View layoutAddFriend, layoutRequestSent, layoutAcceptFriend,layoutNoInvitations;
    /**
     * Mutual friends from the server, replaced by a copy without duplicates in
     * updateMutualFriends.
     */
    private ArrayList<FriendInfo> mutualFriends;
    /**
     * Edge length in pixels for mutual-friend avatars, computed once in onCreate and never below
     * 90.
     */
    private int SIZE;
    /**
     * Created with the activity on the main thread, so runnables that download threads post here
     * change views on that thread.
     */
    private Handler mHandler = new Handler();
    private View profile_contact_mutual_friends_layout;
    private View profile_contact_mutual_friends_layout_loading;
    private ImageView mutual_friends_arrow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_contact_profile_galrerel_no_friend_activity);

        // Without an "id" extra there is nothing to show, so the activity closes before any view
        // lookup.
        if (getIntent() == null || !getIntent().hasExtra("id")) {
            finish();
            return;
        } else {
            _id = getIntent().getExtras().getLong("id", 0);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // If widthPixels is an int, the division truncates before the float conversion: a
            // width of 1080 gives X_FACTOR 2 and SIZE max(180, 90) = 180, while widths under 480
            // give 0 and SIZE falls back to 90.
            float X_FACTOR = GalreRelApplication.outMetrics.widthPixels / 480;
            SIZE = (int) Math.max((90 * X_FACTOR), 90);
            //add contact
            mLinearLayout = (LinearLayout) findViewById(R.id.mLinearLayout);
            layoutAddFriend = findViewById(R.id.profile_contact_add_friend_layout);
            layoutRequestSent = findViewById(R.id.profile_contact_request_friend_layout);
            layoutAcceptFriend = findViewById(R.id.profile_contact_accept_request_friend_layout);
            layoutNoInvitations = findViewById(R.id.profile_contact_no_invitations_friend_layout);

            //weather
            textName = (TextView) findViewById(R.id.profile_contact_name);
            textCity = (TextView) findViewById(R.id.profile_contact_city_w);

            textTemp = (TextView) findViewById(R.id.profile_contact__temp);
            textHour = (TextView) findViewById(R.id.profile_contact_hour);
            imageProfile = (ImageView) findViewById(R.id.profile_contact_image);
            progressLoading = (ProgressBar) findViewById(R.id.profile_contact_loading);
            imageWeather = (ImageView) findViewById(R.id.profile_contact_image_weather);
            ivCountryFlag = (ImageView) findViewById(R.id.country_w);

            //extra
            imageStartFavorite = (ImageView) findViewById(R.id.profile_contact_start_favorite);
            txtSince = (TextView) findViewById(R.id.profile_contact_since);
            txtMutualFriends = (TextView) findViewById(R.id.profile_contact_mutual_friends);
            txtIamAt = (TextView) findViewById(R.id.profile_contact_iam_at);
            txtFrom = (TextView) findViewById(R.id.profile_contact_from);
            txtSexFemme = (TextView) findViewById(R.id.profile_contact_about_sex_femme);
            txtBirthday = (TextView) findViewById(R.id.profile_contact_birthday);
            
            profile_contact_mutual_friends_layout_loading = findViewById(R.id.profile_contact_mutual_friends_layout_loading);
            profile_contact_mutual_friends_layout = findViewById(R.id.profile_contact_mutual_friends_layout);
            
            imgMutualFriends_1 = (ImageView) findViewById(R.id.profile_contact_mutual_friends_1);
            imgMutualFriends_2 = (ImageView) findViewById(R.id.profile_contact_mutual_friends_2);
            imgMutualFriends_3 = (ImageView) findViewById(R.id.profile_contact_mutual_friends_3);
            mutual_friends_arrow = (ImageView) findViewById(R.id.profile_contact_mutual_friends_arrow);

            lineIamAt = findViewById(R.id.profile_contact_iam_at_line);
            lineFrom = findViewById(R.id.profile_contact_from_line);
            lineSexFemme = findViewById(R.id.profile_contact_about_sex_femme_line);

            // An id of 0 skips loading and buildView and leaves mContact null, so the location
            // lookup below is skipped too; the roster adapter and tracking still run.
            if (_id != 0) {
                getData();

                // A missing contact row or profile closes the screen, because buildView
                // dereferences the profile throughout.
                if (mContact == null || mContact.getProfile() == null) {
                    finish();
                    return;
                }
                buildView();
            }
            
            if (mContact != null) {
                getLocationInfo();
            }
            
            // The request button handlers read mRosterAdapter at click time and treat a null
            // adapter as a failed request.
            createRosterAdapter();

            // Records one profile view under the "profile_per_day" key for the current tracking
            // date.
            TrackingInfoHelper.getHelper(ContactProfileGalreRelNoFriendActivity.this).updateTrackingInfo("profile_per_day", TimeUtils.getDateForTrackingInfo(), true, 0);
        }
    }

    /**
     * Loads the full contact from the local database; the result may be null when no row matches
     * _id.
     */
    private void getData() {
        mContact = ContactsHelper.getHelper(this).getFullContactById(_id);
    }

    /**
     * Fills every view that depends only on the stored contact and wires the click handlers;
     * mContact and its profile must be non-null.
     */
    private void buildView() {
        //update contact info
        getSupportActionBar().setTitle(mContact.getProfile().getDisplayName());
        textName.setText(mContact.getProfile().getDisplayName());
        
        // Without a stored photo URI, the layout's default image stays.
        if(mContact.getProfile().getMediumPhotoUri() != null) {
            imageProfile.setImageURI(Uri.parse(mContact.getProfile().getMediumPhotoUri()));
        }

        imageProfile.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                showLargeImage();
            }
        });

        if (mContact.isStarred()) {
            imageStartFavorite.setImageResource(R.drawable.ico_favorite_user_profile);
        } else {
            imageStartFavorite.setImageResource(R.drawable.ico_favorite_user_profile_unselected);
        }
        imageStartFavorite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                favoriteContact();
            }
        });

        boolean showLocation=true;
        // locationInfo is still null on the call from onCreate, so this branch hides the row and
        // its divider until weather data arrives.
        if ( showLocation && locationInfo != null && !TextUtils.isEmpty(locationInfo.getPlace())) {
            txtIamAt.setText(locationInfo.getPlace());
        } else {
            txtIamAt.setVisibility(View.GONE);
            lineIamAt.setVisibility(View.GONE);
        }

        String from = mContact.getProfile().getHometown();
        // A hometown made only of spaces counts as empty and hides the row together with its
        // divider line.
        if (!TextUtils.isEmpty(from) && from.trim().length() > 0) {
            txtFrom.setText(getString(R.string.profile_contact_from).concat(" ").concat(from));
        } else {
            txtFrom.setVisibility(View.GONE);
            lineFrom.setVisibility(View.GONE);
        }

        // Gender codes match case-insensitively; only "m" changes the icon, and a non-empty value
        // other than "m" or "f" leaves the row visible with the layout's own text.
        if (mContact.getProfile().getGender() == null || mContact.getProfile().getGender().length() == 0) {
            txtSexFemme.setVisibility(View.GONE);
            lineSexFemme.setVisibility(View.GONE);
        } else {
            if (mContact.getProfile().getGender().equalsIgnoreCase("m")) {
                txtSexFemme.setText(getString(R.string.profile_contact_male));
                txtSexFemme.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ico_about_sex_male), null, null, null);
            } else if (mContact.getProfile().getGender().equalsIgnoreCase("f")) {
                txtSexFemme.setText(getString(R.string.profile_contact_female));
            }

        }
        // The birthday row is hidden both when no date of birth is stored and when
        // TimeUtils.getBirtday turns the stored date into an empty string.
        if (mContact.getProfile().getDob() == null || mContact.getProfile().getDob().length() == 0) {
            txtBirthday.setVisibility(View.GONE);
        } else {
            String b = TimeUtils.getBirtday(mContact.getProfile().getDob());
            if(!TextUtils.isEmpty(b)){
                txtBirthday.setText(b);
            }else{
                txtBirthday.setVisibility(View.GONE);
            }
            
        }


        //--------------------------friend request buttons
        layoutAddFriend.setVisibility(View.GONE);
        layoutRequestSent.setVisibility(View.GONE);
        layoutAcceptFriend.setVisibility(View.GONE);
        layoutNoInvitations.setVisibility(View.GONE);

        if (mContact.getSubscriptionStatus() == ContactsTable.SubscriptionStatus.OUTGOING) {
            layoutRequestSent.setVisibility(View.VISIBLE);
        } else if (mContact.getSubscriptionStatus() == ContactsTable.SubscriptionStatus.INCOMING) {
            layoutAcceptFriend.setVisibility(View.VISIBLE);
        }else {
            if(AppUtils.hasInvitationsAvailable()) {
                layoutAddFriend.setVisibility(View.VISIBLE);
            }else{
                layoutNoInvitations.setVisibility(View.VISIBLE);
            }
        }

        layoutAddFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress dialog stays up until the background result is posted back to the
                // UI thread, where each branch dismisses it.
                final Dialog dd = DialogFactory.getInstance().showProgressDialog(ContactProfileGalreRelNoFriendActivity.this, null);
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The allowance is checked again at tap time, since it can change after
                        // the layout was chosen; when it is used up, the limit dialog replaces the
                        // request.
                        if (AppUtils.hasInvitationsAvailable()) {
                            // The subscribe call runs off the UI thread; a null adapter counts as
                            // failure and leads to the connection error dialog.
                            final boolean result = mRosterAdapter != null && mRosterAdapter.subscribe(String.valueOf(mContact.getUserId()), AccountHelper.getHelper(ContactProfileGalreRelNoFriendActivity.this).getMyDisplayName());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (result) {
                                        // Only a successful request uses up an invitation and
                                        // swaps the button for the "request sent" layout.
                                        AppUtils.increaseInvitation();
                                        layoutAddFriend.setVisibility(View.GONE);
                                        layoutRequestSent.setVisibility(View.VISIBLE);
                                    } else {
                                        DialogFactory.getInstance().showXmppConnectionErrorDialog(ContactProfileGalreRelNoFriendActivity.this);
                                    }
                                    dd.dismiss();
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dd.dismiss();
                                    DialogFactory.getInstance().invitationLimitDialog(ContactProfileGalreRelNoFriendActivity.this);
                                }
                            });
                        }
                    }
                });
                t.start();
            }
        });

        layoutAcceptFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dd = DialogFactory.getInstance().showProgressDialog(ContactProfileGalreRelNoFriendActivity.this, null);
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Accepting runs off the UI thread like subscribing; on success the accept
                        // layout is hidden, and on failure or a null adapter the connection error
                        // dialog appears, with the progress dialog dismissed in both cases.
                        final boolean result = mRosterAdapter != null && mRosterAdapter.accept(String.valueOf(mContact.getUserId()), mContact.getProfile().getDisplayName());

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (result) {
                                    layoutAcceptFriend.setVisibility(View.GONE);
                                } else {
                                    DialogFactory.getInstance().showXmppConnectionErrorDialog(ContactProfileGalreRelNoFriendActivity.this);
                                }
                                dd.dismiss();
                            }
                        });
                    }
                });
                t.start();
            }
        });

        boolean showMutualFriends = true;
        if (showMutualFriends) {
            // Tapping the mutual friends row opens the full list for this user id;
            // getMutualFriends loads the count and the first avatars asynchronously.
            profile_contact_mutual_friends_layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ContactProfileGalreRelNoFriendActivity.this, MutualFriendsActivity.class);
                    intent.putExtra("KEY_MUTUAL_FRIENDS_USER_ID", mContact.getUserId());
                    startActivity(intent);
                }
            });
            getMutualFriends(mContact.getUserId());
        } else {
            profile_contact_mutual_friends_layout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows cached weather first when the contact has a weather id with a stored entry. It then
     * asks the server for fresh location data only when that cache is missing or
     * TimeUtils.isUpdatable accepts its expiration date; every path ends by hiding the weather
     * spinner.
     */
    private void getLocationInfo() {
        boolean needRefresh = true;
        if (mContact.getWeatherId() > 0) {
            locationInfo = WeatherHelper.getHelper(this).getLocationInfo(mContact.getWeatherId());
            if (locationInfo != null) {
                updateWeather(locationInfo);
                needRefresh = TimeUtils.isUpdatable(locationInfo.getExpirationDate());
            }
        }
        UsersRestConsumer r = new UsersRestConsumer(this, null);
        RestConsumerListener _listener = new RestConsumerListener() {
            @Override
            public void responseSuccess(Object extra) {
                hideLoadingWeather();
                // A success payload that is not a LocationInfo is ignored, leaving any cached
                // weather on screen.
                if (extra != null && extra instanceof LocationInfo) {
                    LocationInfo loc = (LocationInfo) extra;
                    updateWeather(loc);
                }
            }

            @Override
            public void responseError(RestUtils.RestError restError) {
                hideLoadingWeather();
            }
        };
        if (needRefresh) {
            r.getLocationInfo(_listener, String.valueOf(mContact.getUserId()));
        } else {
            hideLoadingWeather();
        }
    }
    /**
     * Fills the weather header from a location record: temperature in the unit of the default
     * locale, place, local hour from the timezone offset, background, icon and country flag.
     */
    private void updateWeather(LocationInfo l){
        if(UnitLocale.getDefault() == UnitLocale.Imperial) {
            // The temperature may arrive as the text "null"; that value, like an empty one, hides
            // the temperature view instead of showing a bare degree symbol.
            if(!TextUtils.isEmpty(l.getWeather().getTemp().getFahrenheit()) && !(l.getWeather().getTemp().getFahrenheit().trim()).equalsIgnoreCase("null")) {
                textTemp.setText(l.getWeather().getTemp().getFahrenheit() + getString(R.string.generic_text_degrees_fahrenheit_symbol));
            }else{
                textTemp.setVisibility(View.GONE);
            }
        } else {
            if(!TextUtils.isEmpty(l.getWeather().getTemp().getCelcius())&& !(l.getWeather().getTemp().getCelcius().trim()).equalsIgnoreCase("null")) {
                textTemp.setText(l.getWeather().getTemp().getCelcius() + getString(R.string.generic_text_degrees_celsius_symbol));
            }else{
                textTemp.setVisibility(View.GONE);
            }
        }
        textCity.setText(l.getPlace());

        if (txtIamAt != null) {
            if (l != null &&!TextUtils.isEmpty(l.getPlace())) {
                txtIamAt.setText(l.getPlace());
                txtIamAt.setVisibility(View.VISIBLE);
                lineIamAt.setVisibility(View.VISIBLE);
            }
        }
        
        String date = TimeUtils.getContactHour(l.getTimezone_offset());
        textHour.setText(date);
        String mDrawableName = l.getWeather().getBackground_img();
        // Drawable names from the location record are resolved at run time; getIdentifier returns
        // 0 for an unknown name, which selects the light-blue gradient fallback.
        int resID = getResources().getIdentifier(mDrawableName, "drawable", getPackageName());
        if (resID > 0) {
            mLinearLayout.setBackgroundResource(resID);
        } else {
            mLinearLayout.setBackgroundResource(R.drawable.shape_rectangle_lightblue_gradient);
        }
        String mIcoDrawableName = l.getWeather().getIcon_img();
        int icoresID = getResources().getIdentifier(mIcoDrawableName, "drawable", getPackageName());
        imageWeather.setImageResource(icoresID);
        // Country codes are lower-cased before the flag lookup; a null or empty country leaves the
        // flag view as it is.
        String icow = l.getCountry() != null ? l.getCountry().toLowerCase() : null;

        if (icow != null && icow.length() > 0) {
            if (ivCountryFlag != null) {
                ivCountryFlag.setVisibility(View.VISIBLE);
                int ri = AppUtils.getFlagDrawableId(ContactProfileGalreRelNoFriendActivity.this, icow);

                Bitmap btmc = BitmapFactory.decodeResource(getResources(), ri);

                // The flag shrinks to about 65% in each dimension: a 100x60 bitmap gives wc = 100
                // - 35 = 65 and hc = 60 - 21 = 39.
                int hc = btmc.getHeight() - (int) (btmc.getHeight() * 0.35);
                int wc = btmc.getWidth() - (int) (btmc.getWidth() * 0.35);
                btmc = Bitmap.createScaledBitmap(btmc, wc, hc, true);
                ivCountryFlag.setImageBitmap(btmc);
            }
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the "more" action that onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.more_contact_profile_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button closes the screen and the "more" action opens the favorite dialog; every
        // item still passes to the superclass afterwards.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_more:
                showDialogMenu();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * The dialog's button label and icon follow the current starred state, and tapping the button
     * toggles the favorite and closes the dialog.
     */
    private void showDialogMenu() {
        final Dialog d = DialogFactory.getInstance().getDialogContactProfileMore(this);

        Button btnAdd = (Button) d.findViewById(R.id.pop_contact_profile_more_add_btn);

        if (mContact.isStarred()) {
            btnAdd.setText(R.string.profile_contact_more_delete_favorite);
            btnAdd.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ico_favorite_user_profile_unselected), null, null, null);
        } else {
            btnAdd.setText(R.string.profile_contact_add_to_favorite);
            btnAdd.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ico_favorite_user_profile), null, null, null);
        }

        btnAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                favoriteContact();
                d.dismiss();
            }
        });


        d.show();

    }

    /**
     * Toggles the star: the icon switches first, then the new state is written to the database and
     * copied onto mContact, so later taps and the menu label see it. Both the star icon and the
     * menu button call this method.
     */
    private void favoriteContact() {
        boolean starred = false;
        if (mContact.isStarred()) {
            imageStartFavorite.setImageResource(R.drawable.ico_favorite_user_profile_unselected);
        } else {
            starred = true;
            imageStartFavorite.setImageResource(R.drawable.ico_favorite_user_profile);
        }

        ContactsHelper.getHelper(ContactProfileGalreRelNoFriendActivity.this).updateStarredContact(mContact, starred);
        mContact.setStarred(starred);
    }

   
    
    /**
     * Asks the server for friends in common with the given user. Success and error both hide the
     * loading row, and only an ArrayList payload reaches updateMutualFriends, with its elements
     * taken as FriendInfo.
     */
    private void getMutualFriends(long user_id) {
        RestConsumerListener profileMutualFriendsListener = new RestConsumerListener() {

            @Override
            public void responseSuccess(Object extra) {
                hideLoadingMutualFriends();
                if (extra != null && extra instanceof ArrayList) {
                    mutualFriends = (ArrayList<FriendInfo>) extra;
                    updateMutualFriends();
                }
            }

            @Override
            public void responseError(RestUtils.RestError restError) {
                hideLoadingMutualFriends();
            }

        };
        MeRestConsumer rest = new MeRestConsumer(this, null);

        rest.getFriendsInCommon(profileMutualFriendsListener, String.valueOf(user_id));
    }

    private void hideLoadingMutualFriends() {
        profile_contact_mutual_friends_layout_loading.setVisibility(View.GONE);
    }

    /**
     * Removes duplicate user ids, shows the remaining count and loads avatars for the first three
     * friends.
     */
    private void updateMutualFriends() {

        if (mutualFriends != null) {
            // drop duplicate user ids
            String[] s = new String[mutualFriends.size()];
            boolean isthere = false;
            int j = 0;
            ArrayList<FriendInfo> mutual = new ArrayList<>();
            for (FriendInfo f : mutualFriends) {
                String id = f.getUser_id();
                isthere = false;
                for (int x = 0; x < s.length; x++) {
                    if (s[x] != null && s[x].equalsIgnoreCase(id)) {
                        isthere = true;
                        break;
                    }
                }
                if (!isthere) {
                    s[j] = id;
                    mutual.add(f);
                }
                j++;
            }

            mutualFriends = mutual;
            int l = mutualFriends.size();
            txtMutualFriends.setText(String.valueOf(l));
            FriendInfo f;
            // Friends past the third position count in the text but get no avatar.
            for (int i = 0; i < l; i++) {
                f = mutualFriends.get(i);
                switch (i) {
                    case 0:
                        searchImage(f.getPictures().getSmall(), imgMutualFriends_1);
                        break;
                    case 1:
                        searchImage(f.getPictures().getSmall(), imgMutualFriends_2);
                        break;
                    case 2:
                        searchImage(f.getPictures().getSmall(), imgMutualFriends_3);
                        break;
                    default:
                        break;
                }
            }
            // The arrow appears only when at least one mutual friend remains; with none, the count
            // reads "0".
            if(l > 0) {
                mutual_friends_arrow.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Downloads an image on a new thread and posts the result through mHandler, so the view
     * changes on the main thread.
     */
    private void searchImage(final String url, final ImageView view) {

        Thread t = new Thread() {
            Bitmap bitmap;

            @Override
            public void run() {
                bitmap = ImageHelper.getBitmapFromURL(url);

                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (bitmap != null) {
                            // The bitmap is scaled to a SIZE-by-SIZE square before ImageHelper
                            // crops it; with SIZE 180, every avatar is drawn from a 180x180
                            // bitmap.
                            Bitmap b = ImageHelper.getCroppedBitmapDefault(Bitmap.createScaledBitmap(bitmap, SIZE, SIZE, true));

                            view.setImageBitmap(b);
                            view.setVisibility(View.VISIBLE);
                        } else {
                            // A failed download still makes the slot visible, showing whatever
                            // image the layout holds.
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                });

            }
        };
        t.start();
    }

    /**
     * Opens the full-size photo screen with the local contact id, not the server user id.
     */
    private void showLargeImage() {
        Intent intent = new Intent(this, ProfileImageFullActivity.class);
        intent.putExtra("KEY_CONTACT_ID", _id);
        startActivity(intent);
    }



    /**
     * Called from both weather callbacks and from the path that needs no refresh, so the spinner
     * hides whichever way the lookup ends.
     */
    private void hideLoadingWeather() {
        if (progressLoading != null) {
            progressLoading.setVisibility(View.GONE);
        }
    }

}
