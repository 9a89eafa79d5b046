/*
 * Shows two promotion buttons, each opening its own share activity. onCreateView inflates the
 * layout, finds both buttons and gives each a click listener that starts the matching activity
 * with an explicit intent. The fragment keeps no other state and expects no result back from
 * either activity.
 */
package com.galrerel.geeveeapp.ui.addfriends.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.ui.invitefriends.share.ShareOnFaceBookDialogActivity;
import com.galrerel.geeveeapp.ui.invitefriends.share.ShareOnGooglePlusActivity;

public class ShareFragment extends BaseAddFriendsFragment {
    private View promote_galrerel_on_facebook;
    private View promote_galrerel_on_gplas;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the layout attributes on the XML root are not applied.
        View v = inflater.inflate(R.layout.layout_add_friends_share_fragment, null);
        promote_galrerel_on_facebook = v.findViewById(R.id.promote_galrerel_on_facebook_btn);
        promote_galrerel_on_gplas = v.findViewById(R.id.promote_galrerel_on_gplas);
        // Starts the first share activity from this fragment.
        promote_galrerel_on_facebook.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ShareOnFaceBookDialogActivity.class);
                startActivity(intent);
            }
        });

        // Starts the second share activity in the same way as the first.
        promote_galrerel_on_gplas.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ShareOnGooglePlusActivity.class);
                startActivity(intent);
            }
        });
        return v;
    }
}
