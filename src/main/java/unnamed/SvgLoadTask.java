package unnamed;

import android.graphics.drawable.PictureDrawable;
import android.widget.ImageView;

import com.caverock.androidsvg.SVG;
import com.zenvavel.app.AddFundActivity;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads an SVG image off the main thread with androidsvg and hands the picture to the view through
 * ActivityUpdateTask (caseIndex 0). An image that fails to load leaves the view hidden.
 */
public final class SvgLoadTask implements Runnable {
    public final AddFundActivity activity;
    public final String url;
    public final ImageView view;
    public final int caseIndex;

    public SvgLoadTask(AddFundActivity activity, String url, ImageView view, int caseIndex) {
        this.activity = activity;
        this.url = url;
        this.view = view;
        this.caseIndex = caseIndex;
    }

    @Override
    public final void run() {
        try (InputStream in = new URL(url).openStream()) {
            PictureDrawable drawable = new PictureDrawable(SVG.getFromInputStream(in).renderToPicture());
            activity.handler.post(new ActivityUpdateTask(view, caseIndex, drawable));
        } catch (Exception e) {
            e.getMessage();
        }
    }
}
