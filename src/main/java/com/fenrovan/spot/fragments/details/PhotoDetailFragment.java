/*
 * A photo field of the new report form whose value is a File, taken with the camera or picked from
 * the gallery. Both buttons start an activity for result from the host activity, using TAKE_PHOTO
 * or SELECT_PHOTO. The activity then hands the result to photoTaken or photoSelected. Both of
 * these go through setValue, which redraws the thumbnail and tells the listener of the change.
 * photoFile holds the camera's target file between the start and the result. Both paths are
 * written to the saved state and read back by getValueArgs during onCreate.
 */
package com.fenrovan.spot.fragments.details;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.fenrovan.spot.R;
import com.fenrovan.spot.SpotLogger;
import com.fenrovan.spot.models.DetailDefinition;
import com.github.florent37.runtimepermission.RuntimePermission;
import com.github.florent37.runtimepermission.callbacks.PermissionListener;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.util.List;

public class PhotoDetailFragment extends DetailFragment {

    private static final String TAG = "PhotoDetailFragment";

    /**
     * Request codes are passed to the activity's startActivityForResult, so the result reaches the
     * activity's onActivityResult rather than this fragment.
     */
    public static final int TAKE_PHOTO = 2001;
    public static final int SELECT_PHOTO = 2002;

    private static final int THUMBNAIL_SIZE = 80; // in dips

    ImageView thumbnailView;
    /**
     * Null while no photo has been chosen.
     */
    File value;
    File photoFile; // where the camera is asked to save the photo being taken

    public static PhotoDetailFragment newInstance(DetailDefinition definition) {
        PhotoDetailFragment fragment = new PhotoDetailFragment();
        fragment.putDefinitionArgs(definition);
        return fragment;
    }

    @Override
    public File getValue() {
        return value;
    }

    /**
     * Only non-null paths are written; getValueArgs turns a missing key back into null.
     */
    protected void putValueArgs(Bundle args) {
        if (value != null) {
            args.putString("value_path", value.getPath());
        }
        if (photoFile != null) {
            args.putString("photo_path", photoFile.getPath());
        }
    }

    @Override
    protected void getValueArgs(Bundle args) {
        String path = args.getString("value_path");
        value = (path != null) ? new File(path) : null;
        path = args.getString("photo_path");
        photoFile = (path != null) ? new File(path) : null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // photoFile is saved as well, so a fragment recreated while the camera is open still knows
        // where the photo was written.
        putValueArgs(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_detail_photo, container, false);
        initLabel(view);
        thumbnailView = (ImageView) view.findViewById(R.id.photo_thumbnail);
        updateThumbnail();

        view.findViewById(R.id.take_photo_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera starts only once the CAMERA permission is granted; on denial nothing
                // happens beyond the log line.
                RuntimePermission.askPermission(getActivity(), Manifest.permission.CAMERA)
                        .ask(new PermissionListener() {
                            @Override
                            public void onAccepted(RuntimePermission permission, List<String> accepted) {
                                takePhoto();
                            }

                            @Override
                            public void onDenied(RuntimePermission permission, List<String> denied, List<String> foreverDenied) {
                                SpotLogger.w(TAG, "Camera permission denied");
                            }
                        });
            }
        });
        view.findViewById(R.id.choose_photo_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPhoto();
            }
        });
        return view;
    }

    /**
     * Starts the camera, which saves the photo in a new file of the app. The activity
     * receives the result (TAKE_PHOTO) and hands it to photoTaken.
     */
    protected void takePhoto() {
        File directory = new File(getActivity().getFilesDir(), "photos");
        directory.mkdirs();
        // The current milliseconds make each name new, as in photo_<millis>.jpg, so a new photo
        // never overwrites an earlier one.
        photoFile = new File(directory, String.format("photo_%d.jpg", System.currentTimeMillis()));
        // The authority, package name plus ".fileprovider", must match a FileProvider declared for
        // the app, or getUriForFile throws.
        Uri photoUri = FileProvider.getUriForFile(getActivity(),
                getActivity().getPackageName() + ".fileprovider", photoFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // The grants let the camera app write the photo through the content Uri.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getActivity().startActivityForResult(intent, TAKE_PHOTO);
    }

    /**
     * Opens the gallery. The activity receives the result (SELECT_PHOTO) and hands
     * it to photoSelected.
     */
    protected void selectPhoto() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        getActivity().startActivityForResult(intent, SELECT_PHOTO);
    }

    public void photoTaken(Uri uri) {
        // The camera saves the photo in the file it was given; some return its Uri as well.
        File file = photoFile;
        // The returned Uri is used only when photoFile was lost; otherwise the file passed to the
        // camera wins.
        if (file == null && uri != null) {
            String path = FileUtils.getPath(getActivity(), uri);
            file = (path != null) ? new File(path) : null;
        }
        // Cleared so that a later result cannot pick up this file again.
        photoFile = null;
        setValue(file);
    }

    public void photoSelected(Uri uri) {
        String path = FileUtils.getPath(getActivity(), uri);
        SpotLogger.d(TAG, String.format("Photo %s selected from %s", path, uri));
        // A Uri that FileUtils cannot resolve to a path gives a null value, which hides the
        // thumbnail.
        setValue((path != null) ? new File(path) : null);
    }

    protected void setValue(File value) {
        this.value = value;
        updateThumbnail();
        valueChanged(value);
    }

    private void updateThumbnail() {
        Bitmap thumbnail = null;
        if (value != null) {
            // decode a sample of the photo no smaller than the thumbnail
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass fills only outWidth and outHeight, without decoding any pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(value.getPath(), options);
            // For a 3000x4000 photo with 80 dips at density 2 (160 px), the shorter side gives
            // 3000 / 160 = 18, and the decoder may round that to a power of two. A photo smaller
            // than the thumbnail gives 0, which max lifts to 1.
            options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / getDIPs(THUMBNAIL_SIZE));
            options.inJustDecodeBounds = false;
            thumbnail = BitmapFactory.decodeFile(value.getPath(), options);
        }
        thumbnailView.setImageBitmap(thumbnail);
        // Hidden both when there is no value and when decoding fails and returns null.
        thumbnailView.setVisibility(thumbnail != null ? View.VISIBLE : View.GONE);
    }
}
