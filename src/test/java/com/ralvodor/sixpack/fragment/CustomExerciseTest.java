/*
 * Drives the app from MainActivity through the list page and the custom exercise page with
 * Robolectric. It checks photos from the gallery and camera, the time dialog, the checks made on
 * save, what lands in the database and folders, and back navigation. Media comes from
 * StubMediaStore, registered as the MediaStore provider. Gallery and camera results are fed back
 * through the shadow activity, and idle() drains the main looper after each step so that fragment
 * transactions and image loading finish before the assertions run.
 */
package com.ralvodor.sixpack.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralvodor.sixpack.MainActivity;
import com.ralvodor.sixpack.R;
import com.ralvodor.sixpack.my_class_advanced.DataBaseHelper;
import com.ralvodor.sixpack.stubs.StubMediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of the custom exercise page, from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StubMediaStore.ShadowMedia.class)
public class CustomExerciseTest {

    /**
     * The colors that a line under a field is expected to show, one when it is marked as missing
     * and one when it is not.
     */
    private static final int RED = 0xFFE53935;
    private static final int GRAY = 0xFF9E9E9E;

    private MainActivity activity;
    private StubMediaStore mediaStore;
    /**
     * The app's folder on external storage; tmpFolder and imagesFolder sit below it.
     */
    private File appFolder;

    @Before
    public void start() {
        // AsyncTasks run at once; their onPostExecute still waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Content URIs of the MediaStore authority resolve to the stub, whose addImage returns a
        // URI for a given file.
        mediaStore = Robolectric.setupContentProvider(StubMediaStore.class, MediaStore.AUTHORITY);
        // Robolectric gives each test a fresh app, so the database holds only the seeded superset
        // and the list starts empty.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        appFolder = new File(Environment.getExternalStorageDirectory(), "Android/data/com.ralvodor.sixpack");
    }

    @After
    public void stopImageLoader() {
        // Destroyed so that the next test's MainActivity finds the loader uninitialized and sets
        // it up on its new context.
        ImageLoader.getInstance().destroy();
    }

    @Test
    public void startShowsTheSupersetsListPage() {
        Fragment3_2_Add_exercises list = (Fragment3_2_Add_exercises) page();
        assertEquals(1, list.getArguments().getInt("superset_id"));
        assertEquals(0, listRows().getChildCount());
        assertTrue(activity.findViewById(R.id.add_custom_exercise).isShown());
    }

    @Test
    public void addButtonOpensTheEmptyCustomPage() {
        Fragment3_2_4_Custom_exercise custom = openCustom();
        assertFalse(custom.getArguments().getBoolean("is_edit"));
        assertEquals(1, custom.getArguments().getInt("superset_id"));
        // The custom page sits on the back stack under the name that openCustomExercise gives it.
        assertEquals("frag3_2", activity.getSupportFragmentManager().getBackStackEntryAt(0).getName());
        // type_bold and type_regular are fields of the custom page; comparing them shows that its
        // fonts were applied to the views.
        assertEquals(custom.type_bold, ((TextView) activity.findViewById(R.id.title)).getTypeface());
        assertEquals(custom.type_regular, ((TextView) activity.findViewById(R.id.name)).getTypeface());
        assertTrue(activity.findViewById(R.id.camera).isShown());
        assertTrue(activity.findViewById(R.id.gallery).isShown());
        assertTrue(activity.findViewById(R.id.photos_row).isShown());
    }

    @Test
    public void timeDialogAsksForEachCircleAndShowsTheCurrentValues() {
        openCustom();
        ViewGroup circles = openTimeDialog();
        // There are three fields because the seeded superset has 3 circles.
        assertEquals(3, circles.getChildCount());
        ((EditText) circles.getChildAt(0)).setText("30");
        ((EditText) circles.getChildAt(1)).setText("40");
        circles.getRootView().findViewById(R.id.ok_time).performClick();
        idle();
        // With the third field empty, OK does nothing, so the dialog is still added.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("TimeDialogFragment").isAdded());

        ((EditText) circles.getChildAt(2)).setText("50");
        circles.getRootView().findViewById(R.id.ok_time).performClick();
        idle();
        // Once all three fields are filled, the joined text appears in the custom page's time
        // view.
        assertEquals("30/40/50", text(R.id.time_text));

        circles = openTimeDialog();
        // Reopening the dialog preloads the fields from the current time text.
        assertEquals("40", ((EditText) circles.getChildAt(1)).getText().toString());
    }

