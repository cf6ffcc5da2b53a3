/*
 * Shows one store's details from the local content-provider tables, keyed by the store id passed
 * in the launch intent, and lets the user call the store, open a map or the website, rate the
 * store and add photos. onCreate binds the views, then populate queries the store and photo rows
 * and fills in the text, rating bars, map pin and photo gallery. Rating and photo uploads run in
 * AsyncTasks that write their results back to the provider and then call populate again. Dialogs
 * go through the activity's managed showDialog, onCreateDialog and onPrepareDialog flow, with
 * mLastPhotoPreview and mLastPhotoUri carrying the chosen photo from one step to the next. Between
 * onStart and onStop an ad list is downloaded, and a background thread asks a Handler every ten
 * seconds to show the next ad.
 */
package com.rennetec.chocofinder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rennetec.chocofinder.model.ModelHelper;
import com.rennetec.chocofinder.model.PhotoTable;
import com.rennetec.chocofinder.model.StoreTable;
import com.rennetec.chocofinder.server.Advertisement;
import com.rennetec.chocofinder.server.Rating;
import com.rennetec.chocofinder.server.WebApi;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.jalvetix.bespoke.base.DeviceHelper;
import com.jalvetix.bespoke.base.Projection;
import com.jalvetix.bespoke.base.StringUtils;
import com.jalvetix.bespoke.base.location.GoogleMapHelper;
import com.jalvetix.bespoke.widget.CrawlGallery;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

