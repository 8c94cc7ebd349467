// Stand-in for the AndroidX library androidx.webkit (WebViewAssetLoader), built on platform APIs.
package androidx.webkit;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Serves local content for https://<domain><path>... URLs through path handlers. */
public final class WebViewAssetLoader {

    /** Answers one path under a registered prefix, or null. */
    public interface PathHandler {
        WebResourceResponse handle(String path);
    }

    /** Serves files from the app's assets. */
    public static final class AssetsPathHandler implements PathHandler {
        private final Context context;

        public AssetsPathHandler(Context context) {
            this.context = context;
        }

        @Override
        public WebResourceResponse handle(String path) {
            String p = path;
            while (p.startsWith("/")) p = p.substring(1);
            if (p.isEmpty() || p.contains("..")) return null;
            InputStream in;
            try {
                in = context.getAssets().open(p);
            } catch (IOException e) {
                // A missing asset gives null in this stub, so a later handler may still answer.
                // AndroidX returns an empty response instead, which ends the search.
                return null;
            }
            return new WebResourceResponse(guessMimeType(p), "UTF-8", in);
        }
    }

    /** Builds a loader from a domain and path handlers. */
    public static final class Builder {
        private String domain = "appassets.androidplatform.net";
        private final List<String> paths = new ArrayList<>();
        private final List<PathHandler> handlers = new ArrayList<>();

        public Builder() {}

        public Builder setDomain(String domain) {
            this.domain = domain;
            return this;
        }

        /** The path must start and end with "/". */
        public Builder addPathHandler(String path, PathHandler handler) {
            if (!path.startsWith("/") || !path.endsWith("/")) {
                throw new IllegalArgumentException("Path must start and end with '/': " + path);
            }
            paths.add(path);
            handlers.add(handler);
            return this;
        }

        public WebViewAssetLoader build() {
            return new WebViewAssetLoader(domain, paths, handlers);
        }
    }

    private final String domain;
    private final List<String> paths;
    private final List<PathHandler> handlers;

    private WebViewAssetLoader(String domain, List<String> paths, List<PathHandler> handlers) {
        this.domain = domain;
        this.paths = new ArrayList<>(paths);
        this.handlers = new ArrayList<>(handlers);
    }

    /** A response for a URL this loader serves, else null. */
    public WebResourceResponse shouldInterceptRequest(Uri url) {
        if (url == null) return null;
        if (!"https".equals(url.getScheme())) return null;
        if (!domain.equalsIgnoreCase(url.getAuthority())) return null;
        String path = url.getPath();
        if (path == null) return null;
        for (int i = 0; i < paths.size(); i++) {
            String prefix = paths.get(i);
            if (path.startsWith(prefix)) {
                WebResourceResponse r = handlers.get(i).handle(path.substring(prefix.length()));
                if (r != null) return r;
            }
        }
        return null;
    }

    static String guessMimeType(String path) {
        int dot = path.lastIndexOf('.');
        String ext = dot < 0 ? "" : path.substring(dot + 1).toLowerCase(Locale.ROOT);
        // Only "html" is recognised here; AndroidX maps many more extensions to MIME types.
        switch (ext) {
            case "html": return "text/html";
            default: return "application/octet-stream";
        }
    }
}
