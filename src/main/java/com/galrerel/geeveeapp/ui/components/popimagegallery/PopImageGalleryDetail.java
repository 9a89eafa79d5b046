/*
 * Shows the images of one media-store bucket in a grid and lets the user pick images or preview
 * one before returning a result to the caller. The bucket id from the launching intent filters a
 * CursorLoader query, and the results go into the grid adapter. The selection lives in the shared
 * PopImageGallery.mMap (image id to file path): it seeds the adapter's checked ids, the send
 * button shows its size, and the preview's Add button writes to it. The previewMode flag switches
 * between the grid and a full-size preview decoded on a worker thread, and it decides what Ok,
 * Cancel and Back do.
 */
package com.galrerel.geeveeapp.ui.components.popimagegallery;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.ui.BaseFragmentActivity;
import com.galrerel.geeveeapp.utils.ImageHelper;

import java.util.ArrayList;

public class PopImageGalleryDetail extends BaseFragmentActivity implements
        LoaderManager.LoaderCallbacks<Cursor> {
    public static final String BUCKET_ID = "BUCKET_ID";
    public static final String BUCKET_NAME = "BUCKET_NAME";
    public static final String RESULT_IMAGE_PATH = "IMAGE_PATH";
    public static final String RESULT_IMAGE_ID = "IMAGE_ID";
    public static final String RESULT_IS_CANCEL = "IS_CANCEL";
    public static final String RESULT_CLOSE_GALLERY = "CLOSE_GALLERY";

    /**
     * Bucket id kept as the decimal string of the long extra, because it is passed as the
     * selection argument of the loader query.
     */
    private String bucketId = null;
    private String bucketName = null;
    private PopImageBucketDetailsCursorAdapter mAdapter = null;
    private GridView mGrid = null;

    /**
     * True while the preview pane replaces the grid; worker threads read it before posting a
     * decoded bitmap.
     */
    private boolean previewMode = false;
    private String mCurrentPreviewPath = null;
    private String mCurrentPreviewId = null;

    private TextView tvTitle = null;
    private Button cmdOk = null;
    private Button cmdCancel = null;
    private Button cmdAdd = null;
    /**
     * Last preview bitmap, assigned from worker threads and recycled when leaving the preview or
     * closing.
     */
    private Bitmap _bitmap = null;
    private boolean isprivate;

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With the "private" extra set, the screen orientation is locked before the layout is
        // inflated.
        isprivate = getIntent().getBooleanExtra("private", false);
        if (isprivate) {
            lockScreenOrientation(this);
        }
        // The theme and window feature must be applied before setContentView, or they have no
        // effect on the inflated layout.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setTheme(android.R.style.Theme_Holo);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView(R.layout.pop_image_gallery_detail_layout);

        cmdOk = (Button) findViewById(R.id.cmdOk);
        cmdCancel = (Button) findViewById(R.id.cmdCancel);
        cmdAdd = (Button) findViewById(R.id.cmdAdd);
        tvTitle = (TextView) findViewById(R.id.tvBucketTitle);

        try {
            Bundle extras = getIntent().getExtras();
            // getLong returns 0 for a missing key, so bucketId becomes "0"; a missing extras
            // bundle throws, and the catch finishes the activity.
            bucketId = String.valueOf(extras.getLong(BUCKET_ID));
            bucketName = extras.getString(BUCKET_NAME);
            if (bucketId == null) {
                finish();
            }
        } catch (Exception ex) {
            finish();
        }

        tvTitle.setText(bucketName);

        // Copies the ids already selected in the shared map so the adapter starts with them
        // checked.
        ArrayList<Long> arrSelected = new ArrayList<Long>();
        for (Long l : PopImageGallery.mMap.keySet()) {
            arrSelected.add(l);
        }
        mAdapter = new PopImageBucketDetailsCursorAdapter(this, null, 0, arrSelected,
                new PopImageBucketDetailsCursorAdapter.CursorItemListener() {

                    @Override
                    public void onItemChecked(long thumbid, String uri) {
                        // Only the button label is refreshed here; its count comes from
                        // PopImageGallery.mMap.
                        updateSendButton();
                    }
                });

        mGrid = (GridView) findViewById(R.id.gvDetailGallery);
        mGrid.setAdapter(mAdapter);
        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {

                // The adapter item is the cursor positioned at the tapped row; its DATA column
                // gives the file path, and the grid's row id becomes the preview id.
                Cursor c = (Cursor) mAdapter.getItem(position);
                mCurrentPreviewPath = c.getString(c
                        .getColumnIndex(MediaStore.Images.Media.DATA));
                mCurrentPreviewId = String.valueOf(id);
                updateSendButton();
                setPreviewMode();
            }
        });

        // In the preview, Add marks the previewed image as selected and returns to the grid;
        // setDeleteMode later replaces this listener.
        cmdAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSelectionMode(true);
            }
        });

        cmdOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In the preview, Ok returns only the previewed image's id and path; from the
                // grid, it returns RESULT_OK with no extras, and the selection is left in
                // PopImageGallery.mMap.
                if (previewMode) {
                    setResultForPreview();
                } else {
                    setResultForAll();
                }
                // The ImageView is cleared before recycling so it never draws a recycled bitmap.
                if (_bitmap != null) {
                    ((ImageView) findViewById(R.id.ivPreview)).setImageBitmap(null);
                    _bitmap.recycle();
                }
                finish();
            }
        });

        cmdCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In the preview, Cancel only goes back to the grid without selecting; from the
                // grid, it closes with a cancel result carrying RESULT_IS_CANCEL.
                if (previewMode) {
                    setSelectionMode(false);
                    if (_bitmap != null) {
                        _bitmap.recycle();
                    }
                } else {
                    setDefaultResult(true);
                    if (_bitmap != null) {
                        _bitmap.recycle();
                    }
                    finish();
                }
            }
        });

        updateSendButton();
        // Sets a default result so that leaving the activity by Back from the grid reports
        // RESULT_CANCELED without the cancel flag.
        setDefaultResult(false);

        // Starts loader 0 with this activity as the callbacks; the rows arrive in onLoadFinished.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    public void setResultForPreview() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(RESULT_IMAGE_ID, mCurrentPreviewId);
        resultIntent.putExtra(RESULT_IMAGE_PATH, mCurrentPreviewPath);
        setResult(RESULT_OK, resultIntent);
    }

    public void setResultForAll() {
        Intent resultIntent = new Intent();
        setResult(RESULT_OK, resultIntent);
    }

    /**
     * cancelButton tells an explicit Cancel press apart from other exits; both report
     * RESULT_CANCELED.
     */
    public void setDefaultResult(boolean cancelButton) {
        Intent resultIntent = new Intent();
        if (cancelButton) {
            resultIntent.putExtra(RESULT_IS_CANCEL, true);
        }
        setResult(RESULT_CANCELED, resultIntent);
    }

    /**
     * Opens the preview for a given image id. Add is relabelled and rebound so that it closes the
     * activity, and mCurrentPreviewPath is left as it was.
     */
    public void setDeleteMode(final String imageId) {
        mCurrentPreviewId = imageId;
        tvTitle.setText(getResources().getString(R.string.pop_preview));
        cmdOk.setVisibility(View.VISIBLE);
        cmdOk.setText(getResources().getString(R.string.pop_send));
        cmdAdd.setText(getResources().getString(R.string.pop_unselect_picture));
        cmdAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                if (_bitmap != null) {
                    _bitmap.recycle();
                }
            }
        });

        mGrid =(GridView) this.findViewById(R.id.gvDetailGallery);
        RelativeLayout rlPreview = (RelativeLayout) this.findViewById(R.id.rlPreview);
        final ProgressBar prgBar = (ProgressBar) this.findViewById(R.id.prgBar);
        final ImageView ivPreview = (ImageView) this.findViewById(R.id.ivPreview);
        mGrid.setVisibility(View.GONE);
        rlPreview.setVisibility(View.VISIBLE);
        previewMode = true;

        // Decoding runs off the UI thread; previewMode is checked again afterwards, so a bitmap
        // that finishes after the user has left the preview is not shown.
        Thread t = new Thread() {

            @Override
            public void run() {

                _bitmap = ImageHelper.getImageById(imageId, PopImageGalleryDetail.this);

                if (previewMode) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            ivPreview.setImageBitmap(_bitmap);
                            prgBar.setVisibility(View.GONE);

                        }
                    });
                }
            }

        };

        t.start();
    }

    /**
     * Shows mCurrentPreviewId, which the grid click sets just before calling this; Ok is forced
     * visible even when nothing is selected.
     */
    public void setPreviewMode() {
        tvTitle.setText(getResources().getString(R.string.pop_preview));
        cmdOk.setVisibility(View.VISIBLE);
        cmdOk.setText(getResources().getString(R.string.pop_send));
        RelativeLayout rlPreview = (RelativeLayout) this.findViewById(R.id.rlPreview);
        final ProgressBar prgBar = (ProgressBar) this.findViewById(R.id.prgBar);
        final ImageView ivPreview = (ImageView) this.findViewById(R.id.ivPreview);
        mGrid.setVisibility(View.GONE);
        rlPreview.setVisibility(View.VISIBLE);
        previewMode = true;

        Thread t = new Thread() {

            @Override
            public void run() {

                _bitmap = ImageHelper.getImageById(mCurrentPreviewId, PopImageGalleryDetail.this);

                if (previewMode) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            ivPreview.setImageBitmap(_bitmap);
                            prgBar.setVisibility(View.GONE);

                        }
                    });
                }
            }

        };

        t.start();
    }

    /**
     * Returns to the grid and resets the preview pane (spinner shown, image cleared) for the next
     * preview. With select true, mCurrentPreviewId must parse as a long; that id is checked in the
     * adapter and put into the shared map with the current path.
     */
    public void setSelectionMode(boolean select) {
        tvTitle.setText(bucketName);
        RelativeLayout rlPreview = (RelativeLayout) this.findViewById(R.id.rlPreview);
        mGrid.setVisibility(View.VISIBLE);
        rlPreview.setVisibility(View.GONE);

        final ProgressBar prgBar = (ProgressBar) this.findViewById(R.id.prgBar);
        final ImageView ivPreview = (ImageView) this.findViewById(R.id.ivPreview);
        prgBar.setVisibility(View.VISIBLE);
        ivPreview.setImageBitmap(null);
        previewMode = false;
        if (select) {
            mAdapter.selectItem(Long.parseLong(mCurrentPreviewId));
            PopImageGallery.mMap.put(Long.parseLong(mCurrentPreviewId), mCurrentPreviewPath);
        }
        updateSendButton();
    }

    /**
     * Any Back key-down recycles the preview bitmap. In the preview, Back returns to the grid
     * without passing the key to super, so the activity stays open.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean rtn;
        if ((KeyEvent.KEYCODE_BACK == event.getKeyCode())
                && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            if (_bitmap != null) {
                _bitmap.recycle();
            }
            if (!previewMode) {
                rtn = super.onKeyDown(keyCode, event);
            } else {
                rtn = false;
                setSelectionMode(false);
            }
        } else {
            rtn = super.onKeyDown(keyCode, event);
        }
        return rtn;
    }

    /**
     * With three map entries the label reads the pop_send string followed by " (3)"; with an empty
     * map the button is hidden.
     */
    private void updateSendButton() {
        if (PopImageGallery.mMap.size() > 0) {
            cmdOk.setVisibility(View.VISIBLE);
            cmdOk.setText(getResources().getString(R.string.pop_send) + " ("
                    + String.valueOf(String.valueOf(PopImageGallery.mMap.size()) + ")"));
        } else {
            cmdOk.setVisibility(View.GONE);
        }
    }

    // ===========================================================
    // LoaderCallbacks
    // ===========================================================
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // Selects the id, orientation, title and file path of images whose BUCKET_ID equals
        // bucketId, newest first by DATE_ADDED.
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.ORIENTATION,
                MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DATA};

        String selection = MediaStore.Images.Media.BUCKET_ID + "=?";
        // sort order
        String sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC";

        return new CursorLoader(this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                selection, new String[] {bucketId}, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cur) {
        // The loader owns the cursor; the adapter only switches to the new one.
        mAdapter.swapCursor(cur);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Drops the adapter's reference so it stops reading a cursor the loader is about to
        // release.
        mAdapter.swapCursor(null);
    }
}
