package androidx.viewbinding;

import android.view.View;

/**
 * Stand-in for androidx.databinding:viewbinding, which no registry here serves: the type the image
 * cropper's generated bindings implement.
 */
public interface ViewBinding {
    View getRoot();
}
