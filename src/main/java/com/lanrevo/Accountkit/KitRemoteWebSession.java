/*
 * Runs one web page inside a service process and shows it in another process's window through a
 * SurfaceControlViewHost. The constructor reads a profile Bundle, builds a WebView with a
 * JavaScript bridge, attaches it with rehost and only then loads the URL; later profiles either
 * resize the same host or replace it. Everything sent to the parent Messenger is a Bundle stamped
 * with the session id and generation, and its what code marks the kind: 2 surface package, 3 page
 * message or event, 4 error, 5 UI request, 8 closed. Requests the page cannot handle itself, such
 * as SSL prompts and external links, go to the parent as numbered requests, and the answers arrive
 * in onUiResult.
 */
package com.lanrevo.Accountkit;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.Display;
import android.view.SurfaceControlViewHost;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.HashMap;

final class KitRemoteWebSession {
	private final Service service;
	private final Messenger parent;
	/**
	 * Main-thread handler; bridge callbacks that touch the WebView or close the session are posted
	 * here, and close clears its queue.
	 */
	private final Handler ui = new Handler(Looper.getMainLooper());
	private final FrameLayout root;
	private final WebView webView;
	private final KitUnityJavaScriptNative bridge;
	/**
	 * Pending SSL prompts keyed by requestId, resolved in onUiResult or cancelled in close.
	 */
	private final HashMap<Long, SslErrorHandler> sslRequests = new HashMap<>();
	/**
	 * Guards closed together with the close-message flags, so forwardMessage and close cannot both
	 * send OnClose.
	 */
	private final Object callbackLock = new Object();
	/**
	 * Together with sessionId this identifies the session in every envelope, and matches compares
	 * incoming profiles against both.
	 */
	private final long generation;
	private final String sessionId;
	private final String gameObjectName;
	private final String url;
	private final String params;
	private final String language;
	private final String playerId;
	private final String deviceId;
	private SurfaceControlViewHost host;
	private SurfaceControlViewHost.SurfacePackage surfacePackage;
	private IBinder hostToken;
	/**
	 * Volatile because bridge callbacks read it outside the lock; once set to true it is never
	 * reset.
	 */
	private volatile boolean closed;
	/**
	 * Makes onPageFinished inject LoadPage only for the first finished page.
	 */
	private boolean pageLoaded;
	/**
	 * Set once an OnPageResult message has been forwarded; close then sends an OnClose if the page
	 * has not sent one.
	 */
	private boolean pageResultSent;
	private boolean closeMessageSent;
	/**
	 * One counter for SSL and external requests, so every request id in this session is distinct.
	 */
	private long requestId;
	/**
	 * Bumped on every keyboard result and on close; a delayed keyboard-hide task runs only if no
	 * newer bump happened.
	 */
	private int keyboardSequence;

	/**
	 * The profile must carry hostToken and displayId; rehost throws IllegalStateException when
	 * either cannot be resolved, and that propagates out of the constructor to the service.
	 */
	KitRemoteWebSession(Service service, Messenger parent, Bundle profile) {
		this.service = service;
		this.parent = parent;
		sessionId = profile.getString("sessionId");
		generation = profile.getLong("generation");
		gameObjectName = profile.getString("gameObjectName", "");
		url = profile.getString("url", "");
		params = profile.getString("params", "");
		language = profile.getString("lang", "");
		playerId = profile.getString("playerId", "");
		deviceId = profile.getString("deviceId", "");
		root = new FrameLayout(service);
		webView = new WebView(service);
		root.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// openExternal and close are posted to the main thread because they touch the WebView and
		// session state, while sendMessage goes through forwardMessage's lock instead.
		bridge = new KitUnityJavaScriptNative(new KitPageCallbacks() {
			@Override
			public void sendMessage(String message) {
				forwardMessage(message);
			}
			@Override
			public void sendError(String message) {
				send(4, "error", message);
			}
			@Override
			public void openExternal(String value) {
				ui.post(new Runnable() {
					@Override public void run() {
						requestUi("external", value);
					}
				});
			}
			@Override
			public void close() {
				ui.post(new Runnable() {
					@Override public void run() {
						KitRemoteWebSession.this.close();
					}
				});
			}
			@Override
			public String language() {
				return language;
			}
		});
		// The WebView is configured and attached to a host before the load starts, so if rehost
		// throws, no page load is begun.
		configureWebView();
		rehost(profile);
		webView.loadUrl(url);
	}

	boolean matches(Bundle profile) {
		return KitRemoteProtocol.matches(profile, sessionId, generation);
	}

