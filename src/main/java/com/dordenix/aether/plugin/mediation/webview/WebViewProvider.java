/*
 * Shows web pages as full-screen popups, one per placement, kept in mWebViews. initWithData stores
 * the activity; preload then uses it on the UI thread to build a WebViewData (WebView, inflated
 * frame, popup), attach a client and a JavaScript bridge, and load the configured url. The client
 * reports didPreload when a page finishes and didFailToPreload on a load error. start shows a
 * preloaded popup and reports didStart; stop, the close button or the page's closePopup hide and
 * destroy it, drop the entry and report didStop. Links to other hosts open in an outside app, with
 * Facebook links rewritten.
 */
package com.dordenix.aether.plugin.mediation.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.PopupWindow;

import com.dordenix.aether.R;
import com.dordenix.aether.core.AetherPlugin;
import com.dordenix.aether.core.AetherPluginType;
import com.dordenix.aether.plugin.mediation.AetherBannerAd;
import com.dordenix.aether.plugin.mediation.MediationError;
import com.dordenix.aether.plugin.mediation.MediationProviderBase;
import com.dordenix.aether.plugin.mediation.MediationService;
import com.dordenix.aether.plugin.mediation.ProviderSchema;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@AetherPlugin(id = "webview", svc = "mediation", type = AetherPluginType.ServicePlugin)
public class WebViewProvider extends MediationProviderBase {

	private final static String LOG_TAG = "AetherSDK#Webview";

	/**
	 * Held weakly and set by initWithData, which must run before preload or any link handling,
	 * since both dereference it.
	 */
	private WeakReference<Activity> mActivity = null;

	MediationService.Listener mListener = null;
	Map<String, WebViewData> mWebViews = new HashMap<>();

	@Override
	public void setMediationListener(MediationService.Listener listener) {
		mListener = listener;
	}

	@Override
	public boolean initWithData(Context activityContext, JSONObject data) {

		Log.e(LOG_TAG, "webview initWithData");

		// The context must be an Activity, or this cast throws ClassCastException.
		mActivity = new WeakReference<Activity>((Activity) activityContext);

		return true;
	}

	@Override
	public boolean isReady() {
		return mActivity != null;
	}

