// Stand-in for the youth banner 1.4 API (com.youth.banner:banner 1.4.x), which is not served at that
// version (2.x has another API). The app's loader draws each banner image into the view made here.
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

public abstract class ImageLoader {
    public abstract void displayImage(Context context, Object path, ImageView imageView);

    public ImageView createImageView(Context context) {
        return new ImageView(context);
    }
}
