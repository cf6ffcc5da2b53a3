package com.jalvetix.bespoke.map;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.rennetec.chocofinder.R;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/**
 * Uses a fixed bubble layout. Only its R.id.title TextView is looked up, and subclasses set the
 * text.
 */
public abstract class SimpleItemizedOverlayWithPopup extends ItemizedOverlayWithPopup {
	public SimpleItemizedOverlayWithPopup(MapView map, Drawable defaultMarker) {
		super(R.layout.bbase_simple_map_bubble, map, defaultMarker);
	}

	@Override
	protected void populateInfoBubble(View bubbleContent, OverlayItem overlayItem) {
		// If the layout has no view with id title, null is passed on as tv.
		final TextView title = (TextView) bubbleContent.findViewById(R.id.title);
		populateInfoBubbleTextView(title, bubbleContent, overlayItem);
	}

	/**
	 * when user tap on the marker in the map, the popup window with info about the place
	 * will be shown.
	 * 
	 * @param tv
	 *            where the text info is showed.
	 * @param bubbleContent
	 *            this is the view of the information bubble
	 * @param overlayItem
	 */
	protected abstract void populateInfoBubbleTextView(TextView tv, View bubbleContent, OverlayItem overlayItem);
}