	@Override
	public void preload(final String placementID, final JSONObject data) {

		// A repeat preload destroys the old popup and drops its entry. Either way, the new entry
		// overwrites the old one at the put below.
		if (mWebViews.containsKey(placementID)) {
			final WebViewData webviewData = mWebViews.get(placementID);
			if (webviewData.mPopupWindow != null) {
				webviewData.mPopupWindow.destroy();
				mWebViews.remove(placementID);
			}
		}

		// Views are built and loaded on the UI thread, so preload returns before the entry exists.
		mActivity.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final WebViewData webviewData = new WebViewData(placementID, data);

				// callbacks
				webviewData.mWebView.setWebViewClient(new WebViewClient() {

					// Reports didPreload with the original preload data each time a page finishes
					// loading here.
					@Override
					public void onPageFinished(WebView view, String url) {

						if (mListener != null)
							mListener.didPreload(WebViewProvider.this, placementID, data);
					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {

						// This overload handles links only before Android N. From N on, the
						// WebResourceRequest overload below handles them, and this one returns
						// false to let the WebView load.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {

							Uri uri = Uri.parse(url);
							Uri uriBase = Uri.parse(webviewData.getUrl());
							if (TextUtils.equals(uri.getHost(), uriBase.getHost())) {
								// This is my web site, so do not override; let my WebView load the page

								return false;
							}

							// Otherwise, the link is not for a page on my site, so launch another Activity that handles URLs
							Intent intent = new Intent(Intent.ACTION_VIEW);
							// Facebook page links may be turned into app links before the intent
							// is sent.
							intent.setData(Uri.parse(FBWebUtil.transformFacebookURL(mActivity.get(), url)));
							mActivity.get().startActivity(intent);
							return true;
						}

						return false;
					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

							Uri uri = Uri.parse(webviewData.getUrl());
							if (TextUtils.equals(uri.getHost(), request.getUrl().getHost())) {
								// This is my web site, so do not override; let my WebView load the page
								return false;
							}

							// Otherwise, the link is not for a page on my site, so launch another Activity that handles URLs
							Intent intent = new Intent(Intent.ACTION_VIEW);

							intent.setData(Uri.parse(FBWebUtil.transformFacebookURL(mActivity.get(), request.getUrl().toString())));
							mActivity.get().startActivity(intent);
							return true;

						} else {
							return false;
						}
					}

					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						// Handle the error

						if (mListener != null)
							mListener.didFailToPreload(WebViewProvider.this, placementID, new MediationError(0, errorCode, null, description + ":" + failingUrl));
					}
				});

				// interface
				Object js = new Object() {

					// Exposed to the page as AndroidNative.closePopup(). The page can only call it
					// when the "js" config enables JavaScript. The page calls it on the WebView's
					// bridge thread, so the popup is closed on the UI thread.
					@SuppressWarnings("unused")
					@JavascriptInterface
					public void closePopup() {
						mActivity.get().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								stop(placementID);
							}
						});
					}
				};

				webviewData.mWebView.addJavascriptInterface(js, "AndroidNative");
				// The bridge is added before the first load because an added interface only shows
				// up in pages loaded afterwards.
				webviewData.mWebView.loadUrl(webviewData.getUrl());

				// Until this runs, start finds no entry and does nothing.
				mWebViews.put(placementID, webviewData);
			}
		});
	}

	/**
	 * Unknown placements still get didStop, with a null config. Known ones get their config after
	 * the popup is hidden and destroyed and the entry is removed.
	 */
	@Override
	public void stop(String placementID) {

		// dismiss pop-up window
		super.stop(placementID);

		WebViewData webviewData = mWebViews.get(placementID);

		if (webviewData != null) {
			if (webviewData.mPopupWindow != null) {
				webviewData.mPopupWindow.hide();
				webviewData.mPopupWindow.destroy();
			}
			mWebViews.remove(placementID);

			if (mListener != null)
				mListener.didStop(WebViewProvider.this, placementID, webviewData.getConfig());
		} else {
			if (mListener != null)
				mListener.didStop(WebViewProvider.this, placementID, null);
		}
	}

	@Override
	public void start(String placementID, JSONObject data) {

		final WebViewData webviewData = mWebViews.get(placementID);

		if (webviewData != null) {
			// The frame is attached at the topLeft anchor each time before showing.
			webviewData.mPopupWindow.setAdView(webviewData.mPopupFrame, "topLeft");
			webviewData.mPopupWindow.show();

			if (mListener != null)
				mListener.didStart(WebViewProvider.this, placementID, webviewData.getConfig());
		}
	}

	/**
	 * Per-placement views built from the config. The constructor creates views, so it runs inside
	 * preload's UI-thread task.
	 */
	private class WebViewData extends ProviderSchema {

		public WebView mWebView = null;
		public View mPopupFrame = null;
		public AetherBannerAd mPopupWindow;

		public String getUrl() {
			return mConfig.optString("url", "about:blank");
		}

		public WebViewData(final String placementID, JSONObject config) {
			super(config);

			mWebView = new WebView(mActivity.get());

			if (mConfig.optBoolean("js", false)) {
				mWebView.getSettings().setJavaScriptEnabled(true);
			}

			// "hidden" and "enabled" (the default) both allow pinch zoom with the on-screen
			// controls hidden. "disabled" or any other value turns zoom off.
			switch (mConfig.optString("zoom", "enabled")) {
				case "hidden":
				case "enabled":
					mWebView.getSettings().setBuiltInZoomControls(true);
					mWebView.getSettings().setDisplayZoomControls(false);
					break;
				case "disabled":
				default:
					mWebView.getSettings().setBuiltInZoomControls(false);
					break;
			}

			mWebView.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT, AbsoluteLayout.LayoutParams.MATCH_PARENT, 0, 0));

			// A missing alpha counts as false, keeping the WebView's own background.
			if (mConfig.optBoolean("alpha")) {
				mWebView.setBackgroundColor(Color.TRANSPARENT);
			}

			// popup layout

			LayoutInflater layoutInflater = (LayoutInflater) mActivity.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			mPopupFrame = layoutInflater.inflate(R.layout.webview_popup, null);

			Button closeBtn = mPopupFrame.findViewById(R.id.webview_closebtn);
			// The close button shows unless closebtn is false, and clicking it calls stop for this
			// placement.
			if (mConfig.optBoolean("closebtn", true)) {
				if (closeBtn != null) {
					closeBtn.setVisibility(View.VISIBLE);
					closeBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							stop(placementID);
						}
					});
				}
			} else {
				closeBtn.setVisibility(View.GONE);
			}

			final ViewGroup content = mPopupFrame.findViewById(R.id.webview_content);

			// The WebView fills the layout's content container inside the frame that start hands
			// to the popup.
			content.addView(mWebView);

			if (mPopupWindow == null) {

				mPopupWindow = new AetherBannerAd(mActivity.get());

				mPopupWindow.setFullScreen(true);
				mPopupWindow.setFocusable(true);
				// Dismissing the popup also reports didStop, with the config passed to this
				// constructor.
				mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {

						if (mListener != null)
							mListener.didStop(WebViewProvider.this, placementID, config);

					}
				});

				// The lightbox look is off unless lightbox is true.
				if (mConfig.optBoolean("lightbox")) {
					mPopupWindow.setLightBox(true);
				}
			}
		}
	}

	private static class FBWebUtil {

		public static String transformFacebookURL(Context context, String url) {

			Uri origUri = Uri.parse(url);
			if (!"www.facebook.com".equals(origUri.getHost())) {
				return url;
			}

			List<String> paths = origUri.getPathSegments();
			// Only a single path segment can be mapped.
			if (paths.size() != 1) {
				return url;
			}
			PackageManager packageManager = context.getPackageManager();
			try {
				// Either lookup throws when the package isn't installed, and the catch below then
				// keeps the original url.
				PackageInfo info = packageManager.getPackageInfo("com.facebook.katana", 0);
				ApplicationInfo appInfo = packageManager.getApplicationInfo("com.facebook.katana", 0);

				if (!appInfo.enabled) {
					return url;
				}

				int versionCode = info.versionCode;
				if (versionCode >= 3002850) {
					return "fb://facewebmodal/f?href=" + url;
				}
			} catch (Exception e) {
				return url;
			}

			return "fb://page/" + paths.get(0);
		}
	}
}
