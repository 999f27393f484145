/*
 * Lets the user create a custom exercise in a superset or edit one, with a name, a description, a
 * time value picked in a dialog, and a row of photos. onCreate reads the superset id and edit flag
 * from the arguments and, in edit mode, loads the exercise; onViewCreated then puts its fields and
 * saved photos on screen. Each accepted photo goes through addPhoto, which keeps its bitmap in
 * photoList and its view in photosRow in the same order. The save handler validates the form,
 * writes the database rows, writes photoList to disk as JPEGs on a background task and then opens
 * the add-exercises screen.
 */
package com.ralvodor.sixpack.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.ralvodor.sixpack.Global.FragmentBackInterface;
import com.ralvodor.sixpack.Global.Vars;
import com.ralvodor.sixpack.R;
import com.ralvodor.sixpack.my_class_advanced.Exercises;
import com.ralvodor.sixpack.my_class_advanced.Supersets;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Add exercise page
 */
public class Fragment3_2_4_Custom_exercise extends Fragment implements FragmentBackInterface {

    RelativeLayout back;
    TextView Title;
    TextView info;
    RelativeLayout camera;
    RelativeLayout gallery;
    TextView text1;
    TextView text2;
    TextView text3;
    private EditText name;
    private EditText description;
    RelativeLayout save;
    private RelativeLayout photosContainer;
    private View photosLine;
    private View nameLine;
    private View timeLine;
    private HorizontalScrollView horizontalScrollView;
    Typeface type_bold, type_regular;

    /**
     * Validation results of the last save click; each is recomputed on every click before the
     * combined check picks between saving and the error dialog.
     */
    private boolean isPhotosError = false;
    private boolean isNameError = false;
    private boolean isTimeError = false;

    /**
     * Request codes told apart in onActivityResult: gallery pick, camera capture, and
     * REQUEST_TIME_CODE for the time dialog's result.
     */
    private static final int SELECT_PHOTO = 100;
    private static final int CREATE_PHOTO = 101;

    /**
     * File URI handed to the camera as its output; onActivityResult reads the captured image back
     * from it.
     */
    private Uri imageToUploadUri;
    private int supersetId;
    private Supersets superset;
    private int repeatCircles;
    private LinearLayout photosRow;
    private Display display;
    private RelativeLayout containerLayout;
    private RelativeLayout waitingLayout;
    /**
     * Bitmaps to be saved, kept in the same order as the views in photosRow; saving walks them by
     * index up to the row's child count, so every add and delete changes both together.
     */
    List<Bitmap> photoList;
    private boolean isEdit = false;
    private int exerciseId;
    private Exercises editableExercise;
    private Exercises exercise;
    private Exercises newExercise;
    private String directoryPath;
    /**
     * Scratch folder for gallery copies; its files are removed after a successful save.
     */
    private String tmpFolder;

    private static final int REQUEST_TIME_CODE = 200;
    private static final String FILE = "file://";
    private RelativeLayout timeLayout;
    private TextView time;
    private String timeText;
    private static final String ANDROID_DATA = "/Android/data/";
    private static final String SIX_PACK_IMAGES_FOLDER = "/SixPack/images/";
    private static final  String TMP_FILES_IMAGE_FOLDER = "/files/Pictures/";
    private static final String JPG = ".jpg";
    private static final String DRAWABLE = "drawable://";
    /**
     * Number of photos the edited exercise had on disk when opened; on save that many old files
     * are deleted before the new set is written.
     */
    private int tmpNumberPhoto;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both folders sit under the app's Android/data folder on external storage, e.g.
        // .../Android/data/<package>/SixPack/images/ for saved photos and
        // .../Android/data/<package>/files/Pictures/ for temp copies.
        directoryPath = Environment.getExternalStorageDirectory().getAbsolutePath()+ANDROID_DATA + getActivity().getPackageName()+ SIX_PACK_IMAGES_FOLDER;
        tmpFolder = Environment.getExternalStorageDirectory().getAbsolutePath()+ANDROID_DATA + getActivity().getPackageName()+ TMP_FILES_IMAGE_FOLDER;
        display = getActivity().getWindowManager().getDefaultDisplay();
        exercise= new Exercises();
        newExercise = new Exercises();
        superset = new Supersets();
        // Arguments must be set by the caller: superset_id always, exercise_id when is_edit is
        // true; a missing key reads as 0 or false.
        supersetId = getArguments().getInt("superset_id");
        repeatCircles = superset.getRepeatCircles(getActivity(), supersetId);
        isEdit = getArguments().getBoolean("is_edit");
        if(isEdit){
            exerciseId = getArguments().getInt("exercise_id");
            // Loads the exercise being edited with the "en" language code; onViewCreated reads its
            // name, description, time and photo fields.
            editableExercise = exercise.getExercisesSuperSetsByID(getActivity(),supersetId,"en",exerciseId);
        }

