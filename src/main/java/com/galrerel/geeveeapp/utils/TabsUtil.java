/*
 * Builds custom tab views that show an icon or a titled icon plus a numeric badge, and updates
 * that badge later. Both render methods and the public ActionBar.Tab overload all send the badge
 * through the private updateTabBadge. The Tab overload finds R.id.tab_badge inside the tab's
 * custom view, so that view must contain a view with that id.
 */
package com.galrerel.geeveeapp.utils;

import android.content.Context;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;

public class TabsUtil {
    public static View renderTabView(Context context, int icoresource, int badgeNumber) {
        // Inflated with no parent, so the root's XML layout params are not applied; they are set
        // explicitly below.
        FrameLayout view = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.tab_notification, null);
        
        ImageView image = (ImageView) view.findViewById(R.id.tab_icon);
        image.setImageResource(icoresource);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView badge = (TextView) view.findViewById(R.id.tab_badge);
        updateTabBadge(badge, badgeNumber);

        return view;
    }

    public static void updateTabBadge(ActionBar.Tab tab, int badgeNumber) {
        // The tab must already have a custom view that contains tab_badge, such as one from these
        // render methods.
        View view = tab.getCustomView();
        TextView badge = (TextView) view.findViewById(R.id.tab_badge);
        updateTabBadge(badge, badgeNumber);
    }

    private static void updateTabBadge(TextView badge, int badgeNumber) {
        // Example: 3 shows "3". Zero or a negative count hides the badge with GONE, so it takes no
        // space.
        if (badgeNumber > 0) {
            badge.setVisibility(View.VISIBLE);
            badge.setText(Integer.toString(badgeNumber));
        }
        else {
            badge.setVisibility(View.GONE);
        }
    }

	public static View renderAddFriendsTabView(Context context, int badgeNumber, int title, int image) {
		FrameLayout view = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.tab_addfriend_notification, null);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		TextView titleText = (TextView) view.findViewById(R.id.tab_title);
		// title is a string resource id, so the int overload of setText is used.
		titleText.setText(title);
		// The icon goes above the text, with no drawables on the other sides; the padding of 3 is
		// in pixels.
		titleText.setCompoundDrawablesWithIntrinsicBounds(0, image, 0, 0);
		titleText.setCompoundDrawablePadding(3);

		TextView badge = (TextView) view.findViewById(R.id.tab_badge);
		updateTabBadge(badge, badgeNumber);

		return view;
	}

}
