package com.jalvetix.bespoke.map;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.PopupWindow;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

/**
 * Shows one shared popup bubble for the tapped marker. It scrolls the map when the bubble would
 * cross the left, right or top edge. Subclasses fill the bubble's content.
 */
public abstract class ItemizedOverlayWithPopup extends ItemizedOverlay<OverlayItem> {

	private int mMarkerHeight;
	private MapView mMapView;
	private Context mContext;
	private PopupWindow mPopupWindow;
	private View mBubbleContent;

	public ItemizedOverlayWithPopup(int layoutResIdOfBubbleContent, MapView map, Drawable defaultMarker) {
		super(defaultMarker);
		// The marker height is used to place the bubble above the top of the marker rather than
		// over it.
		mMarkerHeight = defaultMarker.getIntrinsicHeight();

		mMapView = map;
		mContext = map.getContext();

		// Build layout for bubble content
		OnTouchListener onCrossTouchListener = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				// ACTION_OUTSIDE arrives only because the popup is set outside-touchable.
				// Returning false leaves the event to other handlers.
				case MotionEvent.ACTION_OUTSIDE:
					mPopupWindow.dismiss();
					break;
				}
				return false;
			}
		};

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mBubbleContent = inflater.inflate(layoutResIdOfBubbleContent, null);
		mBubbleContent.setOnTouchListener(onCrossTouchListener);

		// Build popup window
		mPopupWindow = new PopupWindow(mBubbleContent, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, false);
		// The popup is created non-focusable so the map keeps key input, and style 0 turns off the
		// show animation.
		mPopupWindow.setAnimationStyle(0);
		mPopupWindow.setTouchable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setTouchInterceptor(onCrossTouchListener);
	}

	@Override
	protected boolean onTap(int index) {
		OverlayItem overlayItem = getItem(index);

		// The content is filled before showing so the posted step measures the bubble at its new
		// size.
		populateInfoBubble(mBubbleContent, overlayItem);

		Projection proj = mMapView.getProjection();
		final Point markerScrPos = new Point();
		proj.toPixels(overlayItem.getPoint(), markerScrPos);

		showBubble(markerScrPos, true);
		return true;
	}

	/**
	 * when user tap on the marker in the map, the popup window with info about the place
	 * will be shown.
	 * 
	 * @param bubbleContent
	 *            this is the view of the information bubble
	 * @param overlayItem
	 */
	protected abstract void populateInfoBubble(View bubbleContent, OverlayItem overlayItem);

	/**
	 * The popup is first shown centred so it gets laid out. The posted runnable then reads the
	 * real width and height and moves the bubble.
	 */
	private void showBubble(final Point markerScrPos, final boolean scrollToContainBubble) {
		// show the bubble anyway
		mPopupWindow.showAtLocation(mMapView, Gravity.CENTER, 0, 0);

		// post the action of the code is strongly dependant of the View steps!
		Handler h = new Handler();
		Runnable r = new Runnable() {
			@Override
			public void run() {
				int bubbleW = mBubbleContent.getWidth();
				int bubbleH = mBubbleContent.getHeight();

				// Set the scroll among the bubble width if it is needed
				int newMarkerScrPosX = markerScrPos.x;
				// Where to show the bubble?
				// Above & midway marker by default
				int newMarkerScrPosY = markerScrPos.y - mMarkerHeight - bubbleH / 2;

				// Y places the bubble's centre half a bubble above the marker top. For example,
				// marker y 400, marker height 40 and bubble height 100 give 400 - 40 - 50 = 310.
				int offset = 5; // we might need a small offset

				int deltaX = 0;
				int deltaY = 0;

				MapController mapController = mMapView.getController();

				// Left side is bigger (more oriented to the left side)
				if (newMarkerScrPosX - bubbleW / 2 < offset) {
					// We will need to scroll to the left
					deltaX = newMarkerScrPosX - offset - bubbleW / 2;
					// The bubble's left edge ends offset px inside the map. deltaX is negative, so
					// the map scrolls left by the same amount.
					newMarkerScrPosX = offset + bubbleW / 2;
				} else {
					int mapWidth = mMapView.getWidth();
					if (newMarkerScrPosX + bubbleW / 2 > mapWidth) {
						// We will need to scroll to the right
						deltaX = newMarkerScrPosX + bubbleW / 2 - mapWidth + offset;
						newMarkerScrPosX = mapWidth - bubbleW / 2 - offset;
					}
				}

				// Up side is bigger (more oriented to the up side)
				if (newMarkerScrPosY - bubbleH / 2 < offset) {
					// We will need to scroll up
					deltaY = newMarkerScrPosY - bubbleH / 2 - offset;
					// Only the top edge is checked. A bubble below the map's bottom is not moved.
					newMarkerScrPosY = offset + bubbleH / 2;
				}

				// deltaX and deltaY stay 0 when the bubble already fits, so this scroll is then a
				// no-op.
				if (scrollToContainBubble) {
					// Scroll now if it is needed
					mapController.scrollBy(deltaX, deltaY);
				}

				// Set final bubble position
				// Convert screen coordinates
				Point finalBubbleScrPos = convertToScreenCoordinates(mMapView, newMarkerScrPosX, newMarkerScrPosY, null);
				// -1, -1 keeps the popup's current size.
				mPopupWindow.update(finalBubbleScrPos.x, finalBubbleScrPos.y, -1, -1, true);
			}

			// Adds the left and top of the view and every View parent to get a window position. It
			// then returns an offset from the screen centre, because the popup is placed with
			// Gravity.CENTER. For example, a screen 480 wide with x 240 at left 0 gives 0.
			private Point convertToScreenCoordinates(ViewParent view, int viewCoordI, int viewCoordJ, Point outFinalCoo) {
				// Sum the offsets of the view and its parents
				int i = 0, j = 0;
				ViewParent tmpView = view;
				while (tmpView instanceof View) {
					i += ((View) tmpView).getLeft();
					tmpView = tmpView.getParent();
				}

				tmpView = view;
				while (tmpView instanceof View) {
					j += ((View) tmpView).getTop();
					tmpView = tmpView.getParent();
				}

				final DisplayMetrics metrics = mContext.getResources()
						.getDisplayMetrics();
				int screenWidth = metrics.widthPixels ;
				int screenHeight = metrics.heightPixels ;

				// Transform the specified pair of coordinates into offsets from the screen center
				final int resultI = -(screenWidth / 2 - viewCoordI - i);
				final int resultJ = -(screenHeight / 2 - viewCoordJ - j);

				if (outFinalCoo != null) {
					outFinalCoo.x = resultI;
					outFinalCoo.y = resultJ;
					return outFinalCoo;
				}

				return new Point(resultI, resultJ);
			}
		};

		// Run after the popup has been laid out
		h.post(r);
	}
}
