/*
 * Stand-in for the device's media store (MediaStore.Images), which Robolectric does not have.
 * A test registers it under the "media" authority and hands it image files; the gallery's
 * content URIs then give the image's bytes and its ORIENTATION column, as on a phone. Files
 * that the system scans (the camera intent's file URI, for apps that target SDK 29 or lower)
 * get a content URI too, which the camera writes through. Media.getBitmap is shadowed to read
 * the image for real through the content resolver.
 */
package com.ralvodor.sixpack.stubs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class StubMediaStore extends ContentProvider {

    private final List<File> files = new ArrayList<>();
    private final List<Integer> orientations = new ArrayList<>();

    /** Adds an image with its rotation in degrees and returns its content URI. */
    public Uri addImage(File file, int orientation) {
        files.add(file);
        orientations.add(orientation);
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files.size());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int index = (int) ContentUris.parseId(uri) - 1;
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if (projection[i].equals(MediaStore.Images.ImageColumns.ORIENTATION)) {
                row[i] = orientations.get(index);
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(files.get((int) ContentUris.parseId(uri) - 1), ParcelFileDescriptor.parseMode(mode));
    }

    // MediaStore.scanFile: the content URI of the file at path arg, under EXTRA_STREAM.
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        if (method.equals("scan_file")) {
            out.putParcelable(Intent.EXTRA_STREAM, addImage(new File(arg), 0));
        }
        return out;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /** MediaStore.Images.Media.getBitmap as the device runs it: the image's bytes, decoded. */
    @Implements(MediaStore.Images.Media.class)
    public static class ShadowMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
            InputStream in = cr.openInputStream(url);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        }
    }
}
