/*
 * Rebuilds a LinearLayout of thumbnails, one for each image id in PopImageGallery.mMap, each with
 * a delete button. Pressing a delete button removes that id from the shared map, removes its view
 * from the layout and calls the listener's onItemDeleted.
 */
package com.galrerel.geeveeapp.ui.components.popimagegallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.utils.ThumbnailsLoader;

public class PreviewListHolder {

    public interface ItemClick {
        public void onItemDeleted();
    }

    private Context mContext = null;
    private LinearLayout llPreview = null;
    private LayoutInflater mInflater = null;
    private ItemClick mListener = null;

    public PreviewListHolder(Context ctx, LinearLayout ll, ItemClick listener) {
        mContext = ctx;
        llPreview = ll;
        mListener = listener;
        mInflater = LayoutInflater.from(mContext);
    }


    private View getNewPreview() {
        return mInflater.inflate(R.layout.pop_image_gallery_footer_item, null);
    }


    /**
     * Clears the layout and rebuilds it from the map's current keys; does nothing when no layout
     * was given.
     */
    public void checkList() {
        if (llPreview != null) {
            llPreview.removeAllViews();
            for (Long l : PopImageGallery.mMap.keySet()) {
                View v = getNewPreview();
                // The row, the thumbnail and the button all carry the same id. findViewWithTag
                // checks each child before its descendants, so the delete handler finds the whole
                // row.
                v.setTag(l);
                ImageViewPop iv = (ImageViewPop) v.findViewById(R.id.ivThumb);
                iv.setTag(l);
                Button btnDelete = (Button) v.findViewById(R.id.btn_delete_content);
                btnDelete.setTag(l);
                btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PopImageGallery.mMap.remove(v.getTag());
                        View vx = llPreview.findViewWithTag(v.getTag());
                        llPreview.removeView(vx);
                        llPreview.invalidate();
                        // The listener is called without a null check, so it must be non-null.
                        mListener.onItemDeleted();
                    }
                });
                ThumbnailsLoader.getInstance().getImageThumb(iv, l, -1, 1);
                llPreview.addView(v);
            }
        }
    }


}
