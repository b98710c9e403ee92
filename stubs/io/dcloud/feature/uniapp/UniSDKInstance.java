// Stand-in for the uni-app runtime (not served by any registry): only what the components, the example and the tests call.
package io.dcloud.feature.uniapp;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.Map;
import java.util.function.BiConsumer;

/** One page: its Context, its base folder, and the host that receives its components' events. */
public class UniSDKInstance {
    private final Context context;
    private final File baseFolder;
    private final BiConsumer<String, Map<String, Object>> eventHost;

    public UniSDKInstance(Context context, File baseFolder, BiConsumer<String, Map<String, Object>> eventHost) {
        this.context = context;
        this.baseFolder = baseFolder;
        this.eventHost = eventHost;
    }

    public Context getContext() {
        return context;
    }

    /** A URI with a scheme comes back as it is; a path is resolved against the base folder as a file:// URI. */
    public Uri rewriteUri(Uri uri, String type) {
        if (uri.getScheme() != null) {
            return uri;
        }
        return Uri.parse("file://" + baseFolder.toPath().resolve(uri.getPath()).toAbsolutePath());
    }

    public void fireEvent(String type, Map<String, Object> params) {
        eventHost.accept(type, params);
    }
}
