/*
 * Screen for entering a store's name, address, phone and website and sending it to the server as a
 * new store. On create it prefills one of two ways: from the name passed to launchNew plus the
 * country and state of the current location, or from the local store table when launch passes a
 * store ID. Choosing a country requeries the states provider and switches the province input
 * between a spinner and a free-text field. Save validates the required fields, shows a progress
 * dialog and geocodes the typed address through LocateMeWorker. It then uploads on a background
 * task, broadcasts a list refresh and closes on success, or shows a network error dialog.
 */
package com.rennetec.chocofinder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rennetec.chocofinder.model.CountriesTable;
import com.rennetec.chocofinder.model.StatesTable;
import com.rennetec.chocofinder.model.StoreTable;
import com.rennetec.chocofinder.server.Address;
import com.rennetec.chocofinder.server.Store;
import com.rennetec.chocofinder.server.WebApi;
import com.jalvetix.bespoke.base.ActivityHelper;
import com.jalvetix.bespoke.base.Projection;
import com.jalvetix.bespoke.base.StringUtils;
import com.jalvetix.bespoke.base.location.LocateMeWorker;
import com.jalvetix.bespoke.base.location.MyLocation;

import java.io.IOException;
import java.util.UUID;

public class AddStoreDetailActivity extends Activity implements View.OnClickListener {

    /**
     * Intent action sent from addStore only after WebApi.addStore returns without throwing.
     */
    public static final String BROADCAST_REFRESH_STORE_LIST = "REFRESH_STORE_LIST";

    /**
     * IDs passed to showDialog and built in onCreateDialog; any ID not handled there is handed to
     * the location worker's own onCreateDialog.
     */
    protected static final int DIALOG_MISSING_REQUIRED_FIELDS = 67890;
    protected static final int DIALOG_NETWORK_ERROR = 67891;
    private static final int DIALOG_PROGRESS = 64646;
    protected static final String LOG_TAG = AddStoreDetailActivity.class.getSimpleName();

    /**
     * populate reads each column through STORE_PROJ.index with its name, so these names must match
     * the store table's columns.
     */
    protected static final Projection STORE_PROJ = new Projection("name", "unitNum",
            "street", "city", "country", "province", "postalCode",
            "latitude", "longitude", "rating", "ratingCount", "phoneNumber",
            "website", "myRating", "storeNote");

    /**
     * Both projections include "_id" because SimpleCursorAdapter requires that column; the
     * spinners display the name columns while the code looks up the code columns.
     */
    private static final Projection COUNTRIES_PROJ = new Projection("_id", "countryCode", "countryName");
    private static final Projection STATES_PROJ = new Projection("_id", "stateCode", "stateName");

    /**
     * Intent extra keys: launch fills the ID to load an existing store, launchNew fills only a
     * suggested name.
     */
    private static final String STORE_DETAIL_ID = "STORE_DETAIL_ID";
    private static final String STORE_DETAIL_NAME = "STORE_DETAIL_NAME";
    /**
     * Reassigned in every onCreate so the asynchronous save callbacks dismiss dialogs on, and
     * finish, the instance currently on screen rather than the one that started the save.
     */
    private static AddStoreDetailActivity sActiveInstance;

    /**
     * Assigned on the background thread in populate and read in that task's onPostExecute.
     */
    protected Cursor mStoreCursor;

    private String mStoreId;
    private Button mSaveBtn;
    private Button mCancelBtn;
    private EditText mStoreName;
    private EditText mStoreSuite;
    private EditText mAddress;
    private EditText mCity;
    private EditText mPostal;
    private Spinner mCountry;
    private Spinner mStatesSpinner;
    private EditText mStatesEditText;
    private EditText mPhone;
    private EditText mWebsite;
    private ProgressDialog mProgressDialog;
    private LocateMeWorker mLocateMeWorker;
    private MyLocation mCurrentLocation;
    private String mStoreNameString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActiveInstance = this;
        setContentView(R.layout.add_store_detail);
        // Must run before anything below touches the view fields; it also queries the countries
        // table synchronously.
        loadUI();
        ((TextView) findViewById(R.id.title)).setText("Add Store Location");

