/*
 * Lets the user look for an existing store near a location before adding one, or go straight on to
 * create a new store. The search button and the keyboard's search action both run populate.
 * populate refreshes ChocoProvider's cache from the network in the background, then queries that
 * cache with PROJECTION and hands the cursor to the list adapter. Picking a row opens
 * AddStoreDetailActivity for that store's id. The detail button, or a search with no matches,
 * opens it for a new store using the typed text. Each of these routes finishes this activity. The
 * location is restored from saved state when present, otherwise it comes from ActivityHelper.
 */
package com.rennetec.chocofinder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rennetec.chocofinder.model.ChocoProvider;
import com.jalvetix.bespoke.base.ActivityHelper;
import com.jalvetix.bespoke.base.Projection;
import com.jalvetix.bespoke.base.location.MyLocation;

import java.io.IOException;

public class AddStoreActivity extends ListActivity implements View.OnClickListener {

    /**
     * Used only as the id of the dialog that showDialog and onCreateDialog build for network
     * errors.
     */
    private static final int DIALOG_NETWORK_ERROR = 23525;
    /**
     * These columns are requested from findStoresInCache. onListItemClick looks up the "id" column
     * by name through index(), so renaming or dropping it breaks store selection.
     */
    public static final Projection PROJECTION = new Projection(
            BaseColumns._ID,
            "id",
            "name",
            "unitNum",
            "street",
            "city",
            "country",
            "province",
            "postalCode",
            "distance",
            "formatedDistance",
            "url"
    );
    private StoreAdapter mAdapter;
    private Button mSearchBtn;
    private EditText mSearchText;
    private ProgressBar mProgressBar;
    private Button mGoDetailPageBtn;
    private EditText mEditInput;
    private View mDidYouMean;
    private MyLocation mCurrentLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_store);

        // The adapter starts with no cursor, so the list stays empty until a search finishes.
        mAdapter = new StoreAdapter(this, R.layout.store_item, null);
        setListAdapter(mAdapter);

        mProgressBar = (ProgressBar) findViewById(R.id.progress);

        mEditInput = (EditText) findViewById(R.id.editInput);
        mEditInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mEditInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        // The keyboard's search key reuses the button's click path. performClick
                        // calls the listener even after the button has been set to GONE, so
                        // searches can still be repeated this way.
                        mSearchBtn.performClick();
                        handled = true;
                        break;
                    default:
                        break;
                }
                return handled;
            }
        });
        mDidYouMean = findViewById(R.id.did_you_mean);

        mGoDetailPageBtn = (Button) findViewById(R.id.goDetailPage);
        mGoDetailPageBtn.setOnClickListener(this);

        mSearchBtn = (Button) findViewById(R.id.addLocation);
        mSearchBtn.setOnClickListener(this);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText("Add Store Location");

        if (savedInstanceState != null) {
            mCurrentLocation = savedInstanceState.getParcelable(ActivityHelper.EXTRA_CURRENT_LOCATION);
        }
        // This fallback is used on a first launch, or when the saved state held no location.
        if (mCurrentLocation == null) {
            mCurrentLocation = getCurrentLocation();
        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case DIALOG_NETWORK_ERROR:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.error)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage("Cannot connect to server.  Please check your network condition.")
                        .setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        dialog.dismiss();
                                        // Try again repeats the search with the same location and
                                        // whatever text is in the field at that moment.
                                        populate(mCurrentLocation);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null);
                result = builder.create();
                break;
        }
        return result;
    }

    public static void launch(Context context, MyLocation myLocation, String input) {
        Intent i = new Intent(context, AddStoreActivity.class);
        // ActivityHelper packs the location and the input text into the intent.
        ActivityHelper.setLocationAndKeywords(i, myLocation, input);
        context.startActivity(i);
    }

    private MyLocation getCurrentLocation() {
        return ActivityHelper.getCurrentLocationFromActivity(this);
    }

    @Override
    public void onClick(View v) {
        if (v == mSearchBtn) {
            // The button is hidden after its first use, so later searches come only from the
            // keyboard action or the error dialog.
            mSearchBtn.setVisibility(View.GONE);
            populate(mCurrentLocation);
        } else if (v == mGoDetailPageBtn) {
            addNewStore(mEditInput.getEditableText().toString());
        }
    }

    private void showOrHideProgress(boolean isShow) {
        if (isShow) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    private void addNewStore(String input) {
        AddStoreDetailActivity.launchNew(this, mCurrentLocation, input);
        // Finishing here means Back from the detail screen does not return to this search.
        finish();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Cursor cursor = (Cursor) l.getAdapter().getItem(position);
        // The cursor is already positioned on the clicked row by getItem, so reading the column
        // gives that row's store id.
        String storeId = cursor.getString(PROJECTION.index("id"));
        AddStoreDetailActivity.launch(this, mCurrentLocation, storeId);
        finish();
    }

    private void populate(final MyLocation loc) {
        // With a null location nothing happens: no progress bar, no request and no error dialog.
        if (loc != null) {
            showOrHideProgress(true);
            mCurrentLocation = loc;
            final String keywords = mEditInput.getEditableText().toString();
            // This clears the list while loading. CursorAdapter.changeCursor also closes the
            // previous cursor.
            mAdapter.changeCursor(null);
            new AsyncTask<Void, Void, Cursor>() {
                @Override
                protected Cursor doInBackground(Void... params) {
                    Cursor cursor = null;
                    // An IOException from either the fetch or the cache query leaves cursor null.
                    // onPostExecute treats that as a network failure.
                    try {
                        ChocoProvider.fetchDataAndRefreshCache(AddStoreActivity.this, loc, keywords);
                        cursor = ChocoProvider.findStoresInCache(AddStoreActivity.this, loc, keywords, PROJECTION);
                    } catch (IOException e) {
                        // a null cursor makes onPostExecute show the network error dialog
                    }
                    return cursor;
                }

                @Override
                protected void onPostExecute(Cursor cursor) {
                    showOrHideProgress(false);
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    // The keyboard is dismissed whatever the outcome, so the results or the dialog
                    // are not covered by it.
                    imm.hideSoftInputFromWindow(mEditInput.getWindowToken(), 0);
                    if (cursor != null) {
                        if (cursor.getCount() == 0) {
                            // A successful search with zero matches skips the list and goes
                            // straight to creating a new store from the keywords, which also
                            // finishes this activity.
                            addNewStore(keywords);
                        } else {
                            mGoDetailPageBtn.setVisibility(View.VISIBLE);
                            // The new-store button and the "did you mean" hint are shown only when
                            // there are matches to choose from.
                            mDidYouMean.setVisibility(View.VISIBLE);
                        }
                        mAdapter.changeCursor(cursor);
                    } else {
                        showDialog(DIALOG_NETWORK_ERROR);
                    }
                }
            }.execute();
        }
    }
}
