/*
 * Runs the Telephony Cordova plugin inside Robolectric. start seeds a PhoneProvider from JSON
 * keyed by table name, then builds a PluginManager from plugin.xml around a proxy web view whose
 * only job is to put each sendPluginResult into a queue. exec calls an action and reports a new
 * permission request by comparing the shadow's last request before and after the call. answer
 * grants permissions in the shadow and forwards the answer, and result waits for the queued reply.
 * start must come first, and answer only follows an exec that returned a request.
 */
package com.caltatix;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;
import android.util.Xml;
import androidx.appcompat.app.AppCompatActivity;
import com.caltatix.stubs.PhoneProvider;
import java.io.FileReader;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.xmlpull.v1.XmlPullParser;

/** The host app: the device in the stand-in, the plug-in loaded from plugin.xml, the user at the permission dialog. */
@RunWith(RobolectricTestRunner.class)
public class TelephonyExample {
	static final Map<String, String> URIS = Map.of("sms", "sms", "mms", "mms", "addr", "mms/0/addr",
			"calls", "call_log/calls", "contacts", "com.android.contacts/phone_lookup");
	/**
	 * A blocking queue lets result() wait for replies the plugin sends later or from another
	 * thread.
	 */
	final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();
	PhoneProvider provider;
	AppCompatActivity activity;
	CordovaInterfaceImpl cordova;
	PluginManager pluginManager;

	void start(String device) throws Exception {
		// The authorities are separated by ';', so one provider serves all four, and every URI in
		// URIS reaches it.
		provider = Robolectric.buildContentProvider(PhoneProvider.class).create("sms;mms;call_log;com.android.contacts").get();
		// No lifecycle steps are run; the activity serves only as context, content resolver and
		// permission shadow.
		activity = Robolectric.buildActivity(AppCompatActivity.class).get();
		JSONObject tables = new JSONObject(device);
		for (Iterator<String> t = tables.keys(); t.hasNext(); ) {
			String table = t.next();
			JSONArray rows = tables.getJSONArray(table);
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				ContentValues values = new ContentValues();
				for (Iterator<String> k = row.keys(); k.hasNext(); ) {
					String key = k.next();
					// Every value is stored as text through getString, and SQLite's INTEGER
					// affinity turns numeric text such as "1600000000" back into a number.
					values.put(key, row.getString(key));
				}
				activity.getContentResolver().insert(Uri.parse("content://" + URIS.get(table)), values);
			}
		}
		cordova = new CordovaInterfaceImpl(activity);
		ConfigXmlParser config = new ConfigXmlParser();
		XmlPullParser xml = Xml.newPullParser();
		// The path is relative to the working directory, so tests must run from the folder that
		// holds plugin.xml.
		xml.setInput(new FileReader("plugin.xml"));
		config.parse(xml);
		// Every call other than sendPluginResult returns null; add's boolean is dropped because
		// sendPluginResult returns nothing.
		CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[]{CordovaWebView.class}, (proxy, method, args) ->
						method.getName().equals("sendPluginResult") ? results.add((PluginResult) args[0]) : null);
		pluginManager = new PluginManager(webView, cordova, config.getPluginEntries());
		// Gives the interface the manager so that permission answers in answer() reach the plugin
		// that asked.
		cordova.onCordovaInit(pluginManager);
	}

	/** Calls the action as the bridge does; returns the permission request it made, or null. */
	PermissionsRequest exec(String action, String args) {
		// The shadow keeps only the last request object, so an unchanged reference means this call
		// asked for nothing.
		PermissionsRequest before = shadowOf(activity).getLastRequestedPermission();
		// "Telephony1" is the callback id, and args is a JSON array string of arguments.
		pluginManager.exec("Telephony", action, "Telephony1", args);
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		return request == before ? null : request;
	}

	/** The user's answer, one grant result a permission, handed on as Cordova's activity does. */
	void answer(PermissionsRequest request, int... grants) throws Exception {
		for (int i = 0; i < grants.length; i++) {
			// Permissions are granted before the answer is forwarded, so a plugin that checks
			// again sees them; denied ones stay as they were.
			if (grants[i] == PERMISSION_GRANTED) {
				shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions[i]);
			}
		}
		cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions, grants);
	}

	PluginResult result() throws InterruptedException {
		// After 10 seconds without a reply this gives null, which run prints as "no result".
		return results.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void run() throws Exception {
		start(Files.readString(Path.of(System.getProperty("device"))));
		// By default the action receives one empty filter object.
		PermissionsRequest request = exec(System.getProperty("action"), System.getProperty("args", "[{}]"));
		if (request != null) {
			int[] grants = new int[request.requestedPermissions.length];
			// Every requested permission gets the same answer: allow=false denies all, and any
			// other value or no value grants all.
			Arrays.fill(grants, "false".equals(System.getProperty("allow")) ? PERMISSION_DENIED : PERMISSION_GRANTED);
			answer(request, grants);
		}
		PluginResult result = result();
		// The status integer is used as an ordinal of PluginResult.Status.
		System.out.println(result == null ? "no result" : PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage());
	}
}
