/*
 * Lets the user pick an image from the gallery or take one with the camera. showDialog asks which,
 * and starts the matching app; the activity hands its onActivityResult to sendResultToLibrary,
 * which cuts the image to a square if asked, scales it down to the given size, saves it as a JPEG
 * file and passes bitmap and path to SendResultImage. Both are null when nothing was picked.
 */
package com.pelredor.whatson.easymindmap.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.pelredor.whatson.easymindmap.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImagePicker {
    public static final int REQUEST_GALLERY = 0x3101;
    public static final int REQUEST_CAMERA = 0x3102;

    private Activity ac;
    private boolean isCrop;
    private int size;
    private String dir;
    private String fileName;
    private SendResultImage sendResultImage;

    /**
     * @param isCrop whether the image is cut to a centred square
     * @param size   the longest side, in pixels, of the saved image
     * @param dir    folder of the saved image, ending with '/'
     */
    public void showDialog(Activity activity, boolean isCrop, int size, String dir, String fileName,
            SendResultImage sendResultImage) {
        this.ac = activity;
        this.isCrop = isCrop;
        this.size = size;
        this.dir = dir;
        this.fileName = fileName;
        this.sendResultImage = sendResultImage;

        new AlertDialog.Builder(activity)
                .setTitle(R.string.image_picker_title)
                .setItems(R.array.image_picker_sources, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.setType("image/*");
                            ac.startActivityForResult(intent, REQUEST_GALLERY);
                        } else {
                            // Without EXTRA_OUTPUT the camera returns a small bitmap in "data".
                            ac.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
                        }
                    }
                })
                .show();
    }

    /**
     * Takes the result of an activity started by showDialog; other request codes are ignored.
     */
    public void sendResultToLibrary(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_GALLERY && requestCode != REQUEST_CAMERA) return;
        Bitmap bm = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == REQUEST_GALLERY && data.getData() != null) {
                bm = decode(data.getData());
            } else if (requestCode == REQUEST_CAMERA && data.getExtras() != null) {
                bm = (Bitmap) data.getExtras().get("data");
            }
        }
        String path = null;
        if (bm != null) {
            bm = fit(bm);
            path = save(bm);
        }
        sendResultImage.onComplete(bm, path);
    }

    /**
     * Decodes the picked image at the smallest power-of-two reduction that still keeps its
     * longest side at least size pixels, so a large photo does not fill the memory.
     */
    private Bitmap decode(Uri uri) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            InputStream in = ac.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, opts);
            in.close();
            int longest = Math.max(opts.outWidth, opts.outHeight);
            opts.inSampleSize = 1;
            while (longest / (opts.inSampleSize * 2) >= size) {
                opts.inSampleSize *= 2;
            }
            opts.inJustDecodeBounds = false;
            in = ac.getContentResolver().openInputStream(uri);
            Bitmap bm = BitmapFactory.decodeStream(in, null, opts);
            in.close();
            return bm;
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    private Bitmap fit(Bitmap bm) {
        int w = bm.getWidth();
        int h = bm.getHeight();
        if (isCrop && w != h) {
            int side = Math.min(w, h);
            bm = Bitmap.createBitmap(bm, (w - side) / 2, (h - side) / 2, side, side);
            w = h = side;
        }
        int longest = Math.max(w, h);
        if (longest > size) {
            bm = Bitmap.createScaledBitmap(bm, w * size / longest, h * size / longest, true);
        }
        return bm;
    }

    /**
     * The path of the saved JPEG file, or null when it cannot be written.
     */
    private String save(Bitmap bm) {
        File f = new File(dir, fileName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(f);
            bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return f.getAbsolutePath();
        } catch (IOException e) {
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
    }

    public interface SendResultImage {
        void onComplete(Bitmap bm, String path);
    }
}
