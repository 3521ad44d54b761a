/*
 * Collects up to slotCount photos and an optional video for a car listing whose text fields arrive
 * in the fragment arguments, then sends them all as one multipart request. The slot count picks
 * both the layout and the plan id sent to the server. Tapping a slot stores its index in current
 * and opens a chooser. onActivityResult then writes the path and preview into that index, and
 * advances count when the filled slot was the next empty one, after which updateStatus enables the
 * new next slot and greys the rest. A video goes through the gallery or camera, then
 * TrimmerActivity, whose result sets videoPath. After one successful post, uploaded_OK and id_auto
 * make later presses skip the request and go straight to openWebpay.
 */
package cl.melnevex.acelera;

import android.Manifest;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cl.melnevex.acelera.helpers.APIService;
import cl.melnevex.acelera.helpers.ApiUtils;
import cl.melnevex.acelera.helpers.Utils;
import cl.melnevex.acelera.models.ResponseNewCar;
import cl.melnevex.acelera.models.UserInfo;
import cl.melnevex.acelera.videoTrimmer.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Form for publishing a car listing. It has slotCount photo slots and an optional video. Slots
 * fill from index 0 with no gaps, so count is both the number of photos and the index of the one
 * empty slot that can be tapped. Slots after it stay disabled.
 */
public class PublishFragment extends Fragment{
    /**
     * Per-slot bitmaps. Only the camera result stores one here, so a slot filled from the gallery
     * leaves its entry null. Swaps and removals move entries together with the two path arrays.
     */
    Bitmap[] images;
    /**
     * Slot views, looked up by the ids pic1 to picN, so index 0 is pic1.
     */
    ImageView[] items;
    TextView[] labels;
    private static final String TAG = "PublishFragment";
    private static final int PICK_IMAGE = 2000;
    private static final int TRIM_REQUEST = 3000;

    /**
     * File paths read from the MediaStore DATA column. publish uploads entries 0 to count-1 of
     * this array, one file per filled slot.
     */
    String[] mediaPath;
    /**
     * Path part of the gallery content URI for each slot, kept in step with mediaPath by swaps and
     * removals.
     */
    String[] imagePath;
    /**
     * Path returned by the trimmer. While null, publish adds no video part.
     */
    String videoPath;

    Button buttonPublish;

    /**
     * Every slot below count holds a photo, and slot count is the next one to fill. It ranges from
     * 0 to slotCount, and at slotCount every slot is full.
     */
    int  count = 0;
    /**
     * Index of the slot last tapped. onActivityResult writes into this index, so it must be set
     * before any photo picker or camera starts.
     */
    int current;

    /**
     * MediaStore row created before the camera starts. The camera writes the photo into it, and
     * the CAMERA_REQUEST result reads it back.
     */
    Uri imageUri;

    private static final int CAMERA_REQUEST = 1000;
    private static final String IMAGE_DIRECTORY = "/cl.melnevex.acelera";
    private static final int REQUEST_VIDEO_TRIMMER = 1;
    private static final int REQUEST_STORAGE_READ_ACCESS_PERMISSION = 101;
    static final String VIDEO_TOTAL_DURATION = "VIDEO_TOTAL_DURATION";
    static final String EXTRA_VIDEO_PATH = "EXTRA_VIDEO_PATH";

    ScrollView scrollView;

    String CarBrand;
    String CarModel;
    String CarYear ;
    String CarKms;
    String CarPrice;
    String CarDesc;
    String CarType;
    String CarRegion;

    /**
     * 1 to 4 for 6, 12, 18 or 24 slots. It is sent to the server, sets the video length limit in
     * startTrimActivity, and decides in openWebpay whether WebpayActivity starts.
     */
    int planId;
    /**
     * Listing id returned by a successful publish. openWebpay passes it on when the button is
     * pressed again.
     */
    int id_auto;
    int slotCount;
    /**
     * Set only in a successful onResponse. From then on publish sends nothing and only calls
     * openWebpay again.
     */
    boolean uploaded_OK;

    private Drawable bg_disabled;
    private Drawable bg_normal;
    ImageView videoItem;
    ProgressBar progressBar;
    /**
     * Slot index where the last drag started. The drop listener of the target slot reads it.
     */
    int dragItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // A missing SIZE argument gives six slots.
        slotCount = args.getInt("SIZE",6);
        uploaded_OK = false;


