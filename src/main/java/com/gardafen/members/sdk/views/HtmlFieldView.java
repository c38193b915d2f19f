/*
 * Shows a form field as a web page: the view loads the field's text as a URL and, after each page
 * load, injects a script that forwards posted messages to a Java bridge and reports the page
 * height. The bridge parses each message and passes its action name to dispatchAction. That method
 * looks the name up in pendingActions, which the bridge constructor fills from the field's
 * "message_catch" config, and sends each configured action to the handler. Requests to open new
 * windows are checked against the field's "allow_open_external_url" list.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import app.chat.BaseScreen;
import app.layout.FieldLayoutRenderer;
import app.ui.FormField;
import app.db.Dimens;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form field that loads the field's URL in a WebView and turns messages
 * posted by the page into actions.
 */
public final class HtmlFieldView extends WebView implements FormField {

	public static String WEB_FIELD_TYPE = "webViewField";

	private Field2 field;
	BaseScreen handler;
	/**
	 * Starts empty, so receiveMessage ignores every message unless loadMessageActions finds a
	 * configured array; a missing key leaves it empty.
	 */
	private JSONArray pendingActions = new JSONArray();

	public HtmlFieldView(Activity context, BaseScreen handler, Field2 field) {
		super(context);

		setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        this.field = field;
        // The field keeps a reference to this view so that resize can reach it through field.view.
        field.view = this;
		this.handler = handler;
		WebViewClient webClient = new WebViewClient()
				{
				@Override
				public void onPageFinished(WebView view,String url)
					{
					// The injected listener drops events from other origins and passes the
					// stringified data to the bridge registered as "Android".
					String injectJs= "javascript:(function() {window.parent.addEventListener ('message', function(event) { if (event.origin !== window.location.origin) return; Android.receiveMessage(JSON.stringify(event.data));});})()";
					view.loadUrl(injectJs);
					// Reports scrollHeight in CSS pixels; resize converts it to device pixels.
					view.loadUrl("javascript:Android.resize(document.documentElement.scrollHeight)");
					super.onPageFinished(view,url);
					}

				};

		WebChromeClient webChrome = new WebChromeClient() {
			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog,
										  boolean isUserGesture, Message resultMsg) {
				// The first allow-list entry that is a substring of the current page URL raises an
				// "openUrl" action for that page URL and returns false; otherwise, including a
				// missing list or a JSON error, it returns true.
				Object field_data = field.data.get("field_data");
				if (field_data instanceof JSONObject) {
					try {
						JSONArray allowed = ((JSONObject)field_data).getJSONArray("allow_open_external_url");
						if (allowed instanceof JSONArray) {
							for (int i = 0; i < allowed.length(); i++) {
								String url = allowed.getString(i);
								if (view.getUrl().contains(url)) {
									Action action = new Action();
									action.type = "openUrl";
									action.value = view.getUrl();
									handler.onAction(action, field);
									return false;
								}
							}
						}
					} catch (JSONException e) {
					}
				}
				return true;
			}
		};


		WebSettings ws = getSettings();
		ws.setJavaScriptEnabled(true);
		// JavaScript is needed for the injected scripts and the bridge, and multiple-window
		// support is what makes WebView call onCreateWindow.
		ws.setJavaScriptCanOpenWindowsAutomatically(true);
		ws.setSupportMultipleWindows(true);

		setWebViewClient(webClient);
		setWebChromeClient(webChrome);
		// The bridge is built before loadUrl, so pendingActions is loaded before the first page
		// can post a message.
		addJavascriptInterface(new JsBridge(this),"Android");

