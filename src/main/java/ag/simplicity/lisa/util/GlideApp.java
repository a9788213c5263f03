package ag.simplicity.lisa.util;

import android.content.Context;

import com.bumptech.glide.Glide;

/**
 * Entry point to the app's Glide API. Glide hands out GlideRequests because
 * com.bumptech.glide.GeneratedAppGlideModuleImpl registers them as its request managers.
 */
public final class GlideApp {

    private GlideApp() {
    }

    public static GlideRequests with(Context context) {
        return (GlideRequests) Glide.with(context);
    }
}
