// Stand-in for the PhotoView library (not served here): callback for a tap
// outside the displayed photo.
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnOutsidePhotoTapListener {
    void onOutsidePhotoTap(ImageView imageView);
}