        animateFirstListener = new AnimateFirstDisplayListener();

        // Options for the image loader: stub, empty and error images, memory and disk caching, and
        // EXIF-aware display of the preview thumbnails.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.ic_stub)
                .showImageForEmptyUri(R.mipmap.ic_empty)
                .showImageOnFail(R.mipmap.ic_error)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
    }

    @Override
    public void onBackPressed() {
        Vars.fragBack = null;
        // The "frag3_2" entry itself is popped too. Clearing Vars.fragBack first stops back
        // presses from being routed here. onCreateView sets it again.
        getFragmentManager().popBackStack("frag3_2", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }


    /**
     * Inflates the form, applies the two fonts and wires the back, time, save, camera and gallery
     * handlers; the views found here are used by all later callbacks.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Registers this fragment as the one that receives back presses; onBackPressed clears it
        // again.
        Vars.fragBack = this;
        // Locks the screen to portrait while this page is shown.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        View v = inflater.inflate(R.layout.fragment3_2_custom_exercises, container, false) ;
        type_bold = Typeface.createFromAsset(getActivity().getAssets(), "font/BebasNeue_Bold.ttf");
        type_regular = Typeface.createFromAsset(getActivity().getAssets(), "font/BebasNeue_Regular.ttf");

        containerLayout = (RelativeLayout)v.findViewById(R.id.container_layout);
        waitingLayout = (RelativeLayout)v.findViewById(R.id.waiting_layout);
        photosLine = v.findViewById(R.id.line_photos);
        nameLine = v.findViewById(R.id.line_name);
        timeLine = v.findViewById(R.id.line_time);
        ProgressBar progBar = (ProgressBar) v.findViewById(R.id.waiting_progress_bar);
        if(progBar!=null) {
            progBar.setIndeterminate(true);
            progBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }
        photoList=new ArrayList<>();
        timeLayout = (RelativeLayout)v.findViewById(R.id.time_layout);
        photosContainer = (RelativeLayout)v.findViewById(R.id.photos_layout);
        horizontalScrollView = (HorizontalScrollView)photosContainer.findViewById(R.id.horizontal_scroll_view);
        photosRow = (LinearLayout)horizontalScrollView.findViewById(R.id.photos_row);

        Title = (TextView) v.findViewById(R.id.title);
        Title.setSelected(true);

        info = (TextView) v.findViewById(R.id.text);
        text1 = (TextView) v.findViewById(R.id.t1);
        text2 = (TextView) v.findViewById(R.id.t2);
        text3 = (TextView) v.findViewById(R.id.t3);
        name = (EditText) v.findViewById(R.id.name);
        description = (EditText) v.findViewById(R.id.description);
       time = (TextView) v.findViewById(R.id.time_text);

        info.setTypeface(type_bold);
        Title.setTypeface(type_bold);
        text1.setTypeface(type_regular);
        text2.setTypeface(type_regular);
        text3.setTypeface(type_regular);
        name.setTypeface(type_regular);
        description.setTypeface(type_regular);
        time.setTypeface(type_regular);

        back = (RelativeLayout) v.findViewById(R.id.back_lay);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            onBackPressed();
            }
        });

        timeLayout = (RelativeLayout)v.findViewById(R.id.time_layout);

        // Opens the time dialog with this fragment as target and REQUEST_TIME_CODE, so its result
        // arrives in onActivityResult. The superset's circle count is always passed; the current
        // text is passed as circles_seconds only when the field is not empty, so the dialog can
        // start from the earlier value.
        time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                TimeDialogFragment dialogFragment = new TimeDialogFragment();
                dialogFragment.setTargetFragment(Fragment3_2_4_Custom_exercise.this, REQUEST_TIME_CODE);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                bundle.putInt("repeat_circles",repeatCircles);
                if(!time.getText().toString().isEmpty()){
                    bundle.putString("circles_seconds", time.getText().toString());
                }
                dialogFragment.setArguments(bundle);
                dialogFragment.show(ft, "TimeDialogFragment");
            }
        });

        save = (RelativeLayout) v.findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Error lines are joined with a newline. For example, with no photo and no name
                // the message reads "-You must add at least one photo;" and then "-You must give
                // exercise name;" on the next line.
                String errorMessage="";

                // The photo check counts views in the row, not entries in photoList; the two stay
                // equal because addPhoto and its delete button update both.
                if(photosRow.getChildCount()==0){
                    photosLine.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.red_list_divider));
                    isPhotosError = true;
                    errorMessage+="-You must add at least one photo;";
                }else {
                    photosLine.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(),android.R.color.transparent));
                    isPhotosError = false;
                }

              if(name.getText().length()==0){
                  nameLine.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.red_list_divider));
                    if(errorMessage.length()>0){
                        errorMessage+="\n";
                    }
                    errorMessage+="-You must give exercise name;";
                  isNameError = true;
              }else {
                  nameLine.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.list_divider));
                  isNameError = false;
              }

                if(time.getText().length()==0){
                    timeLine.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.red_list_divider));
                    if(errorMessage.length()>0){
                        errorMessage+="\n";
                    }
                    errorMessage+="-You must give exercise time;";
                    isTimeError = true;
                }else {
                    timeLine.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.list_divider));
                    isTimeError = false;
                }

                // Nothing is written unless all three checks pass; otherwise the dialog lists
                // every failure at once.
                if(!isNameError && !isTimeError && !isPhotosError){

                    if(isEdit){
                        // Old files are deleted first so that a shrinking set leaves no stale
                        // files. For example, with 3 photos before and 2 after, files 1 to 3 are
                        // deleted and then 1 and 2 are written anew from photoList. Names join the
                        // id and the 1-based index as text, so exercise 12 gets photo_121.jpg and
                        // photo_122.jpg.
                        for (int i = 0;i<tmpNumberPhoto;i++){
                            deletePhoto(directoryPath+"photo_"+exerciseId+(i+1)+JPG);
                        }
                        editableExercise.updateExercise(getActivity(),exerciseId,name.getText().toString(),description.getText().toString());
                        superset.updateSuperSetExercisesCirclesReps(getActivity(),time.getText().toString(),exerciseId,supersetId);

                        // The count is fixed here and stored in the database; the background loop
                        // writes exactly this many files from photoList.
                        final int imageCount= photosRow.getChildCount();
                        editableExercise.updateExercisePhoto(getActivity(),imageCount,exerciseId);

                        // The JPEGs are written off the main thread while the waiting overlay
                        // covers the form; navigation happens only in onPostExecute, after every
                        // file is written.
                        new AsyncTask<Void, Void, Void>(){
                            @Override
                            protected void onPreExecute() {
                                waitingLayout.setVisibility(View.VISIBLE);
                            };
                            @Override
                            protected Void doInBackground(Void... voids) {
                                for (int i = 0;i<imageCount;i++){
                                    saveImageToExternalStorage(photoList.get(i),"photo_"+exerciseId+(i+1)+JPG,directoryPath);
                                }
                                // Temp gallery copies are no longer needed once the final files
                                // exist.
                                File tmpDir = new File(tmpFolder);
                                if (tmpDir.exists()){
                                    deleteDirectory(tmpFolder);
                                }
                                return null;
                            }
                            @Override
                            protected void onPostExecute(Void aVoid) {
                                // Replaces this screen with the add-exercises list for the same
                                // superset, on back stack entry "frag3_1".
                                Bundle bundle = new Bundle();
                                Fragment3_2_Add_exercises addExercisesFragment = new Fragment3_2_Add_exercises();
                                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                bundle.putInt("superset_id",supersetId);
                                addExercisesFragment.setArguments(bundle);
                                transaction.replace(R.id.fragment, addExercisesFragment).addToBackStack("frag3_1").commit();
                            };
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    }else {
                        // Inserts the exercise row with the "en" language code before its id can
                        // be looked up.
                        newExercise.saveExercise(getActivity(),name.getText().toString(),"en",description.getText().toString());
                        // The new exercise's id is taken as the highest exercise id after the
                        // insert, so the row just saved must be the one with the largest id.
                        final int  newExerciseId = newExercise.getMaxExercise(getActivity());
                        final int imageCount= photosRow.getChildCount();
                        newExercise.saveExercisePhoto(getActivity(),imageCount);

                        // Same background save as in edit mode, but file names use the id just
                        // looked up, e.g. photo_41.jpg for exercise 4's first photo.
                        new AsyncTask<Void, Void, Void>(){
                            @Override
                            protected void onPreExecute() {
                                waitingLayout.setVisibility(View.VISIBLE);
                            };
                            @Override
                            protected Void doInBackground(Void... voids) {

                                for (int i = 0;i<imageCount;i++){
                                    saveImageToExternalStorage(photoList.get(i),"photo_"+newExerciseId+(i+1)+JPG,directoryPath);
                                }
                                File tmpDir = new File(tmpFolder);
                                if (tmpDir.exists()){
                                    deleteDirectory(tmpFolder);
                                }
                                return null;
                            }
                            @Override
                            protected void onPostExecute(Void aVoid) {
                                Bundle bundle = new Bundle();
                                Fragment3_2_Add_exercises addExercisesFragment = new Fragment3_2_Add_exercises();
                                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                bundle.putInt("superset_id",supersetId);
                                addExercisesFragment.setArguments(bundle);
                                transaction.replace(R.id.fragment, addExercisesFragment).addToBackStack("frag3_1").commit();
                            };
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        // These calls run on the main thread right after the task is started, so
                        // the superset link may be written while files are still being saved.
                        // timeText is set only by the time dialog's result. In new mode that is
                        // the only way the time field gets filled, so it matches the text that was
                        // checked.
                        int exerciseOrderId = superset.determineExerciseOrder(getActivity(),supersetId);
                        superset.saveSuperSetExercises(getActivity(),supersetId,newExerciseId,repeatCircles,timeText,exerciseOrderId);

                    }

                }else {
                    errorDialog(errorMessage);
                }
            }
        });

        camera = (RelativeLayout) v.findViewById(R.id.camera);
        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // The camera writes to a fresh temp file; if that file cannot be created, the
                // camera is not opened.
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File f = null;
                try {
                    f= createImageFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if(f!=null) {
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(f));
                    imageToUploadUri = Uri.fromFile(f);
                    startActivityForResult(cameraIntent, CREATE_PHOTO);
                }
            }
        });

        gallery = (RelativeLayout) v.findViewById(R.id.gallery);
        gallery.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Any image type may be picked; the result comes back as SELECT_PHOTO.
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent,SELECT_PHOTO);
            }
        });

        return v ;
    }

    /**
     * Fills the form only in edit mode. Saved photos are loaded by directoryPath plus the stored
     * name plus a 1-based index and .jpg. tmpNumberPhoto is set only when a photo name is stored;
     * otherwise it stays 0 and save deletes nothing.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(isEdit){
            name.setText(editableExercise.nameExerciseString);
            description.setText(editableExercise.descriptionExerciseString);
            time.setText(editableExercise.circleRepsString);
            if(editableExercise.photoExerciseString!=null){
                tmpNumberPhoto = editableExercise.numberPhoto;
                for (int i=0;i<editableExercise.numberPhoto;i++){
                    loadPhoto(directoryPath+editableExercise.photoExerciseString+(i+1)+JPG);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // Cancelled or failed results are ignored, leaving the form unchanged.
        if(resultCode == Activity.RESULT_OK) {
            switch (requestCode){
                case SELECT_PHOTO:

                    // Decoding, rotating and copying run on a background task; the photo is added
                    // on the main thread in onPostExecute.
                    final Uri imageUri = imageReturnedIntent.getData();

                    new AsyncTask<Void, Void, Bitmap>(){
                        // Each pick keeps its own temp copy, so picks that overlap do not mix up
                        // their files.
                        Uri imageDownloadedFromGalleryUri;
                        @Override
                        protected Bitmap doInBackground(Void... voids) {
                            Bitmap bitmap = null;
                            try {

                                Bitmap decodedImage = MediaStore.Images.Media.getBitmap(
                                        getActivity().getContentResolver(), imageUri);
                                // A null decode or a failed copy ends the task with null, which
                                // shows the error toast.
                                if (decodedImage == null) return null;
                                // rotateImageIfRequired takes the angle from the media store for a
                                // content URI and from EXIF for any other URI.
                                decodedImage= rotateImageIfRequired(decodedImage, getActivity(), imageUri);
                                // The rotated image is written to tmpFolder under a millisecond
                                // timestamp name, and getBitmap then reads it back downscaled.
                                imageDownloadedFromGalleryUri = saveImageToExternalStorage(decodedImage,"Photo_"+System.currentTimeMillis()+JPG,tmpFolder);
                                if (imageDownloadedFromGalleryUri == null) return null;
                                // The bitmap kept is the downscaled temp copy, not the full
                                // decoded image.
                                bitmap = getBitmap(imageDownloadedFromGalleryUri.getPath());

                            } catch (IOException e) {
                            }

                            return bitmap;
                        }
                        @Override
                        protected void onPostExecute(Bitmap imageBitmap) {
                            // An IOException caught in the background also arrives here as null.
                            if (imageBitmap == null) {
                                Toast.makeText(getActivity(), "Error while loading Image",
                                        Toast.LENGTH_LONG).show();
                                return;
                            }
                            // The preview is shown from the temp copy's file URI, with percent
                            // escapes decoded, while the downscaled bitmap is what gets saved.
                            addPhoto(imageBitmap,Uri.decode(imageDownloadedFromGalleryUri.toString()));
                        };
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    break;
                // The camera writes into the file made by createImageFile, whose URI was kept in
                // imageToUploadUri.
                case CREATE_PHOTO:
                    if (imageToUploadUri != null) {
                        Uri selectedImage = imageToUploadUri;
                        // Tells content observers of the URI that the file has changed.
                        getActivity().getContentResolver().notifyChange(selectedImage, null);
                        // The capture is read downscaled first and rotated afterwards from the
                        // file's EXIF orientation, since this URI has the file scheme.
                        Bitmap reducedSizeBitmap = getBitmap(imageToUploadUri.getPath());
                        if(reducedSizeBitmap != null) {
                            try {
                                reducedSizeBitmap= rotateImageIfRequired(reducedSizeBitmap, getActivity(), selectedImage);
                                addPhoto(reducedSizeBitmap,Uri.decode(selectedImage.toString()));

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Toast.makeText(getActivity(), "Error while capturing Image",
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), "Error while capturing Image",
                                Toast.LENGTH_LONG).show();
                    }
                    break;

                case REQUEST_TIME_CODE:
                    // The dialog sends its chosen time as the TAG_TIME_EXERCISE extra; it is shown
                    // and also kept in timeText for the new-exercise save.
                    timeText = imageReturnedIntent.getStringExtra("TAG_TIME_EXERCISE");
                    time.setText(timeText);
                    break;
            }
        }
    }

    /**
     * Decodes a saved photo at full size on the thread pool and adds it only if the file exists
     * and decodes. Tasks run in parallel, so photos are appended in the order their decodes
     * finish.
     */
    private void loadPhoto(final String fullPath) {

        new AsyncTask<Void, Void, Bitmap>(){
            @Override
            protected Bitmap doInBackground(Void... voids) {
                Bitmap thumbnail = null;
                File imageFile = new File(fullPath);
                if (imageFile.exists()){
                    thumbnail = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                }
                return thumbnail;
            }
            @Override
            protected void onPostExecute(Bitmap thumbnail) {
                if(thumbnail!=null){
                addPhoto(thumbnail,FILE+fullPath);
                }
            };
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Appends one photo. The bitmap goes to photoList for saving, while the preview is loaded by
     * the image loader from fullPath. Each entry is a frame holding the image and a delete button
     * aligned to its right edge; the button removes that frame and that same bitmap object,
     * keeping list and row aligned.
     */
    private void addPhoto(final Bitmap thumbnail,String fullPath) {

            photoList.add(thumbnail);
        final RelativeLayout photoElement =new RelativeLayout(getActivity());

        ImageView imageView = new ImageView(getActivity());
        // A left padding of 4 dp separates neighbours in the row.
        imageView.setPadding(dpToPx(4),0,0,0);
        RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(imageViewParams);
        imageView.setAdjustViewBounds(true);

            ImageLoader.getInstance().displayImage(fullPath,imageView, options, animateFirstListener);

        final ImageButton imageButton = new ImageButton(getActivity());
        imageButton.setBackgroundColor(Color.TRANSPARENT);
        RelativeLayout.LayoutParams imageButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        Drawable deleteImageButtonDrawable = getActivity().getResources().getDrawable( R.drawable.selector_ic_delete_photo );
        // mutate gives this button its own drawable state, so state changes on one delete icon do
        // not show on the others.
        deleteImageButtonDrawable.mutate();
        imageButton.setBackgroundDrawable(deleteImageButtonDrawable);

        imageButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        imageButton.setLayoutParams(imageButtonParams);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photosRow.removeView(photoElement);
                photoList.remove(thumbnail);
            }
        });
        photoElement.addView(imageView);
        photoElement.addView(imageButton);

        photosRow.addView(photoElement);
    }


    /**
     * Writes finalBitmap as JPEG into directoryPath and creates the folder if needed. Returns the
     * file's URI, or null if it could not be written.
     */
    private Uri saveImageToExternalStorage(Bitmap finalBitmap,String photoName,String directoryPath) {

        // mkdirs also creates any missing parent folders.
        File myDir=new File(directoryPath);

        if(!myDir.exists()) {
            myDir.mkdirs();
        }

        File file = new File (myDir, photoName);

        // An existing file of the same name is replaced, which lets edits rewrite
        // photo_<id><n>.jpg in place.
        if(file.exists())
            file.delete();
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(file);
                // Quality 100 is the highest JPEG quality; a false return is turned into an
                // exception so the method returns null.
                if (!finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                    throw new IOException("Could not write " + file);
                }
                out.flush();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        return Uri.fromFile(file);
    }

    /**
     * Deletes one file by path; a missing file is left as it is and no error is reported.
     */
    public void deletePhoto(String fullPath){
        File file = new File(fullPath);
        file.delete();
    }

    /**
     * Deletes only the direct children of the folder and keeps the folder itself; a child folder
     * that is not empty stays.
     */
    public void deleteDirectory(String directoryPath){
        File dir = new File(directoryPath);
        if (dir.isDirectory())
        {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++)
            {
                new File(dir, children[i]).delete();
            }
        }
    }

    private String currentPhotoPath;
    /**
     * createTempFile adds a unique number between prefix and suffix, so two shots in the same
     * second still get separate files in the app's external Pictures folder.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getActivity().getExternalFilesDir(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                JPG,         /* suffix */
                storageDir      /* directory */
        );

        currentPhotoPath = image.getAbsolutePath();
        return image;
    }


    /**
     * Reads an image file and returns it at about 1,200,000 pixels or fewer, keeping its aspect
     * ratio; returns null on an IOException.
     */
    private Bitmap getBitmap(String path) {

        Uri uri = Uri.fromFile(new File(path));
        InputStream in = null;
        try {
            in = getActivity().getContentResolver().openInputStream(uri);

            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the dimensions, so the whole image is not held in memory;
            // the stream is then reopened for the real decode.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, o);
            in.close();

            // Finds the smallest whole scale that brings the pixel count to 1,200,000 or below.
            // For a 4000x3000 photo of 12,000,000 pixels, scale 2 gives 3,000,000 and scale 3
            // about 1,333,333, both above the limit, so the loop stops at 4 with 750,000.
            int scale = 1;
            while ((o.outWidth * o.outHeight) * (1 / Math.pow(scale, 2)) >
                    1200000) {
                scale++;
            }

            in = getActivity().getContentResolver().openInputStream(uri);
            Bitmap b = null;
            // Scale 1 means the image already fits and is decoded as it is; otherwise the step
            // back leaves the example at 3.
            if (scale > 1) {
                scale--;
                // scale to max possible inSampleSize that still yields an image
                // larger than target
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inSampleSize = scale;
                b = BitmapFactory.decodeStream(in, null, o2);

                // resize to desired dimensions
                int height = b.getHeight();
                int width = b.getWidth();

                // Solves x*y = 1,200,000 with x/y equal to the decoded aspect ratio. For 4:3, y =
                // sqrt(1,200,000 / 1.333) ≈ 948.7 and x ≈ 1264.9, giving 1264x948 after
                // truncation.
                double y = Math.sqrt(1200000
                        / (((double) width) / height));
                double x = (y / height) * width;

                Bitmap scaledBitmap = Bitmap.createScaledBitmap(b, (int) x,
                        (int) y, true);

                // The sampled bitmap is recycled as soon as its scaled copy exists.
                b.recycle();
                b = scaledBitmap;


                System.gc();
            } else {
                b = BitmapFactory.decodeStream(in);
            }
            in.close();

            return b;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * For a content URI the angle is read from the media store's orientation column and applied as
     * it is. For any other URI it comes from the EXIF orientation tag of the file at the URI's
     * path; only 90, 180 and 270 are rotated, and any other value returns the input unchanged.
     */
    public Bitmap rotateImageIfRequired(Bitmap img, Context context, Uri selectedImage) throws IOException {

        if (selectedImage.getScheme().equals("content")) {
            String[] projection = { MediaStore.Images.ImageColumns.ORIENTATION };
            Cursor c = context.getContentResolver().query(selectedImage, projection, null, null, null);
            if (c.moveToFirst()) {
                final int rotation = c.getInt(0);
                c.close();
                return rotateImage(img, rotation);
            }
            c.close();
            return img;
        } else {
            ExifInterface ei = new ExifInterface(selectedImage.getPath());
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return rotateImage(img, 90);
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return rotateImage(img, 180);
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return rotateImage(img, 270);
                default:
                    return img;
            }
        }
    }

    /**
     * Returns a new filtered bitmap rotated by degree around the origin; createBitmap sizes the
     * result to the rotated bounds.
     */
    private Bitmap rotateImage(Bitmap img, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
    }

    /**
     * Rounds to the nearest pixel, e.g. 4 dp at density 2.625 gives 4*2.625+0.5 = 11.0, so 11.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int)(dp * density + 0.5f);
    }

    /**
     * Shows the validation message in a modal dialog that only the OK button closes, since back
     * and outside touches are turned off.
     */
    private void errorDialog(String errorMessage){

        final Dialog d = new Dialog(getContext(),R.style.ActivityDialog);
        d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        d.setContentView(R.layout.error_dialog);
        d.setCanceledOnTouchOutside(false);
        d.setCancelable(false);
        TextView error =  (TextView) d.findViewById(R.id.error_message);
        error.setText(errorMessage);
        Button btn_ok = (Button) d.findViewById(R.id.ok_exit);
        btn_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                d.dismiss();
            }
        });
        d.show();
    }



    /**
     * Both are created in onCreate and passed to every displayImage call in addPhoto.
     */
    private AnimateFirstDisplayListener animateFirstListener ;
    private DisplayImageOptions options;


    /**
     * Fades an image in only the first time its URI finishes loading. The list is static and
     * synchronized, so it is shared by every instance of this screen in the process and can be
     * reached from loader callbacks; a URI shown once appears without animation afterwards.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

}