    @Test
    public void galleryPhotoIsTurnedByItsOrientationAndCopiedToTheTempFolderAndNoImageIsAnError() throws IOException {
        Fragment3_2_4_Custom_exercise custom = openCustom();
        // A 40x20 image whose store record says 90 degrees must come out as 20x40, with one copy
        // in the temp folder.
        addGalleryPhoto(40, 20, 90);
        assertSize(20, 40, custom.photoList.get(0));
        assertEquals(1, photosRow().getChildCount());
        assertEquals(1, tmpFolder().list().length);

        File text = File.createTempFile("notes", ".txt", activity.getCacheDir());
        Files.write(text.toPath(), "no image".getBytes());
        // A file that is not an image and a record that points to a missing file each show the
        // error toast and add nothing.
        pickFromGallery(mediaStore.addImage(text, 0));
        pickFromGallery(mediaStore.addImage(new File(activity.getCacheDir(), "gone.jpg"), 0));
        assertEquals("Error while loading Image", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(1, custom.photoList.size());
        assertEquals(1, photosRow().getChildCount());
    }

    @Test
    public void cameraPhotoIsTurnedByItsExifTagAndNoImageIsAnError() throws IOException {
        Fragment3_2_4_Custom_exercise custom = openCustom();
        // Here the turn comes from the file's own EXIF tag: 270 degrees turns 40x20 into 20x40.
        addCameraPhoto(40, 20, ExifInterface.ORIENTATION_ROTATE_270);
        assertSize(20, 40, custom.photoList.get(0));
        assertEquals(1, photosRow().getChildCount());

        activity.findViewById(R.id.camera).performClick();
        // A capture result with nothing written to the output URI counts as an error.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        idle();
        assertEquals("Error while capturing Image", ShadowToast.getTextOfLatestToast());
        assertEquals(1, custom.photoList.size());
    }

    @Test
    public void largeCameraPhotoIsDecodedDownToAboutOnePointTwoMegapixels() throws IOException {
        Fragment3_2_4_Custom_exercise custom = openCustom();
        addCameraPhoto(2000, 1500, ExifInterface.ORIENTATION_NORMAL);
        // 2000x1500 is 3,000,000 pixels, while 1264x948 is 1,198,272, about 1.2 megapixels, and
        // keeps the 4:3 shape.
        assertSize(1264, 948, custom.photoList.get(0));
    }

    @Test
    public void deleteButtonRemovesThePhoto() throws IOException {
        Fragment3_2_4_Custom_exercise custom = openCustom();
        addCameraPhoto(40, 20, ExifInterface.ORIENTATION_NORMAL);
        addGalleryPhoto(30, 10, 0);
        ((ViewGroup) photosRow().getChildAt(0)).getChildAt(1).performClick();
        // After the first tile's delete button, its second child, is pressed, only the 30x10
        // gallery photo remains.
        assertEquals(1, photosRow().getChildCount());
        assertEquals(1, custom.photoList.size());
        assertSize(30, 10, custom.photoList.get(0));
    }

    @Test
    public void saveWithGapsListsEachGapAndMarksItsLine() {
        openCustom();
        // Saving an empty page lists the photo, name and time gaps in that order and marks all
        // three lines.
        activity.findViewById(R.id.save).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("-You must add at least one photo;\n-You must give exercise name;\n-You must give exercise time;",
                ((TextView) dialog.findViewById(R.id.error_message)).getText().toString());
        assertEquals(RED, lineColor(R.id.line_photos));
        assertEquals(RED, lineColor(R.id.line_name));
        assertEquals(RED, lineColor(R.id.line_time));
        dialog.findViewById(R.id.ok_exit).performClick();
        assertFalse(dialog.isShowing());

        ((EditText) activity.findViewById(R.id.name)).setText("Plank");
        // Once a name is given, its message disappears and its line turns gray again, while the
        // other gaps stay marked.
        activity.findViewById(R.id.save).performClick();
        assertEquals("-You must add at least one photo;\n-You must give exercise time;",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.error_message)).getText().toString());
        assertEquals(GRAY, lineColor(R.id.line_name));
        assertEquals(RED, lineColor(R.id.line_time));
    }

    @Test
    public void saveStoresTheExerciseAndItsPhotosAndReturnsToTheList() throws IOException {
        // With one photo and three circles, the exercise gets stem photo_1 and count 1, and the
        // link copies the superset's 3 circles and takes order 1.
        saveNew("Plank", "30/40/50", 1);
        assertEquals("Plank|Hold it|en|photo_1|1", row("SELECT name, description, language, photo, number_photo FROM exercises"));
        assertEquals("1|1|3|30/40/50|1", row("SELECT superset_id, exercise_id, repeat_circles, circles_reps, exercise_order FROM superset_exercises"));
        // The saved photo ends up in the images folder and the temp folder is left empty.
        assertArrayEquals(new String[]{"photo_11.jpg"}, imagesFolder().list());
        assertEquals(0, tmpFolder().list().length);
        // After saving, the back stack returns to the list, which reloads and shows the new row.
        assertTrue(page() instanceof Fragment3_2_Add_exercises);
        assertEquals("Plank   30/40/50", ((TextView) listRows().getChildAt(0)).getText().toString());
    }

    @Test
    public void nextExerciseTakesTheNextOrderAndIsListedAfterTheFirst() throws IOException {
        saveNew("Plank", "30/40/50", 1);
        saveNew("Crunch", "10/10/10", 1);
        // The second exercise gets id 2 and order 2 and is listed as the second row.
        assertEquals("2|Crunch", row("SELECT exercise_order, e.name FROM superset_exercises s JOIN exercises e ON e._id = s.exercise_id WHERE exercise_id = 2"));
        assertEquals("Crunch   10/10/10", ((TextView) listRows().getChildAt(1)).getText().toString());
    }

    @Test
    public void editLoadsTheExerciseAndSavesItsChanges() throws IOException {
        saveNew("Plank", "30/40/50", 2);
        // Tapping a row opens the custom page in edit mode, loaded with that exercise and its two
        // photos.
        listRows().getChildAt(0).performClick();
        idle();
        Fragment3_2_4_Custom_exercise custom = (Fragment3_2_4_Custom_exercise) page();
        assertTrue(custom.getArguments().getBoolean("is_edit"));
        assertEquals("Plank", text(R.id.name));
        assertEquals("Hold it", text(R.id.description));
        assertEquals("30/40/50", text(R.id.time_text));
        assertEquals(2, photosRow().getChildCount());

        ((EditText) activity.findViewById(R.id.name)).setText("Side plank");
        setTime("20", "20", "20");
        ((ViewGroup) photosRow().getChildAt(0)).getChildAt(1).performClick();
        activity.findViewById(R.id.save).performClick();
        idle();
        assertEquals("Side plank|photo_1|1", row("SELECT name, photo, number_photo FROM exercises"));
        // A COUNT(*) of 1 shows that the edit updated the link row instead of adding one; the
        // deleted photo leaves one file and a count of 1.
        assertEquals("20/20/20|1", row("SELECT circles_reps, COUNT(*) FROM superset_exercises"));
        assertArrayEquals(new String[]{"photo_11.jpg"}, imagesFolder().list());
        assertEquals("Side plank   20/20/20", ((TextView) listRows().getChildAt(0)).getText().toString());
    }

    @Test
    public void backLeavesTheCustomPageAndTheListPageLeavesTheApp() throws IOException {
        openCustom();
        // The page's own back button and the activity's back key both return to the list without
        // finishing the activity.
        activity.findViewById(R.id.back_lay).performClick();
        idle();
        assertTrue(page() instanceof Fragment3_2_Add_exercises);

        openCustom();
        activity.onBackPressed();
        idle();
        assertTrue(page() instanceof Fragment3_2_Add_exercises);
        assertFalse(activity.isFinishing());

        saveNew("Plank", "30/40/50", 1);
        // On the list page, back reaches Fragment3_2_Add_exercises.onBackPressed, which finishes
        // the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * The page shown in the activity's fragment container.
     */
    private Fragment page() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    private void idle() {
        // Runs everything queued on the main looper: committed transactions, work that follows a
        // click, and the onPostExecute of AsyncTasks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment3_2_4_Custom_exercise openCustom() {
        activity.findViewById(R.id.add_custom_exercise).performClick();
        idle();
        return (Fragment3_2_4_Custom_exercise) page();
    }

    /**
     * Adds the photos, the name, the description "Hold it" and the time per circle, then saves. A
     * time of "30/40/50" fills the three fields.
     */
    private void saveNew(String name, String time, int photos) throws IOException {
        openCustom();
        for (int i = 0; i < photos; i++) {
            addGalleryPhoto(40, 20, 0);
        }
        ((EditText) activity.findViewById(R.id.name)).setText(name);
        ((EditText) activity.findViewById(R.id.description)).setText("Hold it");
        setTime(time.split("/"));
        activity.findViewById(R.id.save).performClick();
        idle();
    }

    private ViewGroup openTimeDialog() {
        activity.findViewById(R.id.time_text).performClick();
        idle();
        // The dialog is found by the tag the custom page shows it with.
        TimeDialogFragment dialog = (TimeDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("TimeDialogFragment");
        return (ViewGroup) dialog.getDialog().findViewById(R.id.circles_layout);
    }

    /**
     * Fills only as many fields as values are given, then presses OK.
     */
    private void setTime(String... seconds) {
        ViewGroup circles = openTimeDialog();
        for (int i = 0; i < seconds.length; i++) {
            ((EditText) circles.getChildAt(i)).setText(seconds[i]);
        }
        circles.getRootView().findViewById(R.id.ok_time).performClick();
        idle();
    }

    private void addGalleryPhoto(int width, int height, int orientation) throws IOException {
        // The file's own EXIF tag stays normal, so any turn can only come from the orientation
        // stored with the media record.
        pickFromGallery(mediaStore.addImage(jpeg(File.createTempFile("gallery", ".jpg", activity.getCacheDir()), width, height, ExifInterface.ORIENTATION_NORMAL), orientation));
    }

    private void pickFromGallery(Uri uri) {
        activity.findViewById(R.id.gallery).performClick();
        // The gallery button must start a pick for a result, which is answered with the image URI
        // as data.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    // The camera app's part: it writes the photo through the URI that the intent names.
    private void addCameraPhoto(int width, int height, int exifOrientation) throws IOException {
        activity.findViewById(R.id.camera).performClick();
        // The page hands the camera an output URI in EXTRA_OUTPUT. The photo is written there, and
        // the result carries no data.
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        OutputStream out = activity.getContentResolver().openOutputStream((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        Files.copy(jpeg(File.createTempFile("camera", ".jpg", activity.getCacheDir()), width, height, exifOrientation).toPath(), out);
        out.close();
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        idle();
    }

    private static File jpeg(File file, int width, int height, int exifOrientation) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A solid color gives a valid JPEG of exactly the requested size.
        bitmap.eraseColor(Color.BLUE);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // EXIF is written after compressing because Bitmap.compress stores no orientation tag.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
        exif.saveAttributes();
        return file;
    }

    private static void assertSize(int width, int height, Bitmap bitmap) {
        // Compared as "WxH" text, so a failure shows both sizes at once.
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int lineColor(int id) {
        Drawable line = activity.findViewById(id).getBackground();
        // The line's background may be a plain color or a bitmap; for a bitmap, its top-left pixel
        // is used.
        return line instanceof ColorDrawable ? ((ColorDrawable) line).getColor() : ((BitmapDrawable) line).getBitmap().getPixel(0, 0);
    }

    private ViewGroup photosRow() {
        return (ViewGroup) activity.findViewById(R.id.photos_row);
    }

    private ViewGroup listRows() {
        return (ViewGroup) activity.findViewById(R.id.exercises_list);
    }

    private File tmpFolder() {
        // Where picked and captured photos are copied before a save.
        return new File(appFolder, "files/Pictures");
    }

    private File imagesFolder() {
        // Where saved exercise photos end up.
        return new File(appFolder, "SixPack/images");
    }

    // The first row of a query, its columns joined by "|".
    private String row(String sql) {
        Cursor c = new DataBaseHelper(activity).getReadableDatabase().rawQuery(sql, null);
        // Fails when the query returns no row. For example, a row Plank, Hold it, en gives
        // "Plank|Hold it|en".
        assertTrue(c.moveToFirst());
        String[] columns = new String[c.getColumnCount()];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = c.getString(i);
        }
        c.close();
        return String.join("|", Arrays.asList(columns));
    }
}
