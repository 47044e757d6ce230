/*
 * Glide request listener that ties an image view's visibility to the outcome of its load: a failed
 * load hides the view with GONE, so it takes no layout space, and a ready image makes it visible.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/**
 * Shows the image view when Glide has loaded its image, and hides it when the load fails.
 */
public final class ImageLoadListener implements RequestListener<Drawable> {
    public final ImageView view;

    public ImageLoadListener(ImageView view) {
        this.view = view;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        view.setVisibility(View.GONE);
        // Returning false lets Glide go on with its usual handling of the target after this
        // callback.
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource,
            boolean isFirstResource) {
        view.setVisibility(View.VISIBLE);
        return false;
    }
}
