package ag.simplicity.lisa.util;

import com.bumptech.glide.request.RequestOptions;

/**
 * Request options of the app's Glide API; GlideRequests keeps its default options in this type.
 */
public final class GlideOptions extends RequestOptions {
}
