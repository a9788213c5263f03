package ag.simplicity.lisa.util;

import com.bumptech.glide.module.AppGlideModule;

/**
 * Glide module of the app.
 */
public class OkHttpGlideModule extends AppGlideModule {
}