        CarType = args.getString("CAR_TYPE");;
        CarBrand = args.getString("CAR_BRAND");
        CarModel = args.getString("CAR_MODEL");
        CarYear = args.getString("CAR_YEAR");
        CarKms = args.getString("CAR_KMS");
        CarPrice = args.getString("CAR_PRICE");
        CarRegion = args.getString("CAR_REGION");
        CarDesc = args.getString("CAR_DESC");

        int layoutResource;
        // Default plan, kept for six slots and for any size the switch does not list.
        planId = 1;
        switch (slotCount){
            case 6:
                layoutResource = R.layout.fragment_publish6;
                break;
            case 12:
                layoutResource = R.layout.fragment_publish12;
                planId = 2;
                break;
            case 18:
                layoutResource = R.layout.fragment_publish18;
                planId = 3;
                break;
            case 24:
                layoutResource = R.layout.fragment_publish24;
                planId = 4;
                break;
            // Any other size uses the six-photo layout and keeps planId 1, but the arrays below
            // are still sized to slotCount.
            default:
                layoutResource = R.layout.fragment_publish6;
                break;
        }
        final View view = inflater.inflate(layoutResource, container, false);

        // Label backgrounds that updateStatus and removePhoto use to show which slots are open
        // (bg_normal) and which are locked (bg_disabled).
        bg_normal = getResources().getDrawable(R.drawable.circle2);
        bg_disabled = getResources().getDrawable(R.drawable.circle_disabled);

