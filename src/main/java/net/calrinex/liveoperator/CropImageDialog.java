/*
 * Shows an image in a crop view locked to a given width-to-height ratio and hands the cropped
 * bitmap to the host activity. newInstance packs the image uri and target size into the fragment
 * arguments, and onCreate reads them back into fields. onCreateView uses those fields to set up
 * the crop view. The crop button then produces the bitmap, passes it to the activity through
 * OnCropListener and dismisses the dialog.
 */
package net.calrinex.liveoperator;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.canhub.cropper.CropImageView;

public class CropImageDialog extends DialogFragment {
    private Uri imageUri;
    private int imageWidth;
    private int imageHeight;

    // Mendefinisikan interface callback
    public interface OnCropListener {
        /**
         * Receives the bitmap produced when the crop button is pressed; the host activity must
         * implement this interface.
         */
        void onCropped(Bitmap croppedBitmap);
    }

    // Method crop yang menerima CropImageView dan view sebagai parameter
    private void cropAndReturn(final CropImageView cropImageView, final View v) {
        // The output is requested at the size given to newInstance, so its shape matches the
        // aspect ratio set on the crop view. If the host activity does not implement
        // OnCropListener, the cast below throws ClassCastException.
        Bitmap croppedBitmap = cropImageView.getCroppedImage(imageWidth, imageHeight);
        // Memanggil callback dari Activity
        ((OnCropListener) getActivity()).onCropped(croppedBitmap);
        // Menutup dialog setelah crop selesai
        getDialog().dismiss();
    }

    // Method untuk membuat instance baru dari CropImageDialog
    public static CropImageDialog newInstance(Uri imageUri, int widthPixels, int heightPixels) {
        CropImageDialog fragment = new CropImageDialog();
        Bundle args = new Bundle();
        // The uri is stored as a string in the argument bundle and parsed back in onCreate, so it
        // is available again whenever the fragment is recreated from its arguments.
        args.putString("imageUrl", imageUri.toString());
        args.putInt("imageWidth", widthPixels);
        args.putInt("imageHeight", heightPixels);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the uri stays null and both sizes stay 0.
        if (getArguments() != null) {
            imageUri = Uri.parse(getArguments().getString("imageUrl"));
            imageWidth = getArguments().getInt("imageWidth");
            imageHeight = getArguments().getInt("imageHeight");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.crop_avatar_dialog, container, false);
        final CropImageView cropImageView = rootView.findViewById(R.id.cropImageView);
        cropImageView.setGuidelines(CropImageView.Guidelines.ON);
        // For example, a width and height of 512 and 512 give a square crop frame.
        cropImageView.setAspectRatio(imageWidth, imageHeight);
        cropImageView.setImageUriAsync(imageUri);

        rootView.findViewById(R.id.btnCrop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropAndReturn(cropImageView, v);
            }
        });

        return rootView;
    }

    // Override jika perlu kontrol lebih pada tampilan dialog
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            Window window = dialog.getWindow();
            window.setLayout(width, height);
            // The window takes the full width and only the height of its content; the transparent
            // background leaves only the layout's own drawing visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
