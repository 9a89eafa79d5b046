/*
 * Declares a text transformation contract: getTransformation maps source text for a given view,
 * and onFocusChanged receives focus changes.
 */
package com.galrerel.geeveeapp.ui.components.text.method;

import android.graphics.Rect;
import android.view.View;

public interface TransformationMethodCompat{

    public CharSequence getTransformation(CharSequence source, View view);


    public void onFocusChanged(View view, CharSequence sourceText,
            boolean focused, int direction, Rect previouslyFocusedRect);
}