        buttonPublish = (Button) view.findViewById(R.id.button_upload);
        buttonPublish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                publish();
            }
        });

        scrollView = (ScrollView) view.findViewById(R.id.scrollViewPublish);
        OverScrollDecoratorHelper.setUpOverScroll(scrollView);


        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        // All per-slot arrays share slotCount as their length, so every valid slot index runs from
        // 0 to slotCount-1.
        items = new ImageView[slotCount];
        labels = new TextView[slotCount];
        images = new Bitmap[slotCount];

        mediaPath = new String[slotCount];
        imagePath = new String[slotCount];

        videoItem = (ImageView) view.findViewById(R.id.video);
        // Some layouts may not contain a video view, and then no video listeners are set up.
        if(videoItem!=null) {
            videoItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showVideoDialog();
                }
            });
            videoItem.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle("Borrar");
                    alert.setMessage("¿Seguro que desea eliminar el video?");
                    alert.setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Clearing the path drops the video from the next publish. The
                            // thumbnail is then reloaded from the null path, with placeholder2 set
                            // as the placeholder.
                            videoPath = null;
                            GlideApp.with(getActivity())
                                    .load(videoPath)
                                    .circleCrop()
                                    .placeholder(R.drawable.placeholder2)
                                    .into(videoItem);
                        }
                    });
                    alert.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    alert.show();
                    return true;
                }
            });
        }
        int counter;
        for(counter = 0; counter < slotCount; counter++){
            // View ids are numbered from 1, so position 0 looks up "pic1" and "textViewID1".
            final int  j = counter + 1;
            final int position = counter;
            int resID = getResources().getIdentifier("pic" + j, "id", getActivity().getPackageName());
            int resID2 = getResources().getIdentifier("textViewID" + j, "id", getActivity().getPackageName());
            items[position] = view.findViewById(resID);
            labels[position] = view.findViewById(resID2);
            items[position].setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Stored before the dialog opens, because the picker results come back later
                    // and use it to know which slot to fill.
                    current = position;
                    showPictureDialog();
                }
            });
            items[position].setOnDragListener(new View.OnDragListener() {

                @Override
                public boolean onDrag(View v, DragEvent event) {
                    final int action = event.getAction();
                    switch (action){
                        case DragEvent.ACTION_DROP:
                            // A drop is ignored on the slot it came from and on the empty next
                            // slot. For example, with count 3, dragging slot 0 onto slot 2 swaps
                            // them, but dropping it on slot 3 does nothing.
                            if(dragItem!=position && count!=position) {
                                exchangePhotos(dragItem, position);
                            }
                            break;
                    }
                    return true;
                }
            });
            items[position].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The empty next slot cannot start a drag. Returning false for it, and for
                    // every event other than a move, lets the click listener still open the
                    // dialog.
                    if (count == position)return false;
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {

                        ClipData data = ClipData.newPlainText("", "");
                        View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
                        // The drag only starts on ACTION_MOVE, so a plain tap stays a click.
                        // dragItem records the source slot for the drop listener.
                        v.startDrag(data, shadowBuilder, v, 0);
                        dragItem = position;
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
        updateStatus();
        return view;
    }

    /**
     * Swaps two filled slots: first the preview bitmaps, then the matching entries of images,
     * mediaPath and imagePath. A null drawable throws at its getBitmap call, and the catch ends
     * the method there, so the arrays change only after both previews were read.
     */
    private void exchangePhotos(int from, int to){
        try {
            BitmapDrawable d1 = (BitmapDrawable)items[from].getDrawable();
            BitmapDrawable d2 = (BitmapDrawable)items[to].getDrawable();
            items[from].setImageBitmap(d2.getBitmap());
            items[to].setImageBitmap(d1.getBitmap());
            Bitmap bm = images[from];
            images[from] = images[to];
            images[to] = bm;
            String m = mediaPath[from];
            mediaPath[from] = mediaPath[to];
            mediaPath[to] = m;
            String i = imagePath[from];
            imagePath[from] = imagePath[to];
            imagePath[to] = i;
        }catch (NullPointerException e){

        }
    }

    /**
     * Item 0 opens the gallery picker and item 1 opens the camera. Both results come back under
     * REQUEST_VIDEO_TRIMMER.
     */
    private void showVideoDialog(){
        final AlertDialog.Builder pictureDialog = new AlertDialog.Builder(getActivity());
        pictureDialog.setTitle("Opciones");
        String[] pictureDialogItems = {
                "Elegir video de la galería",
                "Capturar con la cámara" };
        pictureDialog.setItems(pictureDialogItems,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                pickVideoFromGallery();
                                break;
                            case 1:
                                openVideoCapture();
                                break;
                        }
                    }
                });
        pictureDialog.show();
    }

    private void openVideoCapture(){
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // Uses the same request code as the gallery picker, so a recorded video also goes through
        // startTrimActivity.
        startActivityForResult(intent, REQUEST_VIDEO_TRIMMER);
    }

    private void pickVideoFromGallery() {
        // Without read permission the request is made first. onRequestPermissionsResult calls this
        // method again once it is granted.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
            requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE,
                    "Permiso requerido",
                    REQUEST_STORAGE_READ_ACCESS_PERMISSION);
        } else {
            Intent intent = new Intent();
            intent.setTypeAndNormalize("video/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(intent, getString(R.string.label_select_video)), REQUEST_VIDEO_TRIMMER);
        }
    }

    private void requestPermission(final String permission, String alertMsg, final int requestCode) {
        // When the platform says a rationale should be shown, the system request is made only
        // after the user taps Ok in this dialog. Cancel leaves the permission unrequested.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
            final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
            alertBuilder.setTitle("Permiso requerido");
            alertBuilder.setMessage(alertMsg);
            alertBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{permission}, requestCode);
                }
            });
            alertBuilder.setNegativeButton(getString(R.string.cancel), null);
            alertBuilder.show();
        } else {
            ActivityCompat.requestPermissions(getActivity(), new String[]{permission}, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE_READ_ACCESS_PERMISSION:
                // Only one permission is requested under this code, so index 0 is its result.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickVideoFromGallery();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Converts the content URI to a file path for TrimmerActivity. Plan 3 allows 30000 ms and plan
     * 4 allows 60000 ms. Plans 1 and 2 add no duration extra.
     */
    private void startTrimActivity(@NonNull Uri uri) {
        Intent intent = new Intent(getActivity(), TrimmerActivity.class);
        intent.putExtra(EXTRA_VIDEO_PATH, FileUtils.getPath(getActivity(), uri));
        switch (planId){
            case 3:
                intent.putExtra(VIDEO_TOTAL_DURATION, 30000);
                break;
            case 4:
                intent.putExtra(VIDEO_TOTAL_DURATION, 60000);
                break;
        }
        startActivityForResult(intent, TRIM_REQUEST);
    }

    private int getMediaDuration(Uri uri){
        MediaPlayer mp = MediaPlayer.create(getActivity(), uri);
        return mp.getDuration();
    }

    private void publish(){
        if(!uploaded_OK) {
            buttonPublish.setBackgroundColor(Color.LTGRAY);
            // The button stays disabled while the request is in flight. A failure or a refused
            // answer enables it again.
            buttonPublish.setEnabled(false);

            progressBar.setVisibility(View.VISIBLE);
            APIService mAPIService = ApiUtils.getAPIService();
            UserInfo user = UserInfo.getInstance();
            // Every text field is sent as a text/plain part. The user id and planId are turned
            // into strings first.
            RequestBody id_user_part = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(user.getID()));
            RequestBody year_part = RequestBody.create(MediaType.parse("text/plain"), CarYear);
            RequestBody kms_part = RequestBody.create(MediaType.parse("text/plain"), CarKms);
            RequestBody precio_part = RequestBody.create(MediaType.parse("text/plain"), CarPrice);
            RequestBody desc_part = RequestBody.create(MediaType.parse("text/plain"), CarDesc);
            RequestBody tipo_part = RequestBody.create(MediaType.parse("text/plain"), CarType);
            RequestBody plan_part = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(planId));
            RequestBody modelo_part = RequestBody.create(MediaType.parse("text/plain"), CarModel);
            RequestBody marca_part = RequestBody.create(MediaType.parse("text/plain"), CarBrand);
            RequestBody region_part = RequestBody.create(MediaType.parse("text/plain"), CarRegion);

            List<MultipartBody.Part> fileParts = new ArrayList<>();

            int counter;
            // Only the filled slots 0 to count-1 are sent, as form fields imagen0, imagen1 and so
            // on. With count 3, the fields are imagen0 to imagen2. Each file name is
            // generateRandom(16) followed by the current milliseconds and ".jpg".
            for(counter = 0; counter < count; counter++){
                File file = new File(mediaPath[counter]);
                RequestBody mFile = RequestBody.create(MediaType.parse("image/*"), file);
                String filename = Utils.generateRandom(16) + new Timestamp(System.currentTimeMillis()).getTime() + ".jpg";
                MultipartBody.Part fileToUpload = MultipartBody.Part.createFormData("imagen"+counter, filename, mFile);
                fileParts.add(fileToUpload);
            }
            if(videoPath!=null) {
                File videoFile = new File(videoPath);
                RequestBody mVideoFile = RequestBody.create(MediaType.parse("video/*"), videoFile);
                MultipartBody.Part fileToUpload = MultipartBody.Part.createFormData("video", Utils.generateRandom(16) + new Timestamp(System.currentTimeMillis()).getTime() + ".mp4", mVideoFile);
                fileParts.add(fileToUpload);
            }
            // The token and parts are passed in the parameter order of APIService.newCar. The call
            // runs asynchronously, and the button stays disabled until a callback answers.
            Call<ResponseNewCar> call = mAPIService.newCar(UserInfo.getInstance().getToken(), year_part, kms_part, precio_part, desc_part, tipo_part, plan_part, marca_part, modelo_part, region_part, id_user_part, fileParts);
            call.enqueue(new Callback<ResponseNewCar>() {
                @Override
                public void onResponse(Call<ResponseNewCar> call, Response<ResponseNewCar> response) {
                    // Success needs both a body and getExito(). The returned id is kept for the
                    // second press. Anything else enables the button again, as onFailure does.
                    if (response.body() != null && response.body().getExito()) {
                        progressBar.setVisibility(View.INVISIBLE);
                        uploaded_OK = true;
                        id_auto = response.body().getIdauto();
                        // Hands the new id straight to the payment or confirmation step.
                        openWebpay(id_auto);
                    } else {
                        progressBar.setVisibility(View.INVISIBLE);
                        buttonPublish.setEnabled(true);
                        buttonPublish.setBackgroundColor(getResources().getColor(R.color.blue));
                        Toast.makeText(getActivity(), "Problema conectando con el servidor", Toast.LENGTH_LONG).show();
                    }
                }
                @Override
                public void onFailure(Call<ResponseNewCar> call, Throwable t) {
                    progressBar.setVisibility(View.INVISIBLE);
                    buttonPublish.setEnabled(true);
                    buttonPublish.setBackgroundColor(getResources().getColor(R.color.blue));
                    Toast.makeText(getActivity(), "Problema conectando con el servidor: " + t.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }else{
            // A press after a successful post does not publish again. It reopens the payment step
            // with the id already saved.
            openWebpay(id_auto);
        }
    }

    /**
     * Plan 1 only shows a success toast. Every other plan starts WebpayActivity with ID_AUTO. In
     * both cases MySalesFragment then replaces the contents of container_main, and the transaction
     * goes on the back stack.
     */
    private void openWebpay(int id_auto){

        if(planId!=1) {
            Intent intent = new Intent(getActivity(), WebpayActivity.class);
            intent.putExtra("ID_AUTO", id_auto);
            getActivity().startActivity(intent);
        }else{
            Toast.makeText(getActivity(), "Publicación exitosa", Toast.LENGTH_LONG).show();
        }
        Fragment fragment = new MySalesFragment();
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.addToBackStack(null);
        ft.replace(R.id.container_main, fragment);
        ft.commit();
    }


    /**
     * A slot that holds a photo (current != count) gets a third item, Eliminar. The empty next
     * slot only offers the gallery and the camera.
     */
    private void showPictureDialog(){
        final AlertDialog.Builder pictureDialog = new AlertDialog.Builder(getActivity());
        pictureDialog.setTitle("Opciones");
        String[] pictureDialogItems1 = {
                "Elegir foto en la galería",
                "Capturar con la cámara",
                "Eliminar"};
        String[] pictureDialogItems2 = {
                "Elegir foto en la galería",
                "Capturar con la cámara",
        };
        pictureDialog.setItems(count!=current ? pictureDialogItems1: pictureDialogItems2,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                choosePhotoFromGallery();
                                break;
                            case 1:
                                takePhotoFromCamera();
                                break;
                            case 2:
                                // Checked again because item 2 exists only in the three-item list.
                                if(count!=current) {
                                    final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                                    alert.setTitle("Borrar");
                                    alert.setMessage("¿Seguro que desea eliminar esta foto?");
                                    alert.setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            removePhoto(current);
                                        }
                                    });
                                    alert.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                        }
                                    });
                                    alert.show();
                                }
                                break;
                        }
                    }
                });
        pictureDialog.show();
    }

    /**
     * Removes a photo by shifting every later filled slot down one place, then marking the old
     * last slot as empty. For example, with count 4, removing slot 1 copies 2 into 1, 3 into 2 and
     * 4 into 3. count becomes 3, slot 3 shows the placeholder, and slot 4 is locked.
     */
    private void removePhoto(int photo){
        if(count>0){
            // Removing the final slot needs no shift, only the tail steps below.
            if(photo < slotCount-1) {
                int u;
                for (u = photo; u < count; u++) {
                    // Stops the copy from reading past the array when every slot is full. With 6
                    // slots and count 6, the step at u = 5 is skipped.
                    if((u+1)<slotCount) {
                        mediaPath[u] = mediaPath[u + 1];
                        imagePath[u] = imagePath[u + 1];
                        images[u] = images[u + 1];
                        try {
                            BitmapDrawable d2 = (BitmapDrawable) items[u + 1].getDrawable();
                            items[u].setImageBitmap(d2.getBitmap());
                        } catch (NullPointerException e) {

                        }
                    }
                }
            }
            count--;
            items[count].setImageResource(R.drawable.placeholder);
            images[count] = null;
            // Locks the slot that was the next empty one before removal, so that only slot count
            // stays tappable.
            if(count+1 < slotCount) {
                items[count + 1].setImageResource(R.drawable.placeholder2);
                items[count + 1].setEnabled(false);
                labels[count + 1].setBackground(bg_disabled);
            }
        }
    }

    /**
     * Opens slot count with the normal placeholder and label, and locks every slot after it. When
     * all slots are full (count == slotCount), nothing changes.
     */
    private void updateStatus(){
        if(count<slotCount) {
            items[count].setImageResource(R.drawable.placeholder);
            items[count].setEnabled(true);
            labels[count].setBackground(bg_normal);

            for (int u = count + 1; u < slotCount; u++) {
                items[u].setImageResource(R.drawable.placeholder2);
                items[u].setEnabled(false);
                labels[u].setBackground(bg_disabled);
            }
        }
    }

    public void choosePhotoFromGallery() {
        final Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Start the Intent
        startActivityForResult(Intent.createChooser(galleryIntent, "Seleccionar imagen: "), PICK_IMAGE);
    }

    private void takePhotoFromCamera() {
        abrirCamara();
    }

    /**
     * Creates the MediaStore entry first and passes it as EXTRA_OUTPUT, so the camera writes the
     * full image there instead of returning only a thumbnail.
     */
    private void abrirCamara() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "New Picture");
        values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
        imageUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE
        );
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, CAMERA_REQUEST);
    }

    /**
     * Decodes in two passes. The first pass reads only the size. The scale then doubles while both
     * halved sides stay at least 100, and the second pass decodes with that sample size. For
     * example, 1000x800 halves to 500x400, 250x200 and 125x100, giving scale 8, because 62 is
     * below 100.
     */
    public Bitmap decodeBitmap(Uri u) throws FileNotFoundException {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(u), null, o);

        final int REQUIRED_SIZE = 100;
        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        int scale = 1;
        while (true) {
            if (width_tmp / 2 < REQUIRED_SIZE
                    || height_tmp / 2 < REQUIRED_SIZE) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        return BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(u), null, o2);
    }

     /**
      * Compresses the bitmap to JPEG at quality 90 and writes it into IMAGE_DIRECTORY on external
      * storage, named by the current milliseconds. The file is registered with the media scanner.
      * Returns the absolute path, or an empty string when writing throws IOException.
      */
     public String saveImage(Bitmap myBitmap) {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         myBitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
         File wallpaperDirectory = new File(
                 Environment.getExternalStorageDirectory() + IMAGE_DIRECTORY);

         if (!wallpaperDirectory.exists()) {
             wallpaperDirectory.mkdirs();
         }

         try {
             File f = new File(wallpaperDirectory, Calendar.getInstance().getTimeInMillis() + ".jpg");
             f.createNewFile();
             FileOutputStream fo = new FileOutputStream(f);
             fo.write(bytes.toByteArray());

             MediaScannerConnection.scanFile(getActivity(),
                     new String[]{f.getPath()},
                     new String[]{"image/jpeg"}, null);
             fo.close();

             return f.getAbsolutePath();
         } catch (IOException e1) {
             e1.printStackTrace();
         }
         return "";
     }

    /**
     * Looks up the file path in the MediaStore DATA column of the first row for the URI. The
     * CAMERA_REQUEST result uses it to find the captured photo.
     */
    public String getRealPathFromURI(Uri contentUri) {

        String[] proj = { MediaStore.Images.Media.DATA };

        Cursor cursor = getActivity().managedQuery(contentUri,
                proj, // Which columns to return
                null, // WHERE clause; which rows to return (all rows)
                null, // WHERE clause selection arguments (none)
                null); // Order-by clause (ascending by name)

        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();

        return cursor.getString(column_index);
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every branch runs only on RESULT_OK, so a cancelled picker, camera or trimmer leaves the
        // slots and the video unchanged.
        if (resultCode == getActivity().RESULT_OK) {
            if (requestCode == PICK_IMAGE && data != null) {
                Uri contentURI = data.getData();
                String[] filePath = { MediaStore.Images.Media.DATA };
                Cursor c = getActivity().getContentResolver().query(contentURI, filePath, null, null, null);
                c.moveToFirst();
                int columnIndex = c.getColumnIndex(filePath[0]);
                final String picturePath = c.getString(columnIndex);
                // The path is stored before the bitmap is decoded. If decoding throws
                // FileNotFoundException, mediaPath is already set but count does not advance.
                mediaPath[current] =  picturePath;
                c.close();
                try {
                    Bitmap bitmap = decodeBitmap(contentURI);
                    GlideApp.with(this)
                            .load(bitmap)
                            .circleCrop()
                            .into(items[current]);
                    imagePath[current] = contentURI.getPath();
                    // count advances only when the filled slot was the next empty one. Replacing
                    // an earlier photo keeps count as it is.
                    if(current == count && current < slotCount) {
                        count++;
                        updateStatus();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            if(requestCode == CAMERA_REQUEST) {
                // Reads back the path of the MediaStore row created in abrirCamara, which the
                // camera has written into.
                mediaPath[current] = getRealPathFromURI(this.imageUri);
                try {
                    images[current] = decodeBitmap(imageUri);
                }catch (Exception e){
                    Toast.makeText(getActivity(), "Error", Toast.LENGTH_SHORT).show();
                }
                GlideApp.with(getActivity())
                        .load(mediaPath[current])
                        .circleCrop()
                        .into(items[current]);
                if(current == count && current < slotCount) {
                    count++;
                    updateStatus();
                }
            }
            if(requestCode == REQUEST_VIDEO_TRIMMER){
                // The gallery and camera video results both arrive here and go on to the trimmer.
                Uri selectedVideoUri = data.getData();
                if (selectedVideoUri != null) {
                    startTrimActivity(selectedVideoUri);
                } else {
                    Toast.makeText(getActivity(), "No se reconoce el video", Toast.LENGTH_SHORT).show();
                }
            }
            if(requestCode == TRIM_REQUEST){
                Bundle ex = data.getExtras();
                // The trimmed file path comes back in the "result" extra, and its thumbnail
                // replaces the video preview.
                videoPath = ex.getString("result");
                GlideApp.with(this)
                        .load(videoPath)
                        .circleCrop()
                        .placeholder(R.drawable.placeholder2)
                        .into(videoItem);
            }
        }
    }
}