public class StoreDetailActivity extends MapActivity implements
    View.OnClickListener, AdapterView.OnItemClickListener {

  /**
   * Intent extra key under which launch stores the store id and onCreate reads it back.
   */
  private final static String EXTRA_STORE_ID = "EXTRA_STORE_ID";
  /**
   * Value of the "id" column used by every store and photo query and by the rating and upload
   * requests.
   */
  private String mStoreId;

  private View mNameAddressClickable;
  private View mWebsiteClickable;

  private TextView mNameView;
  private TextView mAddressView;
  private TextView mPhoneNumberView;
  private TextView mWebsiteView;
  private RatingBar mRatingView;
  private TextView mRatingsCountView;
  private TextView mStoreNotesView;
  private CrawlGallery mPhotoGallery;
  private View mNoPhotosView;
  private MapView mMapView;

  /**
   * Both cursors are replaced on each populate call; handlers call moveToFirst on mStoreCursor
   * before reading because other code may have moved it.
   */
  protected Cursor mStoreCursor;
  protected Cursor mPhotoCursor;

  /**
   * Column list passed to the store query; code reads columns through STORE_PROJ.index by name, so
   * each name read elsewhere must appear here.
   */
  protected static final Projection STORE_PROJ = new Projection("name",
      "unitNum", "street", "city", "country", "province", "postalCode",
      "latitude", "longitude", "rating", "ratingCount", "phoneNumber",
      "website", "myRating", "storeNote");
  /**
   * The photo query selects the row id and the image URL; the gallery adapter and onItemClick read
   * from this projection.
   */
  protected static final Projection PHOTO_PROJ = new Projection("_id", "url");

  // my rating
  private RatingBar mMyRatingView;
  private View mMyRatingClickable;
  /**
   * Star count applied to both the store's average rating bar and the user's own rating bars.
   */
  private static final int RATING_BAR_MAX_STARS = 5;

  // dialog ids
  private static final int DIALOG_GO_TO_MAP_OR_CALL = 13535;
  /**
   * onCreateDialog and onPrepareDialog switch on these ids, so each one must stay distinct.
   */
  private static final int DIALOG_ADD_PHOTO = 2152155;
  private static final int DIALOG_PICK_PICTURE_CONFIRMATION = 201212;
  private static final int DIALOG_EDIT_MY_RATING = 212424;
  private static final int DIALOG_STORE_DELETED_ON_SERVER = 98989;
  private static final int DIALOG_PROGRESS_UPLOADING = 23535;
  protected static final int DIALOG_ERROR_UPLOADING_TRY_AGAIN = 88996;

  // camera/gallery
  protected static final int REQUEST_CODE_PICK_PICTURE = 235365;
  protected static final int REQUEST_CODE_TAKE_PICTURE = 353535;
  /**
   * Created in onCreate before populate or any dialog uses it; it prepares, scales and loads
   * images and supplies the camera's temp file.
   */
  private StorageHelper mStorageHelper;
  /**
   * Bundle key under which mLastPhotoPreview survives the activity being recreated.
   */
  private static final String URI_STORAGE = "URI_STORAGE";
  /**
   * Content URI of a gallery pick that is waiting for the upload confirmation dialog.
   */
  private Uri mLastPhotoPreview = null;
  /**
   * Built when the confirmation dialog is created and filled with the preview in onPrepareDialog
   * each time that dialog is shown.
   */
  private ImageView mUploadDialogImage = null;
  /**
   * URI of the last failed upload, which the try-again dialog sends again.
   */
  protected Uri mLastPhotoUri;

  private DeviceHelper mDeviceHelper;

  protected static final String LOG_TAG = StoreDetailActivity.class
      .getSimpleName();

  // instance of this activity so Thread from AsyncTask know which activity to
  // dismiss dialogs.
  private static StoreDetailActivity sActiveInstance;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // sActiveInstance is set at once so uploads started before a recreation report back to the
    // newest instance.
    super.onCreate(savedInstanceState);
    sActiveInstance = this;
    setContentView(R.layout.store_detail);

    mStorageHelper = new StorageHelper(this);

    Intent intent = getIntent();
    mStoreId = intent.getStringExtra(EXTRA_STORE_ID);
    mDeviceHelper = new DeviceHelper(this);
    // Views must be bound before populate writes into them.
    bindUI();
    populate(mStoreId);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // Set before super, because the super call restores managed dialogs and runs onPrepareDialog,
    // which reads this URI to show the confirmation preview.
    mLastPhotoPreview = savedInstanceState.getParcelable(URI_STORAGE);
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelable(URI_STORAGE, mLastPhotoPreview);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Ads are fetched again on every start, since onStop stops the rotation thread.
    loadAds();
  }

  // load ads when the activity starts.
  private void loadAds() {
    mLoadAdsTask = (new AsyncTask<Void, Void, List<Advertisement>>() {
      @Override
      protected List<Advertisement> doInBackground(Void... params) {
        // A network or parse failure leaves an empty list, so rotation still starts and the
        // handler simply shows nothing.
        List<Advertisement> ads;
        try {
          ads = WebApi.getAdvertisements();
        } catch (IOException e) {
          Log.e(LOG_TAG, "failed to download ads.", e);
          ads = Collections.emptyList();
        } catch (JSONException e) {
          Log.e(LOG_TAG, "failed to parse ads.", e);
          ads = Collections.emptyList();
        }
        return ads;
      }

      protected void onPostExecute(List<Advertisement> ads) {
        // Published on the main thread, where the handler reads it.
        mAds = ads;
        Thread rotateAdsThread = createRotateAdsThread();
        // A freshly created thread is started here; onStop interrupts it, or cancels this task so
        // none starts, and the next onStart downloads ads again and creates another.
        if (!rotateAdsThread.isAlive()) {
          rotateAdsThread.start();
        }
      }
    }).execute();
  }

  protected List<Advertisement> mAds;
  private AsyncTask<Void, Void, List<Advertisement>> mLoadAdsTask;
  private ImageView mAdsImageView;
  private Thread mRotateAdsThread;
  // how often the ad is rotated, in milliseconds
  private final static int ROTATE_INTERVAL = 10000;

  private Handler mRotateAdsHandler = new Handler() {
    // Index of the next ad; it persists across messages and wraps back to zero.
    int mIdx = 0;

    @Override
    public void handleMessage(Message msg) {
      final List<Advertisement> ads = mAds;
      if (ads != null && ads.size() > 0) {
        if (mIdx >= ads.size()) {
          // Example: with three ads, mIdx of 2 shows ad 2 and then wraps to 0. If the list is
          // later reloaded with only two ads while mIdx is 2, this resets it to 0 before use.
          mIdx = 0; // ads reloaded, and fewer than before
        }
        int activeIndex = mIdx++; // post-increment here
        if (mIdx >= ads.size()) {
          mIdx = 0; // reset
        }

        Advertisement ad = ads.get(activeIndex);

        // The click handler opens the URL stored in this tag, so a click opens the ad currently on
        // screen.
        mAdsImageView.setTag(R.id.tag_ad_link_url,
            StringUtils.fixURL(ad.getLinkUrl()));
        // The image URL is chosen by screen orientation, so portrait and landscape can get
        // different artwork.
        final String imageUri = ad.getImageUrl(getResources()
            .getConfiguration().orientation);

        mStorageHelper.loadFullImageOrDownload(imageUri, mAdsImageView, true);
      }
    }
  };

  // create a thread that updates ads images
  private Thread createRotateAdsThread() {
    // The new thread is kept in mRotateAdsThread so onStop can interrupt it.
    mRotateAdsThread = new Thread("RotateAdsThread") {
      @Override
      public void run() {
        while (true) {
          // interrupted() also clears the flag; an interrupt that lands during sleep is caught
          // below instead.
          if (interrupted()) {
            break;
          }
          /*
           * ask the handler to show the next ad...
           */
          mRotateAdsHandler.sendMessage(Message.obtain());
          try {
            sleep(ROTATE_INTERVAL); // wait, then loop
          } catch (InterruptedException e) {
            break; // finish, stop rotating
          }
        }
      }
    };

    return mRotateAdsThread;
  }

  @Override
  protected void onStop() {
    super.onStop();

    if (mRotateAdsThread != null) {
      mRotateAdsThread.interrupt(); // stop rotating
    }
    if (mLoadAdsTask != null) {
      // With cancel(false), AsyncTask skips onPostExecute, so a download that finishes after
      // onStop never creates a rotation thread.
      mLoadAdsTask.cancel(false); // ads still loading start no thread
    }
  }

  @SuppressWarnings("deprecation")
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    switch (id) {
      case DIALOG_PICK_PICTURE_CONFIRMATION:
        try {
          InputStream is = getContentResolver().openInputStream(
              mLastPhotoPreview);
          Bitmap src = BitmapFactory.decodeStream(is);
          // The decoded bitmap is passed with its URI and the value 480 to the storage helper,
          // which returns the image shown in the preview.
          Bitmap scaled = mStorageHelper.scaleDownMaintainingRatioAndRotateIfNeeded(
              this, src, 480, mLastPhotoPreview);
          mUploadDialogImage.setImageBitmap(scaled);
        } catch (FileNotFoundException e) {
          Log.e(LOG_TAG, "cannot resize/upload photo.", e);
          // If the stream cannot be opened, the view loads the URI directly instead.
          mUploadDialogImage.setImageURI(mLastPhotoPreview);
        }
        break;
      case DIALOG_PROGRESS_UPLOADING:
        ProgressDialog pd = (ProgressDialog) dialog;
        // The dialog is indeterminate, so resetting progress only clears any value left from a
        // previous show.
        pd.setProgress(0);
        break;
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    AlertDialog.Builder builder = null;
    switch (id) {
      case DIALOG_GO_TO_MAP_OR_CALL:
        // The phone number is read once, when this dialog is first built, and captured in the item
        // labels and the listener.
        mStoreCursor.moveToFirst();
        final String phoneNumber = mStoreCursor.getString(STORE_PROJ.index("phoneNumber"));
        builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.choose_action).setItems(
            new String[] { "Open Map", String.format("Call %s", phoneNumber) },
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                switch (which) {
                  // The item index matches the order of the two labels: 0 opens the map, 1 dials
                  // the number.
                  case 0:
                    viewMap();
                    break;
                  case 1:
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + phoneNumber));
                    startActivity(intent);
                    break;
                }
              }
            }).setIcon(android.R.drawable.ic_dialog_info);
        dialog = builder.create();
        break;
      case DIALOG_ADD_PHOTO:
        builder = new AlertDialog.Builder(this);
        final String[] actions = new String[] {
            getString(R.string.take_a_picture),
            getString(R.string.choose_from_gallery) };
        builder.setTitle(R.string.add_photo).setItems(actions,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case 0:
                    Intent cameraIntent = new Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera writes the full picture into the helper's temp file;
                    // onActivityResult falls back to this same path when no data URI comes back.
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(mStorageHelper.getTempCapturedPicturePath()));
                    startActivityForResult(cameraIntent,
                        REQUEST_CODE_TAKE_PICTURE);
                    break;
                  case 1:
                    Intent pickPhotoIntent = new Intent(
                        Intent.ACTION_GET_CONTENT);
                    pickPhotoIntent.setType("image/*");
                    startActivityForResult(pickPhotoIntent,
                        REQUEST_CODE_PICK_PICTURE);
                    break;
                }
              }
            });
        dialog = builder.create();
        break;
      // Shown only for gallery picks; camera shots upload without this confirmation.
      case DIALOG_PICK_PICTURE_CONFIRMATION:
        builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.upload_photo).setPositiveButton(
            android.R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                processAndUploadPhoto(mLastPhotoPreview);
              }
            }).setNegativeButton(android.R.string.cancel,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            });
        // onPrepareDialog writes into this view, so it must exist before any show.
        mUploadDialogImage = new ImageView(this);
        builder.setView(mUploadDialogImage);
        dialog = builder.create();
        break;
      case DIALOG_ERROR_UPLOADING_TRY_AGAIN:
        builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.add_photo).setPositiveButton(
            R.string.try_again, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                // Sends the photo from the failed attempt again through the same
                // progress-and-upload path.
                processAndUploadPhoto(mLastPhotoUri);
              }
            }).setNegativeButton(android.R.string.cancel, null).setMessage(
            R.string.failed_to_upload_photo_message).setIcon(
            android.R.drawable.ic_dialog_alert);
        dialog = builder.create();
        break;
      case DIALOG_PROGRESS_UPLOADING:
        ProgressDialog progressDialog = new ProgressDialog(this);
        // Not cancelable, so the user cannot close it; only the upload task's onPostExecute
        // dismisses it.
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.uploading_photo));
        progressDialog.setCancelable(false);
        dialog = progressDialog;
        break;
      case DIALOG_EDIT_MY_RATING:
        mStoreCursor.moveToFirst();
        builder = new AlertDialog.Builder(this);
        final View content = getLayoutInflater().inflate(
            R.layout.set_rating_dialog, null);
        final RatingBar ratingBar = (RatingBar) content.findViewById(R.id.rating);
        // A step of 1 keeps the user's rating to whole stars.
        ratingBar.setStepSize(1.0F);
        final ProgressBar progressBar = (ProgressBar) content.findViewById(R.id.progress);
        ratingBar.setNumStars(RATING_BAR_MAX_STARS);
        // The bar starts from the stored myRating; because the dialog is built only once, later
        // opens keep whatever the bar last showed.
        ratingBar.setRating(mStoreCursor.getFloat(STORE_PROJ.index("myRating")));
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // The spinner stays visible until onPostExecute, on success or failure.
                progressBar.setVisibility(View.VISIBLE);
                (new AsyncTask<Void, Void, Rating>() {
                  @Override
                  protected Rating doInBackground(Void... params) {
                    Rating rate;
                    String storeId = mStoreId;
                    String deviceId = mDeviceHelper.getDeviceId();
                    float rating = ratingBar.getRating();
                    try {
                      // The server returns the new aggregate, which is written into the local
                      // store row together with the user's own rating so populate can show it.
                      rate = WebApi.setStoreRating(storeId, deviceId, rating);
                      ContentValues values = new ContentValues();
                      values.put("myRating", rating);
                      values.put("ratingCount", rate.num_iphone_ratings);
                      values.put("rating", rate.iphone_rating);
                      getContentResolver().update(StoreTable.CONTENT_URI,
                          values, "id=?", new String[] { storeId });
                    } catch (IOException e) {
                      // A null result means failure; onPostExecute then keeps the dialog open and
                      // asks the user to try again.
                      rate = null;
                      Log.e(LOG_TAG, "failed to post rating.", e);
                    } catch (JSONException e) {
                      rate = null;
                      Log.e(LOG_TAG, "failed to post rating: JSONException", e);
                    }
                    return rate;
                  }

                  @Override
                  protected void onPostExecute(Rating result) {
                    progressBar.setVisibility(View.GONE);
                    if (result != null) {
                      // populate queries the provider again, so the rating bars and count show the
                      // values just written.
                      populate(mStoreId);
                      dialog.dismiss();
                      Toast.makeText(StoreDetailActivity.this,
                          "Rating successfully posted.", Toast.LENGTH_SHORT).show();
                    } else {
                      Toast.makeText(
                          StoreDetailActivity.this,
                          "Cannot post rating, please try again.",
                          Toast.LENGTH_SHORT).show();
                    }
                  }
                }).execute();
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                dialog.dismiss();
                break;
            }
          }
        };

        builder.setTitle(R.string.rate_it).setView(content).setPositiveButton(
            android.R.string.ok, listener).setNegativeButton(
            android.R.string.cancel, listener).setIcon(
            android.R.drawable.ic_dialog_info);
        final AlertDialog ratingDialog = builder.create();
        // An AlertDialog button dismisses its dialog after any click; OK is rewired on show so the
        // dialog stays while posting and after a failure, and only a success dismisses it.
        ratingDialog.setOnShowListener(new DialogInterface.OnShowListener() {
          public void onShow(DialogInterface d) {
            ratingDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener() {
                  public void onClick(View v) {
                    listener.onClick(ratingDialog, DialogInterface.BUTTON_POSITIVE);
                  }
                });
          }
        });
        dialog = ratingDialog;
        break;
      case DIALOG_STORE_DELETED_ON_SERVER:
        builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.error).setPositiveButton(
            android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Nothing on this screen can work without the store row, so confirming closes the
                // activity.
                StoreDetailActivity.this.finish();
              }
            }).setMessage(R.string.this_store_has_been_removed).setIcon(
            android.R.drawable.ic_dialog_alert);
        dialog = builder.create();
        break;
    }
    return dialog;
  }

  // only successful requests are handled
  @SuppressWarnings("deprecation")
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A cancelled pick or capture leaves everything unchanged.
    if (resultCode == RESULT_OK) {
      switch (requestCode) {
        case REQUEST_CODE_PICK_PICTURE:
          // The picked URI is saved before the dialog shows, because onPrepareDialog reads it to
          // draw the preview.
          mLastPhotoPreview = data.getData();
          showDialog(DIALOG_PICK_PICTURE_CONFIRMATION);
          break;
        case REQUEST_CODE_TAKE_PICTURE:
          Uri uri;
          if (data != null && data.getData() != null) {
            uri = data.getData();
          } else {
            // no data returned, use the temp capture file
            uri = Uri.fromFile(mStorageHelper.getTempCapturedPicturePath());
          }
          processAndUploadPhoto(uri);
          break;
      }
    }
  }

  // the file being uploaded.
  private void processAndUploadPhoto(final Uri uriPhoto) {
    // The dialog stays open until onPostExecute dismisses it, after either success or failure.
    showDialog(DIALOG_PROGRESS_UPLOADING);
    (new AsyncTask<Void, Void, String>() {
      @Override
      protected String doInBackground(Void... params) {
        String uploadedUrl;
        try {
          InputStream is = getContentResolver().openInputStream(uriPhoto);
          // The storage helper turns the stream into the file that is actually uploaded.
          File toUpload = mStorageHelper.prepareForUpload(StoreDetailActivity.this,
              is, uriPhoto);
          uploadedUrl = WebApi.saveStoreImage(mStoreId, toUpload);
          // The photo row is inserted only when the server returned a URL, so a failed upload adds
          // nothing to the gallery.
          if (uploadedUrl != null) {
            // insert to DB
            ContentValues values = new ContentValues();
            values.put("storeId", mStoreId);
            values.put("url", uploadedUrl);
            getContentResolver().insert(PhotoTable.CONTENT_URI, values);
          }
        } catch (Exception e) {
          uploadedUrl = null;
          Log.e(LOG_TAG, "cannot resize/upload photo.", e);
        }
        return uploadedUrl;
      }

      protected void onPostExecute(String result) {
        // Dialogs are handled through sActiveInstance because a recreated activity owns the
        // managed dialogs, not the one that started this task.
        sActiveInstance.dismissDialog(DIALOG_PROGRESS_UPLOADING);
        if (result != null) {
          Toast.makeText(StoreDetailActivity.this,
              "Your photo has been successfully uploaded!",
              Toast.LENGTH_SHORT).show();
          // populate runs again so the new photo row appears in the gallery.
          sActiveInstance.populate(mStoreId);
        } else {
          // transit uri for next dialog, on the instance that shows it
          sActiveInstance.mLastPhotoUri = uriPhoto;
          sActiveInstance.showDialog(DIALOG_ERROR_UPLOADING_TRY_AGAIN);
        }
      }
    }).execute();
  }

  private void bindUI() {
    mMapView = (MapView) findViewById(R.id.map);
    mNameView = (TextView) findViewById(R.id.name);
    mAddressView = (TextView) findViewById(R.id.address);
    mPhoneNumberView = (TextView) findViewById(R.id.phone_number);
    mWebsiteView = (TextView) findViewById(R.id.website);
    mRatingView = (RatingBar) findViewById(R.id.rating);
    mRatingsCountView = (TextView) findViewById(R.id.rating_count);
    mStoreNotesView = (TextView) findViewById(R.id.store_notes);
    mPhotoGallery = (CrawlGallery) findViewById(R.id.photo_gallery);
    // Gallery clicks go to onItemClick, which opens the tapped photo's URL.
    mPhotoGallery.setOnItemClickListener(this);
    mNoPhotosView = findViewById(android.R.id.empty);

    mMyRatingView = (RatingBar) findViewById(R.id.my_rating);
    mAddPhotoProgress = findViewById(R.id.add_photo_progress);
    mNameAddressClickable = findViewById(R.id.name_address_clickable);
    mWebsiteClickable = findViewById(R.id.website_clickable);
    mAddPhotoClickable = findViewById(R.id.add_photo_clickable);
    mMyRatingClickable = findViewById(R.id.my_rating_clickable);

    // All four clickable areas share onClick, which tells them apart by view identity.
    mNameAddressClickable.setOnClickListener(this);
    mWebsiteClickable.setOnClickListener(this);
    mAddPhotoClickable.setOnClickListener(this);
    mMyRatingClickable.setOnClickListener(this);

    mAdsImageView = (ImageView) findViewById(R.id.ads_image);
    mAdsImageView.setOnClickListener(this); // redirect URL stored as tag
  }

  /**
   * Queries the store row by id and its photos newest first, then fills the views; it is called on
   * create and again after a rating or upload succeeds.
   */
  private void populate(String id) {
    String[] selectionArgs = new String[] { id };
    // managedQuery ties each cursor to the activity's lifecycle, so it is not closed here.
    mStoreCursor = managedQuery(StoreTable.CONTENT_URI, STORE_PROJ.columns(),
        "id=?", selectionArgs, null);
    mPhotoCursor = managedQuery(PhotoTable.CONTENT_URI, PHOTO_PROJ.columns(),
        "storeId=?", selectionArgs, "_id DESC");

    Cursor cursor = mStoreCursor;
    // An empty result means the store row is gone; the dialog that follows finishes the activity,
    // and no views are filled.
    if (cursor.getCount() == 0) {
      // store has been deleted on server after app runs for a while.
      showDialog(DIALOG_STORE_DELETED_ON_SERVER);
    } else {
      cursor.moveToFirst();

      String name = cursor.getString(STORE_PROJ.index("name"));
      populateTextView(mNameView, name);

      String address = ModelHelper.getAddress(cursor, STORE_PROJ, true);
      populateTextView(mAddressView, address);

      String phoneNumber = cursor.getString(STORE_PROJ.index("phoneNumber"));
      populateTextView(mPhoneNumberView, phoneNumber);

      String website = cursor.getString(STORE_PROJ.index("website"));
      // A website that fails URL validation is shown as "(None)".
      if (!StringUtils.isValidURL(website)) {
        website = "(None)";
      }
      populateTextView(mWebsiteView, website);

      int ratingCount = cursor.getInt(STORE_PROJ.index("ratingCount"));
      // Exactly one rating uses the singular label; 0 or 2 or more use the plural.
      if (ratingCount == 1) {
        populateTextView(mRatingsCountView, getString(R.string.rating1_label,
            ratingCount));
      } else {
        populateTextView(mRatingsCountView, getString(R.string.ratings_label,
            ratingCount));
      }

      mRatingView.setNumStars(RATING_BAR_MAX_STARS);
      float rating = cursor.getFloat(STORE_PROJ.index("rating"));
      mRatingView.setRating(rating);

      mMyRatingView.setNumStars(RATING_BAR_MAX_STARS);
      mMyRatingView.setRating(cursor.getInt(STORE_PROJ.index("myRating")));

      String storeNotes = cursor.getString(STORE_PROJ.index("storeNote"));
      // A storeNote holding the text "null" is treated as no note, so the view is hidden.
      if ("null".equals(storeNotes)) {
        storeNotes = null; // null or empty is okay
      }
      populateTextView(mStoreNotesView, storeNotes);

      double latitude = cursor.getDouble(STORE_PROJ.index("latitude"));
      double longitude = cursor.getDouble(STORE_PROJ.index("longitude"));
      populateMap(latitude, longitude);

      // A new adapter is built on each call, since mPhotoCursor has just been replaced.
      mPhotoGallery.setAdapter(new PhotoAdapter(this, mPhotoCursor, PHOTO_PROJ));

      int photoCount = mPhotoCursor.getCount();
      mNoPhotosView.setVisibility(photoCount == 0 ? View.VISIBLE : View.GONE);
      mPhotoGallery.setVisibility(photoCount == 0 ? View.GONE : View.VISIBLE);
      // Opens on the third photo when there is one. Example: 5 photos select index 2, 1 photo
      // selects 0, and 0 photos give -1 while the gallery is hidden.
      mPhotoGallery.setSelection(Math.min(2, photoCount - 1));
      mPhotoGallery.setToAutoCrawl(CrawlGallery.CRAWL_RIGHT_TO_LEFT);
    }
  }

  private void populateTextView(TextView tv, String value) {
    tv.setText(value);
    // The view is hidden when StringUtils.isNullOrEmptyOrNA reports the value as absent, so
    // missing fields take up no space.
    tv.setVisibility(StringUtils.isNullOrEmptyOrNA(value) ? View.GONE
        : View.VISIBLE);
  }

  private void populateMap(double latitude, double longitude) {
    // GeoPoint takes microdegrees. Example: latitude 43.65 becomes 43650000; the int cast drops
    // anything finer.
    int lat = (int) (latitude * 1E6);
    int lon = (int) (longitude * 1E6);
    GeoPoint point = new GeoPoint(lat, lon);
    Drawable drawable = getResources().getDrawable(R.drawable.ic_map_pin_small);
    ItemizedOverlay<OverlayItem> storeLocationOverlay = new SinglePointOverlay(drawable,
        point);
    MapController controller = mMapView.getController();
    controller.setCenter(point);
    controller.setZoom(16);
    List<Overlay> overlays = mMapView.getOverlays();
    // populate can run more than once, so without clearing the map would pile up pins.
    overlays.clear(); // clear previously drawn overlays, if any
    overlays.add(storeLocationOverlay);
  }

  /**
   * Entry point for other screens; the id passed here becomes mStoreId in onCreate.
   */
  public static void launch(Context ctx, String recordId) {
    Intent launch = new Intent(ctx, StoreDetailActivity.class);
    launch.putExtra(EXTRA_STORE_ID, recordId);
    ctx.startActivity(launch);
  }

  /**
   * MapActivity requires this method; false means the map shows no route.
   */
  protected boolean isRouteDisplayed() {
    return false;
  }

  @Override
  public void onClick(View v) {
    // Every branch below reads the store row, so the cursor is put on its only row first.
    mStoreCursor.moveToFirst();
    if (v == mNameAddressClickable) {
      String phoneNumber = mStoreCursor.getString(STORE_PROJ.index("phoneNumber"));
      // With no usable phone number there is nothing to choose, so the map opens at once.
      if (StringUtils.isNullOrEmptyOrNA(phoneNumber)) {
        viewMap();
      } else {
        showDialog(DIALOG_GO_TO_MAP_OR_CALL);
      }
    } else if (v == mWebsiteClickable) {
      String website = mStoreCursor.getString(STORE_PROJ.index("website"));
      // A link is opened only if it passes validation, and fixURL is applied to the address first.
      if (StringUtils.isValidURL(website)) {
        Intent launch = new Intent(Intent.ACTION_VIEW);
        launch.setData(Uri.parse(StringUtils.fixURL(website)));
        startActivity(launch);
      }
    } else if (v == mAddPhotoClickable) {
      showDialog(DIALOG_ADD_PHOTO);
    } else if (v == mMyRatingClickable) {
      showDialog(DIALOG_EDIT_MY_RATING);
    } else if (v == mAdsImageView) {
      // The tag is set by the rotation handler each time a new ad is shown.
      String adLinkUrl = (String) mAdsImageView.getTag(R.id.tag_ad_link_url);
      // no ad shown yet
      if (adLinkUrl != null) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adLinkUrl)));
      }
    }
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position,
      long id) {
    if (adapterView == mPhotoGallery) {
      // The gallery's adapter is cursor-backed, so the item is the photo cursor moved to that row.
      Cursor cursor = (Cursor) adapterView.getItemAtPosition(position);
      String url = cursor.getString(PHOTO_PROJ.index("url"));
      ImageViewerActivity.launch(this, url);
    }
  }

  private void viewMap() {
    // Reads the store's coordinates and name from the current store cursor and hands them to
    // GoogleMapHelper to open a map.
    Cursor cursor = mStoreCursor;
    cursor.moveToFirst();
    double latitude = cursor.getDouble(STORE_PROJ.index("latitude"));
    double longitude = cursor.getDouble(STORE_PROJ.index("longitude"));
    String name = cursor.getString(STORE_PROJ.index("name"));
    GoogleMapHelper.openMap(StoreDetailActivity.this, name, latitude, longitude);
  }

  // add photo
  private View mAddPhotoClickable;
  /**
   * Looked up in bindUI.
   */
  private View mAddPhotoProgress;

  /**
   * Draws the one store pin on the embedded map; size and createItem describe a list with one item
   * at mPoint.
   */
  class SinglePointOverlay extends ItemizedOverlay<OverlayItem> {
    private GeoPoint mPoint;

    public SinglePointOverlay(Drawable defaultMarker, GeoPoint point) {
      // boundCenterBottom sets the marker's anchor to its bottom center, so the pin's tip sits on
      // the store's point.
      super(boundCenterBottom(defaultMarker));
      mPoint = point;
      // populate must run after mPoint is set, because ItemizedOverlay calls size and createItem
      // from it to build its items.
      populate();
    }

    @Override
    protected OverlayItem createItem(int i) {
      // size returns 1, so this is called only with i equal to 0.
      return new OverlayItem(mPoint, "Store", null);
    }

    @Override
    public int size() {
      return 1;
    }
  }
}
