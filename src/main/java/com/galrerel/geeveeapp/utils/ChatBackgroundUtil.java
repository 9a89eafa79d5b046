/*
 * Rotates through seven chat-room background tip layouts by keeping the next index in the app
 * preferences. Each call returns the layout for the stored index and stores the following index,
 * so every call also moves the rotation forward.
 */
package com.galrerel.geeveeapp.utils;

import com.galrerel.geeveeapp.R;

public class ChatBackgroundUtil
{

    public static int getResourceToShow()
    {
        int key = Settings.getAppPrefs().getChatBackgroundTip();
        int layout;
        // For example, a stored 2 returns tip_3 and stores 3. A stored 6 returns tip_7 and stores
        // 0, so the cycle wraps. Any other value, such as a negative number, is handled like 0.
        switch (key)
        {
            case 0:
                layout = R.layout.layout_chat_room_background_tip_1;
                Settings.getAppPrefs().setChatBackgroundTip(1);
                break;
            case 1:
                layout = R.layout.layout_chat_room_background_tip_2;
                Settings.getAppPrefs().setChatBackgroundTip(2);
                break;
            case 2:
                layout = R.layout.layout_chat_room_background_tip_3;
                Settings.getAppPrefs().setChatBackgroundTip(3);
                break;
            case 3:
                layout = R.layout.layout_chat_room_background_tip_4;
                Settings.getAppPrefs().setChatBackgroundTip(4);
                break;
            case 4:
                layout = R.layout.layout_chat_room_background_tip_5;
                Settings.getAppPrefs().setChatBackgroundTip(5);
                break;
            case 5:
                layout = R.layout.layout_chat_room_background_tip_6;
                Settings.getAppPrefs().setChatBackgroundTip(6);
                break;
            case 6:
                layout = R.layout.layout_chat_room_background_tip_7;
                Settings.getAppPrefs().setChatBackgroundTip(0);
                break;
            default:
                layout = R.layout.layout_chat_room_background_tip_1;
                Settings.getAppPrefs().setChatBackgroundTip(1);
                break;
        }
        return layout;

    }
}