		loadUrl(this.field.text);
	}

	/**
	 * Creates the view, inserts it at index in parent, applies field padding, and always reports
	 * success.
	 */
	public static boolean render(final Activity context,
								 ViewGroup parent,
								 Field2 field,
								 int index,
								 BaseScreen handler) {
		HtmlFieldView webView = new HtmlFieldView(context, handler, field);
		FieldLayoutRenderer.helper.addViewToGroup(webView, parent, index);
		FieldLayoutRenderer.helper.applyFieldPadding(context,  field);
		return true;
	}


	/**
	 * Bridge between web and Java land
	 * ---------------------------------------------
	 */
	private class JsBridge
	{
		HtmlFieldView owner;

		public JsBridge(HtmlFieldView owner)
		{
			this.owner = owner;
			loadMessageActions();
		}

		/**
		 * Receives a message posted by the web page.
		 *
		 * @param value the message as a JSON string
		 */
		@JavascriptInterface
		public void receiveMessage(String value)
		{
			// Messages are dropped when no actions are configured, the text is empty, or parsing
			// or the "action" lookup fails.
			String messageJson = unescapeJson(value);
			if (pendingActions.length() > 0) {
				if (!messageJson.isEmpty()) {
					try {
						JSONObject obj = new JSONObject(messageJson);
						String action = obj.getString("action");

						dispatchAction(action, obj);
					} catch (JSONException e) {
					}
				}
			}
		}

		@JavascriptInterface
		public void resize(final float height)
			{
			// Bridge methods run off the UI thread, so the layout change is posted to the UI
			// thread.
			MainActivity.instance.runOnUiThread(new Runnable()
				{
				@Override
				public void run()
					{
					// This resizes the WebView every time it finishes loading
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						(int)(height * getResources().getDisplayMetrics().density)
					);
					params.leftMargin = params.rightMargin = getResources().getDimensionPixelSize(Dimens.fieldMargin);
					field.view.setLayoutParams(params);
					}
				});
			}

	}

	private String unescapeJson(String json) {
		// A posted string {"action":"go"} arrives as "{\"action\":\"go\"}". Stripping the outer
		// quotes and every backslash yields {"action":"go"}.
		if (json.startsWith("\"")) json = json.substring(1, json.length() - 1); // removes the first and last quotation marks
		json = json.replaceAll("\\\\", "");
		return json;
	}

	/**
	 * With the message {"action":"done","data":{"id":3}} and the entry
	 * {value:"done",actions:[{type:"submit",value:"x"}]}, the handler gets type submit, value x
	 * and data {"data":{"action":"submit","data":{"id":3}}}. A message without a "data" object
	 * throws here and stops the remaining actions.
	 */
	private void dispatchAction(String action, JSONObject data) throws JSONException {
		// The web page sent us a message to do some action
		for (int i = 0; i < pendingActions.length(); i++) {
			JSONObject obj = pendingActions.getJSONObject(i);
			if (obj.getString("value").equals(action)) {
				JSONArray actions = obj.getJSONArray("actions");
				for (int j = 0; j < actions.length(); j++) {
					JSONObject actionData = actions.getJSONObject(j);
					Action a = new Action();
					a.type = actionData.getString("type");
					a.value = actionData.getString("value");
					JSONObject localData = new JSONObject();
					localData.put("action", a.type);
					localData.put("data", data.getJSONObject("data"));
					a.data = new JSONObject();
					a.data.put("data", localData);
					handler.onAction(a, field);
				}
			}
		}
	}


	private void loadMessageActions() {
		Object field_data = field.data.get("field_data");
		if (field_data instanceof JSONObject) {
			try {
				// Reads field_data.message_catch.action; each entry needs a "value" and an
				// "actions" array.
				pendingActions = ((JSONObject)field_data).getJSONObject("message_catch").getJSONArray("action");

			} catch (JSONException e) {
			}
		}
	}




	@Override
	public int getBottomMargin()
		{
		return 0;
		}

	/**
	 * The page supplies no value to the form, and the setter, clear and update below do nothing.
	 */
	@Override
	public Object getFieldValue() {
		return null;
	}

	@Override
	public void setFieldValue(Object value) {
	}

	@Override
	public Field2 getField() {
        return this.field;
    }

	@Override
	public void clear()
		{

		}

	@Override
	public void update()
		{

		}

	}
