/*
 * Callbacks that receive the text, the span object and its range when a span is added, removed, or
 * moved to new bounds.
 */
package com.galrerel.geeveeapp.utils.vcard.a_vcard.android.text;

public interface SpanWatcher extends NoCopySpan
{
    public void onSpanAdded(Spannable text, Object what, int start, int end);

    public void onSpanRemoved(Spannable text, Object what, int start, int end);
    
    public void onSpanChanged(Spannable text, Object what,
			int ostart, int oend, int nstart, int nend);
}
