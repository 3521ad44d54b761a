/*
 * Edits one car listing: it loads the car from the server, shows its model, kilometres, price,
 * description and a row of numbered photo slots sized by the plan, then sends the changes back as
 * one multipart update. Server images are tracked by gallery id and 1-based slot in two parallel
 * lists, local images by slot number plus a file path in mediaPath, and removed server items by id
 * in idseliminar. Picking, capturing, dragging and deleting photos all edit these lists and the
 * slot views together. count marks the single empty slot that can be filled next. onCreateView
 * must set slotCount before init builds the slot arrays, and saveCar reads the lists only when the
 * save button is pressed.
 */
package cl.melnevex.acelera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cl.melnevex.acelera.helpers.APIService;
import cl.melnevex.acelera.helpers.ApiUtils;
import cl.melnevex.acelera.helpers.Utils;
import cl.melnevex.acelera.models.CarInfo;
import cl.melnevex.acelera.models.UserInfo;
import cl.melnevex.acelera.models.feedBack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CarEditFragment extends Fragment{
    private static final String TAG = "CarEditFragment";

    View view;
    ScrollView scrollView;
    CarInfo carInfo;
    /**
     * One ImageView and one numbered label per slot, index i showing slot number i+1; both arrays
     * get slotCount entries in init.
     */
    ImageView[] imageView;
    TextView[] textView;
    ImageView videoItem;
    TextView textViewModel;
    EditText editTextKms, editTextPrice, editTextDescription;
    ProgressBar progressBar;
    ViewGroup container;
    /**
     * count is the number of filled slots and also the index of the one empty slot the user may
     * fill next. Slots below count hold images and slots above it are disabled. current is the
     * slot the open dialog acts on; slotCount is the number of slots in the plan.
     */
    int CarId, CarPlan, count =0, current, slotCount;
    /**
     * Label backgrounds: bg_normal marks the empty slot at count, bg_disabled the slots after it.
     */
    private Drawable bg_normal, bg_disabled;
    Button buttonSave;

    // Capturar imagenes
    private static final String IMAGE_DIRECTORY = "/cl.melnevex.acelera";
    /**
     * Request codes that onActivityResult uses to tell a camera result from a gallery pick.
     */
    private static final int CAMERA_REQUEST = 1000;
    private static final int PICK_IMAGE = 2000;
    /**
     * Per-slot paths indexed by 0-based slot: mediaPath holds the file path of a locally added
     * image and is what saveCar uploads, imagePath the picked URI path. Both are shifted and
     * swapped with the slot images so they stay aligned with them.
     */
    String[] mediaPath, imagePath;
    /**
     * MediaStore row created by abrirCamara for the camera to write into; onActivityResult reads
     * its file path back when CAMERA_REQUEST returns.
     */
    Uri imageUri;

    float oldX, oldY, newX, newY;
    /**
     * Slot index where the current drag began, set by the touch listener and read by the drop
     * listener of the target slot.
     */
    int dragItem;
    String videoPath;
    /**
     * Gallery id of the video loaded from the server, null when there is none or after it was
     * deleted here.
     */
    Integer videoId;

    // Listas para guardar los cambios al guardar el auto
    List<Integer> idseliminar = new ArrayList<>();

    /**
     * 1-based slot numbers of images added on this screen; the position in this list is also the
     * index of the matching imagenN file part in saveCar.
     */
    List<Integer> ordennuevas = new ArrayList<>();

    /**
     * Parallel lists for images that came from the server: entry i pairs gallery id
     * ordenIndices[i] with its current 1-based slot ordenOrden[i], so every add, remove or swap
     * must touch both at the same index.
     */
    List<Integer> ordenIndices = new ArrayList<>();
    List<Integer> ordenOrden = new ArrayList<>();


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        int id = R.layout.fragment_car_edit6;
        // Without arguments CarId and CarPlan stay 0. A plan outside 1 to 4 keeps the 6-slot
        // layout but leaves slotCount at 0, so init wires no slot and fillData places no image.
        Bundle bundle = getArguments();
        if(bundle != null) {
            CarId = bundle.getInt("CAR_ID");
            CarPlan = bundle.getInt("CAR_PLAN");
        }

        // Plans 1 to 4 choose a layout with 6, 12, 18 or 24 slots. slotCount must match the pic
        // and textViewID views that the layout defines.
        switch (CarPlan){
            case 1:
                id = R.layout.fragment_car_edit6; // Plan de 6 imagenes
                slotCount = 6;
                break;
            case 2:
                id = R.layout.fragment_car_edit12; // Plan de 12 imagenes
                slotCount = 12;
                break;
            case 3:
                id = R.layout.fragment_car_edit18;
                slotCount = 18;
                break;
            case 4:
                id = R.layout.fragment_car_edit24;
                slotCount = 24;
                break;
        }
        view = inflater.inflate(id, container, false);
        // init runs before getCarInfo because the asynchronous reply fills views that init looks
        // up; the view is returned before that reply arrives.
        init(view);
        getCarInfo(CarId);
        return view;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void init(View view) {
        int id;
        scrollView = view.findViewById(R.id.scrollView);
        OverScrollDecoratorHelper.setUpOverScroll(scrollView);

        progressBar = view.findViewById(R.id.progressBar);
        textViewModel = view.findViewById(R.id.textViewDescription);
        editTextKms = view.findViewById(R.id.editTextKms);
        editTextPrice = view.findViewById(R.id.editTextPrice);
        editTextDescription = view.findViewById(R.id.editTextDesc);

        bg_normal = getResources().getDrawable(R.drawable.circle2);
        bg_disabled = getResources().getDrawable(R.drawable.circle_disabled);

        buttonSave = view.findViewById(R.id.button_upload);
        // The save handler hides the keyboard, shows the progress bar and hands everything to
        // saveCar; the request callbacks hide the bar on a successful save or on a failed request.
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    Utils.hideKeyboard(getActivity());
                }
                progressBar.setVisibility(View.VISIBLE);
                saveCar();
            }
        });
        // These arrays are sized from slotCount, so the plan switch in onCreateView has to run
        // before init.
        mediaPath = new String[slotCount];
        imagePath = new String[slotCount];
        imageView = new ImageView[slotCount];
        textView = new TextView[slotCount];


        // Video
        videoItem = view.findViewById(R.id.video);

        // Layouts without a view with id video get no video handlers.
        if(videoItem != null)
        {
            // A short tap only shows a toast; deleting the video needs a long press.
            videoItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(getActivity(), "video", Toast.LENGTH_SHORT).show();
                }
            });


            videoItem.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Borrar");
                    builder.setMessage("¿Seguro que desea eliminar el video?");
                    builder.setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // Confirming queues the server video's gallery id in idseliminar so
                            // saveCar asks the server to delete it; clearing videoId afterwards
                            // keeps a second deletion from queuing the same id again.
                            GlideApp.with(getActivity()).load("").circleCrop().placeholder(R.drawable.placeholder2).into(videoItem);
                            videoPath=null;
                            if (videoId != null) idseliminar.add(videoId);
                            videoId = null;
                            Toast.makeText(getActivity(), "borrar video", Toast.LENGTH_SHORT).show();
                        }

                    });

                    builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                    // Returning true consumes the long press, so the short-tap handler does not
                    // also run.
                    return true;
                }
            });
        }


        // Por cada imagen
        for( int i = 0; i < slotCount; i++)
        {
            // Obtener el ID con getResources y con el setter asignar a un ImageView por posicion
            id = getResources().getIdentifier("pic"+(i+1), "id", getActivity().getPackageName());
            // Each layout has to provide ids pic1..picN and textViewID1..textViewIDN for
            // N = slotCount, or findViewById returns null here.
            int id2 = getResources().getIdentifier("textViewID" + (i+1), "id", getActivity().getPackageName());
            imageView[i] = view.findViewById(id);
            textView[i] = view.findViewById(id2);
            // Copied to a final local so each listener keeps its own slot index.
            final int position = i;
            // Tapping a slot records it in current so the dialog and onActivityResult act on that
            // slot; slots after count are disabled by updateStatus and so do not deliver taps.
            imageView[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    current = position;
                    showPictureDialog();
                }
            });

            // Each slot accepts every drag event by returning true, so any slot can take the drop.
            // On ACTION_DROP the dragged slot and this one swap, except when dropped on itself or
            // on the empty slot at count; e.g. dragging slot 0 onto slot 2 with count 4 calls
            // exchangePhotos(0, 2).
            imageView[i].setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View v, DragEvent event) {
                    int dragEvent = event.getAction();
                    switch (dragEvent) {
                        case DragEvent.ACTION_DROP:
                            if(dragItem!=position && count!=position)
                            {
                                exchangePhotos(dragItem, position);
                            }
                            break;
                    }

                    return true;
                }});

            // Only a move starts a drag, and never from the empty slot at count; the view itself
            // is the drag's local state and dragItem remembers where it came from. Returning false
            // for other actions leaves plain taps to the click listener.
            imageView[i].setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    int action = event.getAction();
                    if (count!=position) {
                        switch (action) {
                            case MotionEvent.ACTION_MOVE:
                                ClipData data = ClipData.newPlainText("", "");
                                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
                                v.startDrag(data, shadowBuilder, v, 0);
                                dragItem = position;
                                return true;

                        }
                    }
                    return false;
                }
            });
        }
        // With count still 0 this enables slot 0 as the one to fill and disables the rest until
        // fillData adds server images.
        updateStatus();
    }

    private void saveCar() {
        // Obtener el id del usuario
        UserInfo userInfo = UserInfo.getInstance();

        progressBar.setVisibility(View.VISIBLE);
        // Hacer request
        APIService mAPIService = ApiUtils.getAPIService();

        // Every form value goes as a text/plain part; the user id and token come from the UserInfo
        // singleton.
        RequestBody id = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(userInfo.getID()));

        RequestBody kms = RequestBody.create(MediaType.parse("text/plain"),editTextKms.getText().toString()) ;
        RequestBody price = RequestBody.create(MediaType.parse("text/plain"),editTextPrice.getText().toString()) ;
        RequestBody descrip = RequestBody.create(MediaType.parse("text/plain"),editTextDescription.getText().toString()) ;
        RequestBody carID = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(CarId));



        // ORDEN
        Map<String, String> indexes = new HashMap<>();
        // orden maps each kept server image's gallery id to its current slot, both as strings;
        // e.g. ids 57 and 60 in slots 2 and 1 give a JSON object with 57 to 2 and 60 to 1. Ids
        // already moved to idseliminar are no longer in these lists.
        for(int i = 0; i < ordenIndices.size(); i++) {
            indexes.put(String.valueOf(ordenIndices.get(i)) , String.valueOf(ordenOrden.get(i)));
        }

        RequestBody orden = RequestBody.create(
                MediaType.parse("text/plain"),
                String.valueOf( new JSONObject( indexes ) ) );

        // NEW G
        ArrayList<RequestBody> ordennuevas_parts = new ArrayList<>();
        // One text part per new slot number, in the same order as the image parts built below, so
        // text part i pairs with imagen i.
        for(int i = 0; i < ordennuevas.size(); i++) {
            ordennuevas_parts.add( RequestBody.create(MediaType.parse("text/plain"), String.valueOf(ordennuevas.get(i)))  );
        }

        // DELETE G
        ArrayList<RequestBody> idseliminar_parts = new ArrayList<>();
        for(int i = 0; i < idseliminar.size(); i++) {
            idseliminar_parts.add( RequestBody.create(MediaType.parse("text/plain"), String.valueOf(idseliminar.get(i)))  );
        }

        // Imagenes
        List<MultipartBody.Part> images = new ArrayList<>();
        // For slot number n the file is mediaPath[n-1]; e.g. ordennuevas [3, 5] uploads
        // mediaPath[2] as imagen0 and mediaPath[4] as imagen1. The upload file name joins a
        // Utils.generateRandom(16) prefix with the current milliseconds.
        for( int i = 0; i < ordennuevas.size(); i++) {
            File file = new File(mediaPath[ordennuevas.get(i) -1 ]);
            RequestBody imagen = RequestBody.create(MediaType.parse("image/*"), file);
            String filename = Utils.generateRandom(16) + new Timestamp(System.currentTimeMillis()).getTime() + ".jpg";
            images.add( MultipartBody.Part.createFormData("imagen" + i, filename, imagen) );
        }

        // Both callbacks return early once the fragment has no activity, since they touch
        // getActivity and the views.
        mAPIService.updateCar(userInfo.getToken(),id, orden, kms, price, descrip, carID, ordennuevas_parts, idseliminar_parts, images).enqueue(new Callback<feedBack>() {
            @Override
            public void onResponse(Call<feedBack> call, Response<feedBack> response) {
                if (getActivity() == null) return;
                // The server reports the outcome through getExito; only a true value leaves for
                // the sales list.
                if( response.isSuccessful()) {
                    if (response.body().getExito() ) {
                        Toast.makeText(getActivity(), "Guardado", Toast.LENGTH_SHORT).show();
                        // Volver al frame anterior
                        progressBar.setVisibility(View.INVISIBLE);
                        salir();

                    }else{
                        Toast.makeText(getActivity(), "No se guardó", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<feedBack> call, Throwable t) {
                if (getActivity() == null) return;
                progressBar.setVisibility(View.INVISIBLE);
                Toast.makeText(getActivity(), "Se produjo un error en el servidor: "+ t.getMessage()+"\n Vuelva a intentarlo", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void salir() {
        // Ir a otro frame
        MySalesFragment fr = new MySalesFragment();
        // Replaces the content of container_main with a new MySalesFragment; the transaction is
        // not added to the back stack.
        FragmentTransaction fm = getFragmentManager().beginTransaction();
        fm.replace(R.id.container_main, fr);

        fm.commit();
    }

    private void showPictureDialog() {
        AlertDialog.Builder pictureDialog = new AlertDialog.Builder(getActivity());
        pictureDialog.setTitle("Opciones");

        String[] pictureDialogItems2 = {
                "Elegir foto en la galería",
                "Capturar con la cámara",
                "Eliminar"};

        String[] pictureDialogItems = {
                "Elegir foto en la galería",
                "Capturar con la cámara"};
        // A slot that already holds an image (current != count) gets a third item, Eliminar; the
        // empty slot only offers gallery and camera. Items 0 and 1 mean the same in both lists, so
        // one switch serves both.
        pictureDialog.setItems((count != current)? pictureDialogItems2:pictureDialogItems,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case 0:
                                choosePhotoFromGallery();
                                break;
                            case 1:
                                takePhotoFromCamera();
                                break;
                            case 2:
                                // Deleting asks for confirmation before removePhoto shifts the
                                // later images left.
                                if(count != current){
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle("Borrar");
                                    builder.setMessage("¿Seguro que desea eliminar esta foto?");
                                    builder.setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            removePhoto(current);
                                        }

                                    });

                                    builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.show();
                                }
                                break;
                        }
                    }
                });
        pictureDialog.show();
    }

    // Imagen original
    private boolean isInOriginal(int pos)
    {
        // Slots are 0-based here but stored 1-based, hence pos+1; the Integer on the left is
        // unboxed, so this compares values, as in the three lookups below.
        for( int i = 0; i < ordenOrden.size(); i++)
            if(ordenOrden.get(i) == pos+1) return true;

        return false;
    }

    // Retornar posicion en nuestro arreglo
    private int posInOriginal(int pos)
    {
        // Returns the index shared by ordenIndices and ordenOrden, or -1 when the slot holds no
        // server image.
        for( int i = 0; i < ordenOrden.size(); i++)
            if(ordenOrden.get(i) == pos+1) return i;

        return -1;
    }

    // Imagen nueva
    private boolean isInNews(int pos)
    {
        for( int i = 0; i < ordennuevas.size(); i++)
            if(ordennuevas.get(i) == pos+1) return true;

        return false;
    }

    // Retornar posicion en nuestro arreglo
    private int posInNews(int pos)
    {
        // Returns the index in ordennuevas, or -1 when the slot holds no new image.
        for( int i = 0; i < ordennuevas.size(); i++)
            if(ordennuevas.get(i) == pos+1) return i;

        return -1;
    }

    // Si la posicion esta en las imagenes originales
    // y esta eliminando, eliminar
    private void removeFromOriginal(int pos)
    {
        // Buscar la posicion
        int posOriginal = 0;
        // Queues the matching gallery id for deletion and drops the entry from both parallel lists
        // at the same index. posOriginal starts at 0, so callers check isInOriginal first, as
        // removePhoto does.
        for( int i = 0; i < ordenOrden.size(); i++)
            if(ordenOrden.get(i) == pos+1) {
                posOriginal = i;
                idseliminar.add(ordenIndices.get(posOriginal));
                break;
            }

        ordenIndices.remove(posOriginal);
        ordenOrden.remove(posOriginal);

    }

    private void removeFromNews(int pos) {
        for( int i = 0; i < ordennuevas.size(); i++)
            if(ordennuevas.get(i) == pos+1){
                // remove(i) with an int picks the index overload of List.remove, so the entry at i
                // goes, not the value i; only the first match is removed.
                ordennuevas.remove(i) ;
                break;
            }
    }

    private void updateIndexesOver(int pos)
    {
        // Actualizar el indice de todas las fotos que esten despues de la que eliminamos
        for (int i = 0; i < ordenOrden.size(); i++){
            // pos is the removed 0-based slot, so stored numbers above pos move down by one; the
            // entry numbered pos+1 was already removed. Example: removing slot index 1 turns
            // numbers 1, 3, 4 into 1, 2, 3.
            if( ordenOrden.get(i) > pos) ordenOrden.set(i, ordenOrden.get(i) - 1);
        }
        for (int i = 0; i < ordennuevas.size(); i++){
            if( ordennuevas.get(i) > pos) ordennuevas.set(i, ordennuevas.get(i) - 1);
        }
    }

    private void removePhoto(int pos) {
        // The list bookkeeping runs first, then the views and paths shift to match the renumbered
        // slots.
        if(isInOriginal(pos)){
            removeFromOriginal(pos);
        }else{
            removeFromNews(pos);
        }
        updateIndexesOver(pos);

        // si la imagen no es la ultima, entonces realizar un swap con la siguiente
        if(count > 0) {
            if (pos < slotCount-1) {
                // Copies each slot from pos up to count-1 from the next one, which also copies the
                // empty slot at count into count-1; e.g. with count 3 and pos 0, slots 0, 1, 2
                // take 1, 2, 3. The caught exception skips a slot whose next view has no drawable.
                for (int i = pos; i < count; i++) {
                    // When every slot was filled, i+1 reaches slotCount on the last pass and this
                    // guard skips it.
                    if (i + 1 < slotCount) {
                        // Las rutas se desplazan junto con las imagenes
                        mediaPath[i] = mediaPath[i + 1];
                        imagePath[i] = imagePath[i + 1];
                        try {
                            BitmapDrawable bitmapDrawable = ((BitmapDrawable) imageView[i + 1].getDrawable());
                            imageView[i].setImageBitmap(bitmapDrawable.getBitmap());
                        } catch (NullPointerException e) {

                        }
                    }
                }
            }
            // The old last filled slot becomes the new empty slot with placeholder, and the old
            // empty slot after it goes back to disabled; the guard keeps count+1 inside the
            // arrays.
            count--;
            imageView[count].setImageResource(R.drawable.placeholder);
            if (count + 1 < slotCount) {
                imageView[count+1].setImageResource(R.drawable.placeholder2);
                imageView[count+1].setEnabled(false);
                textView[count+1].setBackground(bg_disabled);
            }

        }
    }

    // 1 - Intercambiar fotos (Bitmaps)
    private void exchBitmaps(int fromPos, int toPos)
    {
        // Swaps the shown bitmaps and both path arrays together, so mediaPath[n-1] still holds the
        // file of the new image that ordennuevas places at slot n. Both slots must show a
        // BitmapDrawable for the casts.
        BitmapDrawable im = ((BitmapDrawable)imageView[fromPos].getDrawable());
        BitmapDrawable im2 = ((BitmapDrawable)imageView[toPos].getDrawable()) ;
        imageView[fromPos].setImageBitmap(im2.getBitmap());
        imageView[toPos].setImageBitmap(im.getBitmap());

        String aux = mediaPath[fromPos];
        mediaPath[fromPos] = mediaPath[toPos];
        mediaPath[toPos] = aux;

        String aux2 = imagePath[fromPos];
        imagePath[fromPos] = imagePath[toPos];
        imagePath[toPos] = aux2;
    }


    // 2.1 El Original con una original
    private void exchOriginals(int fromPos, int toPos)
    {
        // Intercambiar valores entre las que esten el sus listas

        int pos1 = posInOriginal(fromPos);
        // Gallery ids stay where they are and only slot numbers swap; e.g. id 57 at slot 1 and id
        // 60 at slot 3, dragging slot 0 onto slot 2, leaves 57 at 3 and 60 at 1.
        int pos2 = posInOriginal(toPos);
        // swap entre dos posiciones
        int aux = ordenOrden.get(pos1);
        ordenOrden.set(pos1, ordenOrden.get(pos2) );
        ordenOrden.set(pos2, aux);
    }
    // 2.2 El Original con una nueva
    private void exchOriginalWithNew(int fromPos, int toPos)
    {
        // Obtener la posicion en ambas listas y hacer intercambio de datos
        // La imagen original tomara el valor de   (toPos+1)  la new (fromPos+1)
        int pos1 = posInOriginal(fromPos);
        // exchangePhotos reaches this only when fromPos is an original and toPos is not, so toPos
        // is looked up among the new images.
        int pos2 = posInNews(toPos);

        ordennuevas.set(pos2 , fromPos + 1);
        ordenOrden.set(pos1 , toPos+1);
    }

    // 2.3 La nueva con una original
    private void exchNewWithOriginal(int fromPos, int toPos)
    {
        // Obtener la posicion en ambas listas y hacer intercambio de datos
        // La imagen original tomara el valor de   (fromPos+1)  la new (toPos+1)
        int pos1 = posInOriginal(toPos);
        // exchangePhotos reaches this only when toPos is an original and fromPos is not, so
        // fromPos is looked up among the new images.
        int pos2 = posInNews(fromPos);

        ordennuevas.set(pos2 , toPos+1);
        ordenOrden.set(pos1 , fromPos + 1);
    }

    // 2.4 La nueva con una nueva
    private void exchNews(int fromPos, int toPos)
    {
        // Intercambiar valores entre las que esten el sus listas

        int pos1 = posInNews(fromPos);
        // Swaps the slot numbers of two new images; their files already moved with exchBitmaps.
        int pos2 = posInNews(toPos);
        // swap entre dos posiciones
        int aux = ordennuevas.get(pos1);
        ordennuevas.set(pos1, ordennuevas.get(pos2) );
        ordennuevas.set(pos2, aux);
        System.out.print("holi");
    }



    /**
     * Swaps what two slots show, then fixes the slot numbers in whichever lists hold the two
     * images; the four branches cover original with original, original with new, new with
     * original, and new with new.
     */
    private void exchangePhotos(int fromPos, int toPos)
    {
        // Hacer el intercambio
        exchBitmaps(fromPos, toPos);
        // Actualizar los valores de las imagenes que hubo cambio
        // 1. Buscar los indices de ambas imagenes
        if(isInOriginal(fromPos) && isInOriginal(toPos)){
            // Ambas estan en el original
            exchOriginals(fromPos, toPos);
        }else if(isInOriginal(fromPos)) {
            // Original con nueva
            exchOriginalWithNew(fromPos, toPos);
        }else if(isInOriginal(toPos)) {
            exchNewWithOriginal(fromPos, toPos);
        }else{
            exchNews(fromPos, toPos);
        }
    }

    private void updateStatus() {
        // When all slotCount slots are filled there is no empty slot, so no slot is changed.
        if( count < slotCount ) {
            // Slot count becomes the enabled empty slot with the normal label; this also resets
            // its image, so callers raise count after loading into the old empty slot.
            imageView[count].setImageResource(R.drawable.placeholder);
            imageView[count].setEnabled(true);
            textView[count].setBackground(bg_normal);

            for (int i = (count+1); i < slotCount; i++) {
                imageView[i].setImageResource(R.drawable.placeholder2);
                imageView[i].setEnabled(false);
                textView[i].setBackground(bg_disabled);
            }
        }
    }

    public void choosePhotoFromGallery() {
        // The result comes back to onActivityResult with PICK_IMAGE and is applied to the slot in
        // current.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(Intent.createChooser(intent, "Seleccionar imagen: "), PICK_IMAGE);

    }

    private void takePhotoFromCamera() {
        abrirCamara();
    }


    private void abrirCamara() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "New Picture");
        values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
        // The camera writes the full picture into a new, empty MediaStore row; imageUri keeps that
        // row for onActivityResult, which reads its file path.
        imageUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(cameraIntent, CAMERA_REQUEST);
    }


    public Bitmap decodeBitmap(Uri selectedImage) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds the first decode only fills outWidth and outHeight.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(selectedImage), null, options);

        // The new size we want to scale to
        final int REQUIRED_SIZE = 100;

        // Find the correct scale value. It should be the power of 2.
        int width_tmp = options.outWidth, height_tmp = options.outHeight;
        int scale = 1;
        // Halves until either half would drop under 100; e.g. 1600x1200 goes 800x600, 400x300,
        // 200x150 and stops because 75 < 100, giving inSampleSize 8.
        while (true) {
            if (width_tmp / 2 < REQUIRED_SIZE
                    || height_tmp / 2 < REQUIRED_SIZE) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        // Decode with inSampleSize
        BitmapFactory.Options options2 = new BitmapFactory.Options();
        options2.inSampleSize = scale;
        // A fresh stream is opened because the first one was read for the bounds.
        return BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(selectedImage), null, options2);

    }

    public String saveImage(Bitmap image) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The JPEG at quality 90 is built in memory before any file is created.
        image.compress(Bitmap.CompressFormat.JPEG, 90, bytes);

        File wallpaperDirectory = new File(
                Environment.getExternalStorageDirectory() + IMAGE_DIRECTORY);
        // have the object build the directory structure, if needed.
        if (!wallpaperDirectory.exists()) {
            wallpaperDirectory.mkdirs();
        }

        try {

            // The file is named by the current milliseconds inside IMAGE_DIRECTORY on external
            // storage.
            File f = new File(wallpaperDirectory, Calendar.getInstance()
                    .getTimeInMillis() + ".jpg");
            f.createNewFile();
            FileOutputStream fo = new FileOutputStream(f);
            fo.write(bytes.toByteArray());
            // The media scanner registers the file so gallery apps can list it.
            MediaScannerConnection.scanFile(getActivity(),
                    new String[]{f.getPath()},
                    new String[]{"image/jpeg"}, null);
            fo.close();

            return f.getAbsolutePath();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        // An empty string comes back when creating or writing the file throws IOException.
        return "";
    }

    private void getCarInfo(int CarId) {
        APIService mAPIService = ApiUtils.getAPIService();
        mAPIService.getCarInfo(CarId).enqueue(new Callback<CarInfo>() {
            @Override
            public void onResponse(Call<CarInfo> call, Response<CarInfo> response) {
                // The user may have left this screen before the answer arrived.
                if (getActivity() == null) return;
                if(response.isSuccessful()) {
                    carInfo = response.body();
                    // Rellenar los campos
                    fillData();
                }
            }

            @Override
            public void onFailure(Call<CarInfo> call, Throwable t) {
                // A failed request is only logged; the form stays empty and the progress bar
                // unchanged.
                Log.w(TAG, "onFailure");
            }
        });
    }

    private void fillData() {
        textViewModel.setText(carInfo.getModelo());
        // intValue drops any fraction of the kilometres and the price.
        editTextKms.setText(String.valueOf(carInfo.getKilometraje().intValue()) );
        editTextPrice.setText(String.valueOf(carInfo.getPrecio().intValue()) );
        editTextDescription.setText(carInfo.getDescripcion());

        // Every gallery entry is read, but at most slotCount images fill the slots, even when the
        // server returns more.
        int m = carInfo.getGaleria().size();

        for( int i = 0; i < m; i++ ) {
            String tipo = carInfo.getGaleria().get(i).getTipo();
            if (tipo.equals("imagen") && count < slotCount){
                // Images fill the slots in order, whatever entries (such as the video) come
                // before them, so each one goes to the empty slot at count.
                GlideApp.with(getActivity()).load( carInfo.getGaleria().get(i).getUrl() ).circleCrop().into(imageView[count]);
                count ++;
                updateStatus();

                // Each server image starts at its 1-based slot, now count, and is later matched by
                // this gallery id.
                ordenIndices.add(carInfo.getGaleria().get(i).getIdgaleria());
                ordenOrden.add(count);
            }else if (tipo.equals("video")){
                // The video thumbnail and id are kept for the long-press delete; a later video
                // entry would overwrite an earlier one.
                GlideApp.with(getActivity()).load( carInfo.getGaleria().get(i).getUrl() ).circleCrop().into(videoItem);
                videoPath = carInfo.getGaleria().get(i).getUrl();
                videoId = carInfo.getGaleria().get(i).getIdgaleria();
            }
        }

        // The progress bar is hidden once the form is filled.
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled results change nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == PICK_IMAGE) {
                if (data != null) {
                    Uri contentURI = data.getData();
                    String[] projection = {MediaStore.Images.Media.DATA};
                    // The file path for upload comes from the DATA column of the picked row, while
                    // the picture shown is the downsampled decode.
                    Cursor cursor = getActivity().getContentResolver().query(contentURI, projection, null, null, null);
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(projection[0]);
                    mediaPath[current] = cursor.getString(columnIndex);
                    cursor.close();

                    try {
                        Bitmap bmp = decodeBitmap(contentURI);
                        GlideApp.with(getActivity()).load( bmp ).circleCrop().into(imageView[current]);
                        imagePath[current] = contentURI.getPath();
                        // insertNew records the slot as a new image, replacing any server or
                        // earlier new image registered there.
                        insertNew(current);

                        // Only filling the empty slot advances count; replacing a filled slot
                        // keeps it.
                        if (current == count && count < slotCount) {
                            count++;
                            updateStatus();
                        }

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (requestCode == CAMERA_REQUEST) {
                // The camera result carries no data, so the path is read from the row saved in
                // imageUri.
                mediaPath[current] = getRealPathFromURI(imageUri);

                GlideApp.with(getActivity()).load( mediaPath[current] ).circleCrop().into(imageView[current]);
                insertNew(current);

                if (current == count && count < slotCount) {
                    count++;
                    updateStatus();
                }
            }
        }
    }


    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        // managedQuery ties the cursor to the activity; the DATA column of the first row is
        // returned.
        Cursor cursor = getActivity().managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    private void insertNew(int current) {

        // Si la imagen estaba en el original
        // Eliminar datos del original y anadir la posicion a new
        if(isInOriginal(current))
        {
            // The replaced server image is queued for deletion; ordenIndices is removed before
            // ordenOrden because posInOriginal searches ordenOrden, and removing ordenOrden first
            // would make the later lookups miss.
            idseliminar.add( ordenIndices.get(posInOriginal(current)) );
            ordenIndices.remove( posInOriginal(current) );
            ordenOrden.remove( posInOriginal(current) );
        }else {
            // Si la imagen estaba en new
            // Eliminar la posicion de new
            removeFromNews(current);
        }
        // e.g. replacing the new image in slot index 2 removes 3 and adds 3 again, so ordennuevas
        // never lists one slot twice.
        ordennuevas.add(current + 1);

    }
}
