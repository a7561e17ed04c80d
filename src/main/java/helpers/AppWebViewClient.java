package helpers;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralrovio.player.WebActivity;

/**
 * Keeps the app's own pages in the WebView, sends other links to the browser and shows the error
 * page when the main page fails to load.
 */
public class AppWebViewClient extends WebViewClient {

    private final WebActivity activity;

    public AppWebViewClient(WebActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        String host = request.getUrl().getHost();
        if (url.startsWith(activity.assetBaseUrl) || isDomain(host, activity.mainDomain) || isDomain(host, activity.partnerDomain)) {
            return false;
        }
        activity.openUrl(url);
        return true;
    }

    private static boolean isDomain(String host, String domain) {
        return host != null && !domain.isEmpty() && (host.equals(domain) || host.endsWith("." + domain));
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) {
            activity.loadErrorPage(error.getDescription().toString(), request.getUrl().toString());
        }
    }
}
