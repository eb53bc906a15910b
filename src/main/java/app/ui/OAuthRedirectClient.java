/*
 * Watches WebView navigation for the app's authorization redirect. A matching URL has its code
 * query parameter taken and passed to a background task, and the page is not loaded. Every other
 * URL loads normally.
 */
package app.ui;

import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selrovio.chizroid.R;
import com.selrovio.chizroid.TorvetroInitAct2;

public final class OAuthRedirectClient extends WebViewClient {
	public OAuthRedirectClient(TorvetroInitAct2 act) {
		this.activity = act;
	}

	public final TorvetroInitAct2 activity;

	@Override
	public final boolean shouldOverrideUrlLoading(final WebView view,
			final String url) {


		String urlText = "load url:" + url;
		if (TorvetroInitAct2.debug) {
			Log.d("**chiz YrecoIniAct2", urlText);
		}

		// A null URL falls through to the default handling, and only the exact scheme prefix is
		// intercepted.
		if (url != null && url.startsWith(
				"com.selrovio.chizroid://yrauth")) {
			final String code = Uri.parse(url).getQueryParameter("code");

			final TorvetroInitAct2 act = this.activity;

			final DetachSafeProgressDialog prg = BookmarkStorage.createProgressDialog(act,
					act.getString(R.string.yra_prg1));
			new ChizTask(act,code,this,prg,3).start();
			return true;	// URLロード抑止
		}
		return super.shouldOverrideUrlLoading(view, url);
	}
}
