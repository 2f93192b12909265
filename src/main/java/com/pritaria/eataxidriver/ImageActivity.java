/*
 * Displays a driver profile picture and, for a newly picked image, saves a PNG copy under
 * Utils.IMAGE_DIRECTORY. onCreate reads the path, file name and new_image flag from the launching
 * intent and binds the views. init then makes sure the directory exists. A new image is shown from
 * its content URI with Picasso, resolved to a file path through Utils.getImagePath, decoded and
 * written as img_name. Otherwise an existing file at the given path is shown with Picasso's memory
 * cache skipped. The progress bar stays until Picasso reports success or error.
 */
package com.pritaria.eataxidriver;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.pritaria.eataxidriver.utils.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * @ClassName: ImageActivity
 * @Description: Show the selected profile picture
 */
public class ImageActivity extends Activity {

    private static final String TAG = "ImageActivity";
    private String image_path = null;
    private ImageView profileImage;
    private ProgressBar pBar;
    /**
     * getBoolean returns false when the extra is missing, so the existing-file path is the
     * default.
     */
    private boolean new_image = false;
    private String img_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_image);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            image_path = extras.getString("image_path");
            img_name = extras.getString("image_name");
            new_image = extras.getBoolean("new_image");
            Utils.showLog(TAG, image_path);
        }
        bindComponents();
        init();
    }

    /**
     * Initizlie the components and shows the image if there is already selected image.
     */
    private void init() {
        // The spinner shows and the image stays hidden until a Picasso callback swaps them; with
        // no path or no existing file, the spinner remains.
        pBar.setVisibility(View.VISIBLE);
        profileImage.setVisibility(View.GONE);
        File custom_dir = new File(Utils.IMAGE_DIRECTORY);
        if(!custom_dir.exists()){
            // mkdirs also creates missing parent folders so the later save has a target directory.
            custom_dir.mkdirs();
        }else{
            Utils.showLog(TAG,"Directory already exists");
        }
        if (image_path != null) {
            if (new_image) {
                Uri uri = Uri.parse(image_path);
                // image_path now holds a file path, while uri keeps the original content URI for
                // Picasso to load.
                image_path = Utils.getImagePath(ImageActivity.this, uri);
                // Picasso loads asynchronously, so the decode and save below run on the UI thread
                // without waiting for the display.
                Picasso.with(ImageActivity.this).load(uri).into(profileImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        profileImage.setVisibility(View.VISIBLE);
                        pBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                        profileImage.setVisibility(View.VISIBLE);
                        pBar.setVisibility(View.GONE);
                    }
                });
                Bitmap bitmap = BitmapFactory.decodeFile(image_path);
                // decodeFile gives null where the path cannot be read as an image; nothing is saved then.
                if (bitmap != null) {
                    try (FileOutputStream fos = new FileOutputStream(new File(Utils.IMAGE_DIRECTORY, img_name))) {
                        // PNG is lossless, so the quality value of 100 has no effect; an existing
                        // file with the same name is overwritten, so the driver-number button in
                        // HomeActivity finds the new picture.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        fos.flush();
                        Utils.showLog(TAG, "Image Saved");
                    } catch (FileNotFoundException e) {
                        Utils.showLog(TAG, e.getLocalizedMessage());
                    } catch (IOException e) {
                        Utils.showLog(TAG, e.getLocalizedMessage());
                    }
                }
            } else {
                if (new File(image_path).exists()) {
                    // Skipping the memory cache means a file rewritten at the same path is read
                    // again instead of served from a cached bitmap.
                    Picasso.with(ImageActivity.this).load(Uri.fromFile(new File(image_path))).skipMemoryCache().into(profileImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            profileImage.setVisibility(View.VISIBLE);
                            pBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {
                            profileImage.setVisibility(View.VISIBLE);
                            pBar.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }
    }

    /**
     * Bind all the layout components
     */
    private void bindComponents() {
        profileImage = (ImageView) findViewById(R.id.ivProfile);
        pBar = (ProgressBar) findViewById(R.id.pBar);
    }

}