        this.mStoreId = this.getIntent().getStringExtra(STORE_DETAIL_ID);
        this.mStoreNameString = this.getIntent().getStringExtra(STORE_DETAIL_NAME);

        // One worker per instance, used by saveBtnAction to geocode the typed address and by
        // onCreateDialog for dialog IDs this class does not handle.
        this.mLocateMeWorker = new LocateMeWorker(this, null, -1, false);
        // A location restored from saved state takes priority; otherwise ActivityHelper supplies
        // one, which may be null.
        if (savedInstanceState != null) {
            this.mCurrentLocation = savedInstanceState.getParcelable(ActivityHelper.EXTRA_CURRENT_LOCATION);
        }
        if (this.mCurrentLocation == null) {
            this.mCurrentLocation = getCurrentLocation();
        }

        // No store ID means a new entry: only the name is prefilled, and country and state come
        // from the current location when there is one.
        if (this.mStoreId == null) {
            mStoreName.setText(mStoreNameString);
            if (this.mCurrentLocation != null) {
                populateCountryAndState(mCurrentLocation.getCountryCode(), mCurrentLocation.getAdminArea());
            }
        } else {
            populate(this.mStoreId);
        }
    }

    private void loadUI() {
        mStoreName = (EditText) findViewById(R.id.edit_name);
        mStoreSuite = (EditText) findViewById(R.id.edit_suite);
        mAddress = (EditText) findViewById(R.id.edit_address);
        mCity = (EditText) findViewById(R.id.edit_city);

        // Province views are set up before the country spinner because its selection listener
        // calls updateStatesSpinner, which uses both of them.
        initProvinceSpinnerEditText();
        initCountrySpinner();

        mPostal = (EditText) findViewById(R.id.edit_postal);
        mPhone = (EditText) findViewById(R.id.edit_phone);
        mWebsite = (EditText) findViewById(R.id.edit_website);

        mSaveBtn = (Button) findViewById(R.id.save);
        mSaveBtn.setOnClickListener(this);

        mCancelBtn = (Button) findViewById(R.id.cancel);
        mCancelBtn.setOnClickListener(this);
    }

    private void initProvinceSpinnerEditText() {
        mStatesEditText = (EditText) findViewById(R.id.edit_prov);
        mStatesSpinner = (Spinner) findViewById(R.id.spinner_prov);
        // Starts with no cursor; updateStatesSpinner supplies the states of each chosen country.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, null,
                new String[] { "stateName" }, new int[] { android.R.id.text1 });
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mStatesSpinner.setAdapter(adapter);
    }

    void updateStatesSpinner(String countryCode) {
        // The country code is appended as a path segment, e.g. "CA" queries the states URI ending
        // in "/CA".
        Uri contentUri = StatesTable.CONTENT_URI.buildUpon().appendPath(countryCode).build();
        // changeCursor swaps in the new cursor and closes the old one, which the activity then
        // stops managing, so a restart does not requery it.
        Cursor c = managedQuery(contentUri, STATES_PROJ.columns(), null, null, null);
        SimpleCursorAdapter adapter = (SimpleCursorAdapter) mStatesSpinner.getAdapter();
        stopManagingCursor(adapter.getCursor());
        adapter.changeCursor(c);
        // Show the spinner when the country has known states, otherwise free text entry
        mStatesSpinner.setVisibility(c.getCount() > 0 ? View.VISIBLE : View.GONE);
        mStatesEditText.setVisibility(c.getCount() > 0 ? View.GONE : View.VISIBLE);
    }

    private void initCountrySpinner() {
        mCountry = (Spinner) findViewById(R.id.edit_country);

        Cursor c = managedQuery(CountriesTable.CONTENT_URI, COUNTRIES_PROJ.columns(), null, null, null);
        SimpleCursorAdapter countryAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, c,
                new String[] { "countryName" }, new int[] { android.R.id.text1 });
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCountry.setAdapter(countryAdapter);

        // Each selection, including the one the spinner reports after its first layout, reloads
        // the states for that country's code.
        mCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> lv, View v, int position, long id) {
                // The item at a position is the adapter's cursor moved to that row.
                Cursor c = (Cursor) lv.getItemAtPosition(position);
                String countryCode = c.getString(COUNTRIES_PROJ.index("countryCode"));
                updateStatesSpinner(countryCode);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private MyLocation getCurrentLocation() {
        return ActivityHelper.getCurrentLocationFromActivity(this);
    }

    @Override
    public void onClick(View v) {
        if (v == mSaveBtn) {
            saveBtnAction();

        } else if (v == mCancelBtn) {
            finish();
        }
    }

    /**
     * On a validation failure only the missing-fields dialog appears. Otherwise the progress
     * dialog stays up until onPostExecute or onLocationNotFound dismisses it.
     */
    private void saveBtnAction() {
        if (!validate()) {
            showDialog(DIALOG_MISSING_REQUIRED_FIELDS);
            return;
        }

        showDialog(DIALOG_PROGRESS);

        String city = getValue(mCity);
        String country = getCountryValue();
        String postalCode = getValue(mPostal);
        // The geocoding string uses the state's display name and the country's code, whereas
        // addStore sends the state code.
        String state = getStateName();
        String street = getValue(mAddress);
        // Parts are passed in street, city, state, country, postal order with "," as the
        // separator, e.g. "12 Main St", "Ottawa", "Ontario", "CA", "K1A 0B1".
        String addressStr = StringUtils.concatAndIgnoreNull(",", street, city, state, country, postalCode);
        // The worker calls run with the geocoded location; if nothing is found it calls
        // onLocationNotFound instead.
        mLocateMeWorker.geocodeAndDoTask(addressStr, new LocateMeWorker.LocationTask() {

            @Override
            public void run(final MyLocation loc) {
                // The upload runs off the UI thread; an IOException from addStore becomes false,
                // which leads to the network error dialog.
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        try {
                            addStore(loc);
                            return true;
                        } catch (IOException e) {
                            Log.e(LOG_TAG, "failed to add store", e);
                            return false;
                        }
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        sActiveInstance.dismissDialog(DIALOG_PROGRESS);

                        if (result) {
                            Toast.makeText(AddStoreDetailActivity.this, R.string.store_added_successfully, Toast.LENGTH_SHORT)
                                    .show();
                            // Closes only on success. On failure the form stays filled so the user
                            // can retry. Both act on the instance on screen, as after a rotation.
                            sActiveInstance.finish();
                        } else {
                            sActiveInstance.showDialog(DIALOG_NETWORK_ERROR);
                        }
                    }
                }.execute();
            }

            @Override
            public boolean isSameLocation(String locationStr, MyLocation location) {
                // Returns false for every input.
                return false;
            }

            @Override
            public boolean onLocationNotFound() {
                // No upload happens on this path; the progress dialog is dismissed and the form
                // stays as typed.
                sActiveInstance.dismissDialog(DIALOG_PROGRESS);
                return false;
            }

            @Override
            public void cancel() {
            }
        });
    }

    private String getStateName() {
        return getStateValue("stateName");
    }

    private String getStateCode() {
        return getStateValue("stateCode");
    }

    /**
     * With the spinner shown, the requested column is read from the selected states row. With it
     * hidden, both getStateName and getStateCode return the same typed text, e.g. "Bavaria" for
     * both.
     */
    private String getStateValue(String field) {
        String state;
        if (mStatesSpinner.getVisibility() == View.VISIBLE) {
            int position = mStatesSpinner.getSelectedItemPosition();
            Cursor c = (Cursor) mStatesSpinner.getItemAtPosition(position);
            state = c.getString(STATES_PROJ.index(field));
        }
        else {
            state = mStatesEditText.getText().toString();
            if (StringUtils.isNullOrEmptyOrNA(state)) {
                // Empty free text becomes "N/A", which validate() then rejects, so a state is
                // effectively required.
                state = "N/A";
            }
        }
        return state;
    }

    /**
     * The selected row's code feeds validation and the geocoding string; addStore sends the
     * geocoded country instead.
     */
    private String getCountryValue() {
        int position = mCountry.getSelectedItemPosition();
        Cursor c = (Cursor) mCountry.getItemAtPosition(position);
        return c.getString(COUNTRIES_PROJ.index("countryCode"));
    }

    /**
     * Runs on the background thread. Suite, street, name, phone, website and province come from
     * the form, while city, country, postal code and coordinates come from the geocoded location,
     * so those three fields as typed only guide the geocode.
     */
    private void addStore(MyLocation loc) throws IOException {
        Address address = new Address();
        address.unitNum = getValue(mStoreSuite);
        address.street = getValue(mAddress);
        address.city = loc.getCityStringShort();
        // When the state spinner is hidden this is the free text, not a code.
        address.province = getStateCode();
        address.country = loc.getCountryCode();
        address.postalCode = loc.getPostalCode();
        address.latitude = loc.getLatitude();
        address.longitude = loc.getLongitude();

        Store store = new Store();
        // mStoreId is not read here; every save sends a freshly generated random ID.
        store.storeId = UUID.randomUUID().toString();
        store.storeName = getValue(mStoreName);
        store.address = address;
        store.phoneNumber = getValue(mPhone);
        store.webSiteUri = getValue(mWebsite);
        // The coordinates sent alongside are the device's current location, read again at save
        // time; the store's geocoded point stands in when the screen was opened without one.
        MyLocation currentLocation = getCurrentLocation();
        if (currentLocation == null) {
            currentLocation = loc;
        }
        WebApi.addStore(store, currentLocation.getLatitude(), currentLocation.getLongitude());
        // Reached only when WebApi.addStore did not throw, so listeners are told to refresh only
        // after an upload succeeds.
        sendBroadcast(new Intent(BROADCAST_REFRESH_STORE_LIST));

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = null;
        switch (id) {
        case DIALOG_PROGRESS:
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.working_please_wait));
            d = pd;
            break;

        case DIALOG_MISSING_REQUIRED_FIELDS:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error").setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.some_fields_missing)
                    .setPositiveButton(R.string.go_back, null);
            d = builder.create();
            break;

        case DIALOG_NETWORK_ERROR:
            builder = new AlertDialog.Builder(this);
            builder.setTitle("Error").setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.server_connection_error)
                    .setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                dialog.dismiss();
                                break;
                            }
                        }
                    }).setNegativeButton(android.R.string.cancel, null);
            d = builder.create();
            break;
        }
        // IDs handled above take precedence; any other ID, for example one the location worker
        // shows, is built by the worker.
        if (d == null) {
            d = this.mLocateMeWorker.onCreateDialog(id);
        }
        return d;
    }

    /**
     * Name, street, city, country and state are required. Suite, postal code, phone and website
     * are optional. Values that are null, empty or "N/A" fail.
     */
    private boolean validate() {
        // Stops at the first failing value, e.g. a name of "   " trims to "" and fails even if
        // every other field is filled.
        boolean ok = true;
        String requiredFields[] = new String[] { getValue(mStoreName), getValue(mAddress), getValue(mCity),
                getCountryValue(), getStateName() };

        for (String value : requiredFields) {
            if (StringUtils.isNullOrEmptyOrNA(value)) {
                ok = false;
                break;
            }
        }
        return ok;
    }

    /**
     * Returns trimmed text, or null for a view that is neither EditText nor Spinner; every caller
     * here passes an EditText.
     */
    private String getValue(View f) {
        String value = null;
        if (f instanceof EditText) {
            value = ((EditText) f).getText().toString();
        }
        else if (f instanceof Spinner) {
            value = (String) ((Spinner) f).getSelectedItem();
        }

        if (value != null) {
            value = value.trim();
        }
        return value;
    }

    /**
     * Loads the store by its id column on a background thread and fills the form in onPostExecute;
     * only the first matching row is used.
     */
    private void populate(final String storeId) {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    String[] storeIdArgs = new String[] { storeId };
                    mStoreCursor = managedQuery(StoreTable.CONTENT_URI, STORE_PROJ.columns(), "id=?", storeIdArgs, null);
                    return true;
                } catch (Exception e) {
                    Log.e(LOG_TAG, "failed to retrieve data for store " + storeId, e);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    Cursor cs = mStoreCursor;
                    cs.moveToFirst();
                    mStoreName.setText(cs.getString(STORE_PROJ.index("name")));
                    mStoreSuite.setText(cs.getString(STORE_PROJ.index("unitNum")));
                    mAddress.setText(cs.getString(STORE_PROJ.index("street")));
                    mCity.setText(cs.getString(STORE_PROJ.index("city")));

                    String country = cs.getString(STORE_PROJ.index("country"));
                    String state = cs.getString(STORE_PROJ.index("province"));
                    // Country and state are matched against the spinners' code columns, so the
                    // store row holds codes, e.g. "US" and "NY".
                    populateCountryAndState(country, state);

                    mPostal.setText(cs.getString(STORE_PROJ.index("postalCode")));
                    mPhone.setText(cs.getString(STORE_PROJ.index("phoneNumber")));
                    mWebsite.setText(cs.getString(STORE_PROJ.index("website")));

                }
            }
        }.execute();
    }

    /**
     * Both steps post to mCountry's message queue, which runs them in order. The state runnable is
     * queued after the country runnable, so by the time it runs, the country is selected and
     * updateStatesSpinner has loaded that country's states.
     */
    protected void populateCountryAndState(String country, final String state) {
        populateCountry(country);
        mCountry.post(new Runnable() {

            @Override
            public void run() {
                populateState(state);
            }
        });
    }

    protected void populateState(String state) {
        final Spinner spinner = mStatesSpinner;
        // Visibility is read once the posted country runnable has switched between the spinner and
        // the free-text field.
        if (spinner.getVisibility() == View.VISIBLE) {
            selectInSpinnerIfMatch(spinner, state, STATES_PROJ.index("stateCode"));
        } else {
            mStatesEditText.setText(state);
        }
    }

    protected void populateCountry(String country) {
        selectInSpinnerIfMatch(mCountry, country, COUNTRIES_PROJ.index("countryCode"));
    }

    /**
     * A case-insensitive linear scan over the adapter's rows, e.g. "ca" matches a row coded "CA".
     * With no match the current selection is left unchanged. For the country spinner the states
     * are reloaded here directly, so populateState sees the new list instead of waiting for the
     * selection listener.
     */
    private void selectInSpinnerIfMatch(final Spinner spinner, final String value, final int columnIndex) {
        spinner.post(new Runnable() {

            @Override
            public void run() {
                int count = spinner.getCount();
                for (int i = 0; i < count; i++) {
                    Cursor c = (Cursor) spinner.getItemAtPosition(i);
                    String cv = c.getString(columnIndex);
                    if (cv.equalsIgnoreCase(value)) {
                        spinner.setSelection(i);
                        if (spinner == mCountry) {
                            updateStatesSpinner(value);
                        }
                        break;
                    }
                }
            }
        });
    }

    /**
     * Opens the screen to load an existing store by ID, with the given location attached to the
     * intent through ActivityHelper.
     */
    public static void launch(Context context, MyLocation location, String storeId) {
        Intent intent = new Intent(context, AddStoreDetailActivity.class);
        intent.putExtra(STORE_DETAIL_ID, storeId);
        ActivityHelper.setLocation(intent, location);
        context.startActivity(intent);
    }

    /**
     * Opens the screen for a new store with the name prefilled and the given location attached.
     */
    public static void launchNew(Context context, MyLocation location, String storeName) {
        Intent intent = new Intent(context, AddStoreDetailActivity.class);
        intent.putExtra(STORE_DETAIL_NAME, storeName);
        ActivityHelper.setLocation(intent, location);
        context.startActivity(intent);
    }

}
