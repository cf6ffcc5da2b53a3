/*
 * Fills store list rows from a cursor, reading columns by name through the list activity's
 * projection. Row views cache their child views in a holder kept as the view tag, so lookups
 * happen once per view. Thumbnails come from the storage helper, which may load them
 * asynchronously.
 */
package com.rennetec.chocofinder;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennetec.chocofinder.model.ModelHelper;
import com.jalvetix.bespoke.base.AbstractCursorAdapter;

public class StoreAdapter extends AbstractCursorAdapter {

	private StorageHelper mStorageHelper;

	private Context mContext;

	public StoreAdapter(Context context, int layout, Cursor c) {
		super(context, layout, c);
		mContext = context;
		mStorageHelper = new StorageHelper(context);
	}

	@Override
	public void bindView(View view, Context context, Cursor c) {
		int id = view.getId();
		// Only store item views are bound; views with any other id are left untouched.
		switch (id) {
		case R.id.store_item:
			ViewHolder vh = (ViewHolder) view.getTag();
			if (vh == null) {
				vh = new ViewHolder();
				vh.name = (TextView) view.findViewById(R.id.name);
				vh.address = (TextView) view.findViewById(R.id.address);
				vh.distance = (TextView) view.findViewById(R.id.distance);
				vh.photo = (ImageView) view.findViewById(R.id.photo);
				view.setTag(vh);
			}
			// Column positions come from the projection, so the cursor must be queried with that
			// same projection.
			vh.name.setText(c.getString(ChocoListActivity.PROJECTION.index("name")));
			String address = ModelHelper.getAddress(c, ChocoListActivity.PROJECTION, false);
			vh.address.setText(address);
			String distance = c.getString(ChocoListActivity.PROJECTION
					.index("formatedDistance"));
			vh.distance.setText(distance);
			
			String url = c.getString(ChocoListActivity.PROJECTION.index("url"));
			// Rows without a photo URL hide the image entirely instead of showing a placeholder.
			if (url != null) {
				mStorageHelper.loadImageThumbOrDownload(url, vh.photo);
				vh.photo.setVisibility(View.VISIBLE);
			} else {
				vh.photo.setVisibility(View.GONE);
			}
			
			break;
		default:
			break;
		}

	}

	class ViewHolder {
		TextView name;
		TextView address;
		TextView distance;
		ImageView photo;
	}
}
