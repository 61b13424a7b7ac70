/*
 * Shows and stores the notes for one entry: a memo, up to three photos and a map pin, each kept as
 * a serialized object file inside a private directory named by the content-folder extra. onCreate
 * wires the views and loads the memo and photos through updateUI. onResume takes the map, starts
 * location polling, installs the marker handler and loads the pin once through updatePin. Clicks
 * switch between the map and photo tabs, drop or move the pin, and add or remove photos, while
 * onActivityResult scales a camera or gallery image into a slot. saveContent writes the files on
 * pause, on destroy and after each photo result, rewriting photos only when bitmapsDirty is set.
 */
package com.calrirex.airportlife.activities.home.wheresmycar;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.calrirex.airportlife.R;
import com.calrirex.airportlife.util.ActivityResultListener;
import com.calrirex.airportlife.util.ActivityUtils;
import com.calrirex.airportlife.util.ImageUtils;
import com.calrirex.airportlife.util.LocationOverlay;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Locale;

public class WheresMyCarDetailActivity extends FragmentActivity implements
        TextView.OnEditorActionListener,
        View.OnClickListener,
        ActivityResultListener {

    public static final String CONTENT_FOLDER_EXTRA = "content_folder";
    public static final String TITLE_STRING_EXTRA = "title_string";
    /**
     * Request-code flags for camera and gallery picks. The slot index 0 to 2 is ORed into the low
     * bits, so slot 2 from the gallery sends (1 << 21) | 2 = 2097154, and onActivityResult clears
     * the flag to get 2 back.
     */
    public static final int CAMERA_MASK_CODE = 1 << 20;
    public static final int GALLERY_MASK_CODE = 1 << 21;

    /**
     * Names of the three serialized files kept in contentDirectory: photo bitmaps, the pin overlay
     * and the memo string.
     */
    private static final String photos_file = "photos.dat";
    private static final String pins_file = "pins.dat";
    private static final String memo_file = "memo.dat";

    ImageView ivPhoto;
    EditText etMemo;

    String contentFolder;
    File contentDirectory;

    Button btnHelp;
    Button btnMapPin;
    Button btnMap;
    Button btnPhoto;
    Button btnVoice;

    SupportMapFragment mvMap;
    GoogleMap googleMap;

    Handler handler = new Handler();

    /**
     * The single dropped pin; null until one is dropped or loaded from the pins file.
     */
    LocationOverlay pinOverlay;

    View pictureContainer;
    ImageView[] pictureViews = new ImageView[3];
    Button[] addPictureButtons = new Button[3];
    Button[] removePictureButtons = new Button[3];

    /**
     * Current bitmap for each photo slot, index-aligned with pictureViews and both button arrays;
     * null means an empty slot.
     */
    Bitmap[] imagesToSave = new Bitmap[3];
    /**
     * When true, saveContent rewrites the photos file; cleared after a successful load or write.
     */
    boolean bitmapsDirty;
    Button btnClearPins;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wheres_my_car_details);

        TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
        tvTitle.setText(getIntent().getStringExtra(TITLE_STRING_EXTRA));

        ivPhoto = (ImageView)findViewById(R.id.ivPhoto);
        etMemo = (EditText)findViewById(R.id.etMemo);
        btnHelp = (Button)findViewById(R.id.btnHelp);
        btnMapPin = (Button)findViewById(R.id.btnMapPin);
        btnMap = (Button)findViewById(R.id.btnMap);
        btnPhoto = (Button)findViewById(R.id.btnPhoto);
        btnVoice = (Button)findViewById(R.id.btnVoice);

        mvMap = (SupportMapFragment)getSupportFragmentManager().
                findFragmentById(R.id.mvMap);

        pictureContainer = findViewById(R.id.lvPhotosTab);
        
        pictureViews[0] = (ImageView)findViewById(R.id.ivPhoto1);
        pictureViews[1] = (ImageView)findViewById(R.id.ivPhoto2);
        pictureViews[2] = (ImageView)findViewById(R.id.ivPhoto3);

        addPictureButtons[0] = (Button)findViewById(R.id.btnPhoto1Add);
        addPictureButtons[1] = (Button)findViewById(R.id.btnPhoto2Add);
        addPictureButtons[2] = (Button)findViewById(R.id.btnPhoto3Add);

        removePictureButtons[0] = (Button)findViewById(R.id.btnPhoto1Del);
        removePictureButtons[1] = (Button)findViewById(R.id.btnPhoto2Del);
        removePictureButtons[2] = (Button)findViewById(R.id.btnPhoto3Del);

        contentFolder = getIntent().getStringExtra(CONTENT_FOLDER_EXTRA);

        // Every file this screen reads or writes lives under this folder, so the screen cannot run
        // without it.
        if (contentFolder == null) {
            throw new NullPointerException("You must pass a value for the extra 'content_folder'!");
        }

        etMemo.setOnEditorActionListener(this);
        
        btnHelp.setOnClickListener(this);
        btnMapPin.setOnClickListener(this);
        btnMap.setOnClickListener(this);
        btnPhoto.setOnClickListener(this);
        btnVoice.setOnClickListener(this);
        ivPhoto.setOnClickListener(this);

        // The map tab is shown first, so the picture tabs start hidden.
        btnMap.setSelected(true);
        pictureContainer.setVisibility(View.INVISIBLE);
        // getDir opens, creating it if needed, a private directory for this entry; it must be set
        // before updateUI reads from it.
        contentDirectory = getDir(contentFolder, MODE_PRIVATE);
        
        // Every slot starts empty with the placeholder; updateUI then fills the slots that the
        // photos file holds.
        for (int i=0; i<addPictureButtons.length; i++) {
            addPictureButtons[i].setOnClickListener(this);
            removePictureButtons[i].setOnClickListener(this);

            addPictureButtons[i].setTag(pictureViews[i]);
            removePictureButtons[i].setTag(pictureViews[i]);

            pictureViews[i].setOnClickListener(this);
            pictureViews[i].setClickable(true);

            pictureViews[i].setImageResource(R.drawable.wheres_my_car_no_image);
            imagesToSave[i] = null;
        }

        updateUI();
    }

    /**
     * Runs only when the map has no fix yet. It shows a wide view, then checks again every 150 ms
     * until a location arrives and zooms there once at level 17. The runnable reposts itself on
     * the shared handler, which onPause clears.
     */
    private void pollForLocation() {

        if (googleMap.getMyLocation() == null) {

            //Move the camera somewhere relevant and more zoomed out than we want:
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(39.8282, -98.5795)));
            googleMap.moveCamera(CameraUpdateFactory.zoomTo(3.f));


            final Runnable poller = new Runnable() {
                @Override
                public void run() {

                    // Stops polling once the map handle is gone.
                    if (WheresMyCarDetailActivity.this.googleMap == null) {
                        return;
                    }

                    if (googleMap.isMyLocationEnabled() && googleMap.getMyLocation() != null) {

                        Location loc = googleMap.getMyLocation();

                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(loc.getLatitude(), loc.getLongitude()), 17));

                    } else {

                        handler.postDelayed(this, 150);
                    }
                }
            };

            handler.postDelayed(poller, 150);
        }
    }

    /**
     * Reads the pin from disk only while no pin is in memory, so after the first load later
     * resumes keep the in-memory overlay. Any read or cast error is logged and leaves no pin.
     */
    private void updatePin() {

        try {
            if (pinOverlay == null) {
                File pinFile = new File(contentDirectory, pins_file);
                if (pinFile.exists()) {
                    ObjectInputStream input = new ObjectInputStream(new FileInputStream(pinFile));
                    pinOverlay = (LocationOverlay) input.readObject();
                    // The map handle is attached after deserialization because the map is taken
                    // fresh in each onResume. A null overlay (saved with no pin dropped) stays null.
                    if (pinOverlay != null) {
                        pinOverlay.setContext(googleMap);
                    }
                    input.close();
                }
            }
        } catch (Exception ex) {
            Log.e("WheresMyCarDetailActivity", "Error while loading pins: " + ex);
            pinOverlay = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // getMap can return null when the map is not ready; then nothing map-related is set up for
        // this resume.
        this.googleMap = this.mvMap.getMap();

        if (googleMap != null) {
            googleMap.setMyLocationEnabled(true);

            pollForLocation();

            googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {

                    double latitude = marker.getPosition().latitude;
                    double longitude = marker.getPosition().longitude;
                    int zoom = 1;
                    String label = "Dropped Pin";

                    // Locale.ENGLISH keeps a dot as the decimal separator. A marker at 40.5, -3.25
                    // gives geo:40.500000,-3.250000?z=1&q=40.500000,-3.250000 (Dropped Pin), which
                    // is opened by whichever app handles geo URIs.
                    String uri = String.format(Locale.ENGLISH, "geo:%f,%f?z=%d&q=%f,%f (%s)",
                            latitude, longitude, zoom, latitude, longitude, label);

                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                    startActivity(intent);
                }
            });

            // Runs last, so a freshly loaded overlay gets the map handle taken above.
            updatePin();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The poller stops while the screen is not shown; onResume starts it again.
        handler.removeCallbacksAndMessages(null);
        saveContent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Content is saved on pause too, since a process killed in the background never gets
        // here, and again after each photo result.
        saveContent();
    }

    /**
     * Loads the memo and photos from disk into the views. Each part has its own try, so a broken
     * memo file does not stop the photos from loading.
     */
    private void updateUI() {

        try {
            File memoFile = new File(contentDirectory, memo_file);
            if (memoFile.exists()) {
                ObjectInputStream input = new ObjectInputStream(new FileInputStream(memoFile));
                String memo = (String) input.readObject();
                etMemo.setText(memo);
                input.close();
            }
        } catch (Exception ex) {
            Log.e("WheresMyCarDetailActivity", "Error while loading memo: " + ex);
        }

        try {

            File photosFile = new File(contentDirectory, photos_file);
            if (photosFile.exists()) {

                //Update images
                imagesToSave = ImageUtils.bitmapsFromSerializedFile(photosFile);
                // Pads or trims a loaded array to exactly three slots so indexes 0 to 2 stay
                // valid; a one-element array becomes {bmp, null, null}.
                if (imagesToSave.length != 3) {
                    Bitmap[] newBitmaps = new Bitmap[]{null, null, null};
                    System.arraycopy(imagesToSave, 0, newBitmaps, 0, Math.min(3, imagesToSave.length));
                    imagesToSave = newBitmaps;
                }

                // The large thumbnail shows the first non-null slot, e.g. slot 1 when slot 0 is
                // empty.
                boolean hasSetThumbnail = false;

                for (int i=0; i<imagesToSave.length; i++) {
                    if (imagesToSave[i] == null) {
                        pictureViews[i].setImageResource(R.drawable.wheres_my_car_no_image);
                    } else {
                        pictureViews[i].setImageBitmap(imagesToSave[i]);
                        if (!hasSetThumbnail) {
                            hasSetThumbnail = true;
                            ivPhoto.setImageBitmap(imagesToSave[i]);
                        }
                    }
                }
                bitmapsDirty = false;
            } else {
                // With no photos file yet, the next save writes one, even when all three slots are
                // empty.
                bitmapsDirty = true;
            }
        } catch (Exception ex) {
            Log.e("WheresMyCarDetailActivity", "Error while loading photos: " + ex);
        }
    }

    /**
     * Writes the pin, memo and photos in that order. Each is in its own try, so one failure is
     * only logged and the rest still save. The pin file is written even when pinOverlay is null,
     * and a later load reads that back as no pin.
     */
    private void saveContent() {

        try {
            File pinFile = new File(contentDirectory, pins_file);
            ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(pinFile));
            output.writeObject(pinOverlay);
            output.close();
        } catch (Exception ex) {
            Log.e("WheresMyCarDetailActivity", "Error while saving pins: " + ex);
        }

        try {
            String memoText = etMemo.getText().toString();
            File memoFile = new File(contentDirectory, memo_file);
            ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(memoFile));
            output.writeObject(memoText);
            output.close();
        } catch (Exception ex) {
            Log.e("WheresMyCarDetailActivity", "Error while saving memo: " + ex);
        }

        try {

            File photosFile = new File(contentDirectory, photos_file);

            if (bitmapsDirty) {

                ImageUtils.serializeBitmapsToFile(imagesToSave, photosFile);
                bitmapsDirty = false;
            }

        } catch (Exception ex) {
            Log.e("WheresMyCarDetailActivity", "Error while saving photos: " + ex);
        }
    }

    /**
     * Treats the Done action or an Enter key as finishing the memo: it hides the keyboard and
     * returns true to mark the event handled. Anything else returns false, so the field keeps its
     * default handling. The memo text itself is stored only by saveContent.
     */
    @Override
    public boolean onEditorAction(TextView v,
                                  int actionId,
                                  KeyEvent event) {

        boolean btnPressed;

        if (actionId == EditorInfo.IME_ACTION_DONE ||
                (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

            btnPressed = true;

            ActivityUtils.hideKeyboard(this);

        } else {

            btnPressed = false;
        }

        return btnPressed;
    }

    private boolean isNetworkAvailable() {
        // Get Connectivity Manager
        ConnectivityManager connecManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Get active network info
        NetworkInfo netInfo = connecManager.getActiveNetworkInfo();
        // Check if netInfo is not null and network is available
        if (netInfo != null && netInfo.isAvailable()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Handles every registered view by identity. The branches are separate ifs rather than a
     * chain, and the map-pin branch returns early when offline.
     */
    @Override
    public void onClick(final View v) {

        if (v == btnMap || v == btnPhoto) {

            btnMap.setSelected(false);
            btnPhoto.setSelected(false);

            v.setSelected(true);

            // Switching to photos hides the map fragment's view and redraws every slot from
            // imagesToSave, with the large thumbnail on the first stored picture.
            if (v == btnPhoto) {

                pictureContainer.setVisibility(View.VISIBLE);
                mvMap.setUserVisibleHint(false);
                mvMap.getView().setVisibility(View.INVISIBLE);
                ivPhoto.setImageResource(R.drawable.wheres_my_car_no_image);

                boolean photoSet = false;

                for (int i=0; i<imagesToSave.length; i++) {
                    pictureViews[i].setImageResource(R.drawable.wheres_my_car_no_image);
                    if (imagesToSave[i] != null) {
                        if (!photoSet) {
                            ivPhoto.setImageBitmap(imagesToSave[i]);
                            photoSet = true;
                        }
                        pictureViews[i].setImageBitmap(imagesToSave[i]);
                    }
                }

            } else {

                pictureContainer.setVisibility(View.INVISIBLE);
                mvMap.setUserVisibleHint(true);
                mvMap.getView().setVisibility(View.VISIBLE);
                // Raises the map view within its parent after it is made visible again.
                mvMap.getView().bringToFront();
            }
        }

        if (v == btnVoice) {
            // Passes on the same content-folder extra, so the recorder is given this entry's
            // folder name.
            Intent voiceRecordIntent = new Intent(this, RecordVoiceActivity.class);
            voiceRecordIntent.putExtra(CONTENT_FOLDER_EXTRA, contentFolder);
            startActivity(voiceRecordIntent);
        }

        if (v == btnHelp) {
            Toast.makeText(this.getParent(), R.string.wheres_my_car_map_help, Toast.LENGTH_LONG).show();
        }
        
        if (v == btnMapPin) {

            if (!isNetworkAvailable()) {

                Toast.makeText(this, "You can't use the map when there is no internet connection!", Toast.LENGTH_LONG).show();

                return;
            }

            // A pin is only dropped or moved when there is a map and my-location is enabled. The
            // first pin needs a current fix. Moving an existing pin passes whatever getMyLocation
            // returns, which may be null.
            if (googleMap != null && googleMap.isMyLocationEnabled()) {

                if (pinOverlay == null) {
                    Location loc = googleMap.getMyLocation();
                    if (loc == null) {
                        return;
                    }
                    pinOverlay = new LocationOverlay(loc, googleMap);
                } else {
                    Location loc = googleMap.getMyLocation();
                    pinOverlay.setLocation(loc);
                }
            }
        }

        if (v == ivPhoto) {

            // First stored picture, or the first slot when there is none
            int pictureIndex = 0;
            for (int i=0; i<imagesToSave.length; i++) {
                if (imagesToSave[i] != null) {
                    pictureIndex = i;
                    break;
                }
            }

            // The viewer is given the path of the photos file rather than the in-memory bitmaps,
            // so it shows the photos as last saved.
            Intent pictureDetailsIntent = new Intent(this, ImageDetailsActivity.class);
            pictureDetailsIntent.putExtra("bitmaps",
                    new File(contentDirectory, photos_file).getPath());
            pictureDetailsIntent.putExtra("image_index", pictureIndex);
            this.getParent().startActivity(pictureDetailsIntent);
        }

        // The chosen option index picks the source: 0 opens the gallery picker, 1 the camera. The
        // button's position in addPictureButtons becomes the slot folded into the request code,
        // and the request is started from the parent activity.
        if (Arrays.asList(addPictureButtons).contains(v)) {

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.getParent());
            dialogBuilder.setItems(R.array.photo_options, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (which == 0) {
                        Intent galleryIntent = new Intent(Intent.ACTION_PICK);
                        galleryIntent.setType("image/*");
                        WheresMyCarDetailActivity.this.getParent().startActivityForResult(
                            galleryIntent,
                            GALLERY_MASK_CODE | Arrays.asList(addPictureButtons).indexOf(v));
                    }

                    if (which == 1) {
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        WheresMyCarDetailActivity.this.getParent().startActivityForResult(
                                cameraIntent,
                                CAMERA_MASK_CODE | Arrays.asList(addPictureButtons).indexOf(v));
                    }
                }
            });
            AlertDialog addDialog = dialogBuilder.create();
            addDialog.show();
        }

        // Clears one slot. The old bitmap is recycled to free its pixels, the large thumbnail
        // falls back to the first remaining picture or the placeholder, and the dirty flag makes
        // the next save rewrite the photos file.
        if (Arrays.asList(removePictureButtons).contains(v)) {

            int index = Arrays.asList(removePictureButtons).indexOf(v);

            pictureViews[index].setImageResource(R.drawable.wheres_my_car_no_image);
            if (imagesToSave[index] != null) {
                imagesToSave[index].recycle();
            }
            imagesToSave[index] = null;
            ivPhoto.setImageResource(R.drawable.wheres_my_car_no_image);

            for (int i=0; i<imagesToSave.length; i++) {
                if (imagesToSave[i] != null) {
                    ivPhoto.setImageBitmap(imagesToSave[i]);
                    break;
                }
            }

            bitmapsDirty = true;
        }

        // Opens the viewer at the tapped slot's index.
        if (Arrays.asList(pictureViews).contains(v)) {

            int i = Arrays.asList(pictureViews).indexOf(v);

            Intent pictureDetailsIntent = new Intent(this, ImageDetailsActivity.class);
            pictureDetailsIntent.putExtra("bitmaps",
                    new File(contentDirectory, photos_file).getPath());
            pictureDetailsIntent.putExtra("image_index", i);
            this.getParent().startActivity(pictureDetailsIntent);
        }
    }

    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * Only RESULT_OK is handled, so a cancelled pick leaves the slot unchanged. Each source branch
     * clears its flag from requestCode, leaving the slot index used below. The new image replaces
     * and recycles the old one, the large thumbnail moves to the first stored picture, and
     * everything is saved at once.
     */
    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {

            Bitmap image = null;

            if ((requestCode & CAMERA_MASK_CODE) > 0) {

                // The camera returns a bitmap in its "data" extra. Scaling keeps the aspect ratio
                // with the longer side at 800, so 320x240 becomes 800x600 because 240 / 320 * 800
                // = 600.
                Bitmap original = (Bitmap)data.getExtras().get( "data");

                int dstWidth = 800;
                int dstHeight = 800;

                if (original.getWidth() > original.getHeight()) {
                    dstHeight = (int)((float)original.getHeight() / original.getWidth() * 800.0f);
                } else {
                    dstWidth = (int)((float)original.getWidth() / original.getHeight() * 800.0f);
                }

                image = Bitmap.createScaledBitmap(original, dstWidth, dstHeight, true);

                requestCode &= ~CAMERA_MASK_CODE;
            }

            if ((requestCode & GALLERY_MASK_CODE) > 0) {

                Uri selectedImage = data.getData();
                String filePath;

                // Looks up the picked image's file path through the MediaStore DATA column of the
                // returned URI.
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                Cursor cursor =
                        getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                filePath = cursor.getString(columnIndex);
                cursor.close();

                BitmapFactory.Options o = new BitmapFactory.Options();
                // Decoding with inJustDecodeBounds only fills outWidth and outHeight, so the size
                // is known before any pixels are loaded.
                o.inJustDecodeBounds = true;

                BitmapFactory.decodeFile(filePath, o);
                int heightRatio = 1;
                int widthRatio = 1;
                // Raises the divisor until both sides fit in 800. A 2000x1500 image stops at 3,
                // since 2000 / 2 = 1000 is still too wide but 2000 / 3 = 666 fits. Both ratios
                // grow together, and the larger one becomes inSampleSize.
                while (o.outHeight / heightRatio > 800 || o.outWidth / widthRatio > 800) {
                    heightRatio++;
                    widthRatio++;
                }

                o.inSampleSize = (widthRatio > heightRatio) ? widthRatio : heightRatio;
                o.inJustDecodeBounds = false;

                image = BitmapFactory.decodeFile(filePath, o);

                requestCode &= ~GALLERY_MASK_CODE;
            }

            // With its flag cleared, requestCode holds just the slot index, so 2097154 has become
            // 2.
            pictureViews[requestCode].setImageBitmap(image);
            if (imagesToSave[requestCode] != null) {
                imagesToSave[requestCode].recycle();
            }
            imagesToSave[requestCode] = image;
            
            for (int i=0; i<imagesToSave.length; i++) {
                if (imagesToSave[i] != null) {
                    ivPhoto.setImageBitmap(imagesToSave[i]);
                    break;
                }
            }

            bitmapsDirty = true;

            saveContent();
        }
    }
}
