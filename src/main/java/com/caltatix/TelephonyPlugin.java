/*
 * Exposes the device's SMS, MMS and call log to a Cordova app as JSON arrays. execute checks the
 * needed permissions and either starts a listing at once or asks for them, and
 * onRequestPermissionResult then resumes the same listing by request code. Every listing ends in
 * listContent, which queries the content provider on the thread pool, turns each row into JSON
 * through getJsonFromCursor and attaches the contacts that getContact finds. The callback and
 * filter of the latest execute call are held in fields between these steps.
 */
package com.caltatix;

import static android.Manifest.permission.READ_CALL_LOG;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_SMS;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TelephonyPlugin extends CordovaPlugin {
	CallbackContext callbackContext;
	JSONObject filter;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// Both are kept in fields because onRequestPermissionResult arrives later without them;
		// listContent hands its runnable a copy, as a newer execute call replaces them.
		this.callbackContext = callbackContext;

		this.filter = args.optJSONObject(0);

		// READ_CONTACTS is needed by every action because each row is matched against contacts.
		boolean contacts = cordova.hasPermission(READ_CONTACTS);

		if ("sms".equals(action)) {
			if (contacts && cordova.hasPermission(READ_SMS)) {
				listSMS();
			}
			else {
				// The request code picks which listing onRequestPermissionResult starts once both
				// permissions are granted.
				cordova.requestPermissions(this, SMS, new String[]{READ_CONTACTS, READ_SMS});
			}
		}
		else if ("mms".equals(action)) {
			if (contacts && cordova.hasPermission(READ_SMS)) {
				listMMS();
			} else {
				cordova.requestPermissions(this, MMS, new String[]{READ_CONTACTS, READ_SMS});
			}
		}
		else if ("calls".equals(action)) {
			if (contacts && cordova.hasPermission(READ_CALL_LOG)) {
				listCalls();
			}
			else {
				cordova.requestPermissions(this, CALL_LOG, new String[]{READ_CONTACTS, READ_CALL_LOG});
			}
		}
		else {
			// Returning false lets Cordova report the action as unknown.
			return false;
		}

		// No result is sent here; the listing or the permission handler sends it later on the
		// callback.
		return true;
	}


	@Override
	public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
		// One denied permission out of the pair fails the whole request, and no listing is
		// started.
		for (int r : grantResults) {
			if (r == PackageManager.PERMISSION_DENIED) {
				this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "permission-denied"));
				return;
			}
		}

		switch (requestCode) {
			case SMS:
				listSMS();
				break;
			case MMS:
				listMMS();
				break;
			case CALL_LOG:
				listCalls();
				break;
		}
	}


	private void listSMS() {
		listContent("sms");
	}

	private void listMMS() {
		listContent("mms");
	}

	private void listCalls() {
		listContent("call_log/calls");
	}

	private void listContent(String contentType) {
		final CallbackContext callbackContext = this.callbackContext;
		final JSONObject filter = this.filter;

		cordova.getThreadPool().submit(new Runnable() {
			public void run() {
				long mindate = DEFAULT_LIST_MIN_DATE;
				// A key falls back to its default only when it is absent; a present but
				// non-numeric value gives 0 instead.
				if(filter.has("mindate")) {
					mindate = filter.optLong("mindate");
				}
				int offset = DEFAULT_LIST_OFFSET;
				if(filter.has("offset")) {
					offset = filter.optInt("offset");
				}
				int limit  = DEFAULT_LIST_LIMIT;
				if(filter.has("limit")) {
					limit = filter.optInt("limit");
				}

				JSONArray response = new JSONArray();

				Context ctx = cordova.getActivity();

				Uri uri = Uri.parse("content://"+contentType);
				String selection = "date>="+mindate;
				// Paging rides in the sort clause, so the defaults give "date DESC LIMIT 100
				// OFFSET 0", newest first.
				String sortOrder = "date DESC LIMIT "+limit+" OFFSET "+offset;
				Cursor cur = ctx.getContentResolver().query(uri, null, selection, null, sortOrder);
				while(cur.moveToNext()) {
					JSONObject json = getJsonFromCursor(cur);
					if (json == null) {
						callbackContext.error("failed to get json from cursor");
						cur.close();
						return;
					}
					List<String> phoneNumbersList = new ArrayList<>();
					// Only the first non-empty value of the address and number columns is kept, so
					// the list holds zero or one entry.
					for (String place : new String[]{"address", "number"}) {
						String value = json.optString(place);
						if (!TextUtils.isEmpty(value)) {
							phoneNumbersList.add(value);
							break;
						}
					}
					String[] phoneNumbers = new String[phoneNumbersList.size()];
					phoneNumbersList.toArray(phoneNumbers);
					// When neither column gave a number for an MMS row, its addresses are read by
					// _id through getPhoneNumbers.
					if (phoneNumbers.length == 0 && "mms".equals(contentType)) {
						// NO NUMBERS RECEIVED, RECALL FOR EACH MMS
						try {
							phoneNumbers = getPhoneNumbers(json.getInt("_id"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// Rows with no number are still sent, but without contacts, message_type or a
					// rewritten address.
					if (phoneNumbers.length > 0) {
						try {
							JSONArray contacts = new JSONArray();
							for (String phoneNumber : phoneNumbers) {
								JSONObject contact = getContact(phoneNumber);
								if (contact != null) {
									contacts.put(contact);
								}
								else {
									// A number with no contact match becomes an object holding
									// only the number, so contacts keeps one entry per number.
									JSONObject numberOnlyContact = new JSONObject();
									try {
										numberOnlyContact.put("number", phoneNumber);
									} catch (JSONException e) {
										e.printStackTrace();
									}
									contacts.put(numberOnlyContact);
								}
							}
							// For MMS with m_type 128 the second address is used when there is one
							if (contentType=="mms" && json.getInt("m_type") == 128 && phoneNumbers.length > 1) {
								json.put("address", phoneNumbers[1]);
							}
							else {
								json.put("address", phoneNumbers[0]);
							}
							json.put("message_type", contentType);
							json.put("contacts", contacts);
						} catch (JSONException e) {
							Log.e("caltatix-telephony", "failed to set contacts");
						}
					}

					response.put(json);
				}
				cur.close();

				// Success is sent only after every row; a row that fails conversion ends the run
				// with an error and nothing partial is sent.
				callbackContext.success(response);
			}
		});
	}

	private String[] getPhoneNumbers(int msgId) {
		// The # pattern formats the id without grouping separators, so 1234 stays 1234 rather than
		// 1,234.
		String uriStr = MessageFormat.format("content://mms/{0,number,#}/addr", msgId);
		Uri uri = Uri.parse(uriStr);
		String[] projection = new String[]{"address"};
		// The ordering by type decides which address sits at index 0 and which at index 1 in
		// listContent.
		String sortOrder = "type";
		List<String> phoneNumbersList = new ArrayList<>();
		Cursor cAdd = cordova.getActivity().getContentResolver().query(uri, projection, null, null, sortOrder);

		while (cAdd != null && cAdd.moveToNext()) {
			String address = cAdd.getString(cAdd.getColumnIndex("address"));
			phoneNumbersList.add(address);
		}
		if (cAdd != null)
			cAdd.close();
		String[] phoneNumbers = new String[phoneNumbersList.size()];
		phoneNumbersList.toArray(phoneNumbers);

		// An empty result becomes one empty string, which getContact skips, so the row gets a
		// number-only contact with an empty number.
		return phoneNumbers.length == 0 ? new String[]{""} : phoneNumbers;
	}

	/**
	 * Returns the first PhoneLookup row for the number as JSON, or null when the number is empty,
	 * no cursor comes back or no row matches.
	 */
	public JSONObject getContact(String phoneNumber) {
		JSONObject contact = null;

		if(phoneNumber.length() > 0) {
			Context ctx = cordova.getActivity();

			// Encoding keeps characters such as + or # inside the appended path segment.
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
			Cursor cursor = ctx.getContentResolver().query(uri, null, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					contact = getJsonFromCursor(cursor);
				}
				if(cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}

		return contact;
	}

	/**
	 * Copies every column into a JSON object keyed by column name, keeping numeric types and
	 * Base64-encoding blobs without line breaks; any exception yields null.
	 */
	private JSONObject getJsonFromCursor(Cursor cur) {
		JSONObject json = new JSONObject();
		int nCol = cur.getColumnCount();
		String[] keys = cur.getColumnNames();
		try {
			for (int j = 0; j < nCol; j++) {
				switch (cur.getType(j)) {
					case Cursor.FIELD_TYPE_NULL:
						// Storing JSONObject.NULL keeps the key present in the output with a null
						// value.
						json.putOpt(keys[j], JSONObject.NULL);
						break;
					case Cursor.FIELD_TYPE_INTEGER:
						json.put(keys[j], cur.getLong(j));
						break;
					case Cursor.FIELD_TYPE_FLOAT:
						json.put(keys[j], cur.getDouble(j));
						break;
					case Cursor.FIELD_TYPE_STRING:
						json.put(keys[j], cur.getString(j));
						break;
					case Cursor.FIELD_TYPE_BLOB:
						json.put(keys[j], Base64.encodeToString(cur.getBlob(j), Base64.NO_WRAP));
						break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			json = null;
		}
		return json;
	}

	/**
	 * These defaults apply only when the matching key is missing from the filter.
	 */
	private static final int DEFAULT_LIST_LIMIT = 100;
	private static final int DEFAULT_LIST_OFFSET = 0;
	private static final long DEFAULT_LIST_MIN_DATE = 1514764800;

	/**
	 * Request codes given to requestPermissions and matched again in onRequestPermissionResult.
	 */
	public final static int SMS = 1;
	public final static int MMS = 2;
	public final static int CALL_LOG = 3;
}