	private void forwardMessage(String message) {
		synchronized (callbackLock) {
			if (closed) {
				return;
			}
			// The close notification is forwarded at most once per session
			if ("UnityNative://OnClose".equals(message)) {
				if (closeMessageSent) {
					return;
				}
				closeMessageSent = true;
			}
			if (message.startsWith("UnityNative://OnPageResult?")) {
				pageResultSent = true;
			}
			send(3, "message", message);
		}
	}

	@SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility", "JavascriptInterface"})
	private void configureWebView() {
		webView.setFocusable(true);
		webView.setFocusableInTouchMode(true);
		CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		// Remote debugging is enabled only when the app is built debuggable.
		WebView.setWebContentsDebuggingEnabled(
				(service.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int code, String description, String failingUrl) {
				if (closed) {
					return;
				}
				// A load error is reported as an error message and then ends the page through the
				// bridge's OnClose.
				bridge.SendErrorMessageToUnity(description);
				bridge.OnClose();
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				if (closed) {
					handler.cancel();
					return;
				}
				// The host process asks the user; the handler is resolved in onUiResult
				long id = ++requestId;
				sslRequests.put(id, handler);
				Bundle request = KitRemoteProtocol.envelope(sessionId, generation);
				request.putLong("requestId", id);
				request.putString("type", "ssl");
				request.putString("message", "do u want to view the web?");
				request.putString("url", error.getUrl());
				send(5, request);
			}

			@Override
			public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {}

			@Override
			public void onPageFinished(WebView view, String pageUrl) {
				// Later onPageFinished calls, after the first one, do not repeat the injection.
				if (closed || pageLoaded) {
					return;
				}
				// Example: params a, language en, player p1, device d1 gives
				// javascript:LoadPage("a","en","p1","d1"); with ,true appended before the
				// parenthesis when KitWebDialog.CheckQEmuDriverFile returns true.
				String load = "javascript:LoadPage(\"" + params + "\",\"" + language + "\",\""
						+ playerId + "\",\"" + deviceId + "\""
						+ (KitWebDialog.CheckQEmuDriverFile() ? ",true" : "") + ");";
				view.loadUrl(load);
				pageLoaded = true;
				// The callback fires once the content present after LoadPage is ready to be drawn,
				// and reports firstScreenReady with what 3.
				view.postVisualStateCallback(0, new WebView.VisualStateCallback() {
					@Override
					public void onComplete(long requestId) {
						if (closed) {
							return;
						}
						Bundle visual = KitRemoteProtocol.envelope(sessionId, generation);
						visual.putString("eventType", "firstScreenReady");
						send(3, visual);
					}
				});
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String value) {
				// Web, file and javascript URLs stay in the WebView; any other scheme is handed to
				// the parent as an external request and the load is cancelled by returning true.
				if (value.startsWith("http://") || value.startsWith("https://")
						|| value.startsWith("file://") || value.startsWith("javascript:")) {
					return false;
				}
				requestUi("external", value);
				return true;
			}
		});
		WebSettings settings = webView.getSettings();
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		settings.setJavaScriptEnabled(true);
		settings.setAllowUniversalAccessFromFileURLs(true);
		settings.setDatabaseEnabled(true);
		settings.setDomStorageEnabled(true);
		// Requests carry the default agent plus the suffix ;UniWebView;mtakit.
		settings.setUserAgentString(WebSettings.getDefaultUserAgent(service) + ";UniWebView;mtakit");
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		webView.setClickable(true);
		webView.clearCache(true);
		// The bridge is visible to page scripts as the global UnityNative.
		webView.addJavascriptInterface(bridge, "UnityNative");
	}

	/**
	 * The parent receives the surface package with what 2 both on a resize and on a new host. If
	 * setView fails, host and hostToken are cleared before rethrowing, so a later call builds a
	 * fresh host.
	 */
	void rehost(Bundle profile) {
		if (closed) {
			return;
		}
		IBinder token = profile.getBinder("hostToken");
		Display display = ((DisplayManager) service.getSystemService(Context.DISPLAY_SERVICE))
				.getDisplay(profile.getInt("displayId"));
		if (token == null || display == null) {
			throw new IllegalStateException("AccountKit host unavailable");
		}
		// Same host surface: only resize and resend the existing package
		if (host != null && token == hostToken) {
			// Width and height are clamped to at least 1, so a missing or zero size still yields a
			// 1x1 layout.
			host.relayout(Math.max(1, profile.getInt("width")),
					Math.max(1, profile.getInt("height")));
			Bundle packageBundle = KitRemoteProtocol.envelope(sessionId, generation);
			packageBundle.putParcelable("surfacePackage", surfacePackage);
			send(2, packageBundle);
			return;
		}
		// A different token means a new host window, so the old package and host are released
		// before the next host is created.
		if (host != null) {
			surfacePackage.release();
			host.release();
		}
		SurfaceControlViewHost nextHost = new SurfaceControlViewHost(service.createDisplayContext(display), display, token);
		host = nextHost;
		hostToken = token;
		try {
			nextHost.setView(root, Math.max(1, profile.getInt("width")),
					Math.max(1, profile.getInt("height")));
			surfacePackage = host.getSurfacePackage();
			Bundle packageBundle = KitRemoteProtocol.envelope(sessionId, generation);
			packageBundle.putParcelable("surfacePackage", surfacePackage);
			send(2, packageBundle);
		} catch (RuntimeException e) {
			host.release();
			host = null;
			hostToken = null;
			throw e;
		}
	}

	/**
	 * Only SSL requests are remembered in sslRequests, so onUiResult recognises the answer to an
	 * external request by its type instead.
	 */
	private void requestUi(String type, String value) {
		if (closed) {
			return;
		}
		Bundle request = KitRemoteProtocol.envelope(sessionId, generation);
		request.putLong("requestId", ++requestId);
		request.putString("type", type);
		request.putString("url", value);
		send(5, request);
	}

	void onUiResult(Bundle result) {
		if (!matches(result) || closed) {
			return;
		}
		if ("keyboard".equals(result.getString("type"))) {
			// A hide is passed to the page 200 ms later unless another keyboard result or close
			// bumps the sequence first; for example, hide then show within 200 ms turns the queued
			// hide into a no-op. A shown keyboard is not forwarded here.
			final int sequence = ++keyboardSequence;
			if (!result.getBoolean("visible") && !KitWebDialog.CheckQEmuDriverFile()) {
				ui.postDelayed(new Runnable() {
					@Override public void run() {
						if (!closed && sequence == keyboardSequence) {
							webView.loadUrl("javascript:KeyboardNotify(false,0)");
						}
					}
				}, 200L);
			}
			return;
		}
		// remove both finds and forgets the handler, so a repeated SSL answer finds nothing and,
		// not being of type external, does nothing.
		SslErrorHandler handler = sslRequests.remove(result.getLong("requestId"));
		if (handler != null) {
			if (result.getBoolean("accepted")) {
				handler.proceed();
			} else {
				handler.cancel();
			}
		} else if (!result.getBoolean("accepted")
				&& "external".equals(result.getString("type"))) {
			bridge.SendErrorMessageToUnity("Unable to open external URL");
			bridge.OnClose();
		}
	}

	void send(int what, String key, String value) {
		Bundle payload = KitRemoteProtocol.envelope(sessionId, generation);
		payload.putString(key, value);
		send(what, payload);
	}

	void send(int what, Bundle payload) {
		// After closing only the final "closed" message (8) may still go out
		if (closed && what != 8) {
			return;
		}
		Message message = Message.obtain(null, what);
		message.setData(payload);
		try {
			parent.send(message);
		} catch (RemoteException e) {
			ui.post(new Runnable() {
				@Override public void run() {
					close();
				}
			});
		}
	}

	/**
	 * Runs its teardown only once. Under the lock it sends a missing OnClose when a page result
	 * was already forwarded, then marks the session closed. The service's shutdown timer is armed
	 * before resources are released.
	 */
	void close() {
		synchronized (callbackLock) {
			if (closed) {
				return;
			}
			if (pageResultSent && !closeMessageSent) {
				closeMessageSent = true;
				send(3, "message", "UnityNative://OnClose");
			}
			closed = true;
		}
		((KitRemoteWebViewService) service).onSessionClosing();
		// Invalidates any queued keyboard-hide task; removeCallbacksAndMessages also drops posted
		// bridge callbacks.
		++keyboardSequence;
		ui.removeCallbacksAndMessages(null);
		// Pending SSL prompts are cancelled so that no handler is left unresolved.
		for (SslErrorHandler handler : sslRequests.values()) {
			handler.cancel();
		}
		sslRequests.clear();
		CookieManager.getInstance().flush();
		webView.stopLoading();
		// The interface is removed and the page is blanked before destroy, so page scripts can no
		// longer call the bridge.
		webView.removeJavascriptInterface("UnityNative");
		webView.loadUrl("about:blank");
		root.removeView(webView);
		webView.destroy();
		if (surfacePackage != null) {
			surfacePackage.release();
			surfacePackage = null;
		}
		if (host != null) {
			host.release();
			host = null;
		}
		hostToken = null;
		// The closed message is the last one this session sends to the parent.
		send(8, KitRemoteProtocol.envelope(sessionId, generation));
	}
}
