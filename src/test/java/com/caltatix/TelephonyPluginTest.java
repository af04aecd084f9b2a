/*
 * Checks the Telephony plugin through a TelephonyExample host against stubs/device.json or against
 * inline device JSON. list grants all three read permissions up front, asserts that no prompt
 * appears, and parses the reply as a JSON array. column joins one field across rows so that order
 * and values are compared in one string. The tests cover ordering, mindate, offset and limit, MMS
 * addresses, call numbers and the permission flow.
 */
package com.caltatix;

import static android.Manifest.permission.READ_CALL_LOG;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_SMS;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.nio.file.Files;
import java.nio.file.Path;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class TelephonyPluginTest {
	/**
	 * JUnit makes a new instance for each test, so each host starts empty and needs start or
	 * host.start before exec.
	 */
	final TelephonyExample host = new TelephonyExample();

	void start() throws Exception {
		host.start(Files.readString(Path.of("stubs/device.json")));
	}

	JSONArray list(String action, String filter) throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_CONTACTS, READ_SMS, READ_CALL_LOG);
		assertNull(host.exec(action, "[" + filter + "]"));
		// If no reply arrives, result() is null and the test fails with an exception.
		return new JSONArray(host.result().getMessage());
	}

	static String column(JSONArray rows, String name) {
		StringBuilder values = new StringBuilder();
		for (int i = 0; i < rows.length(); i++) {
			// opt gives null for a missing field, and append writes it as "null"; two rows dated
			// 1700000300 and 1700000100 give "1700000300 1700000100".
			values.append(rows.optJSONObject(i).opt(name)).append(' ');
		}
		return values.toString().trim();
	}

	@Test
	public void smsNewestFirstFromDefaultMindateWithContacts() throws Exception {
		start();
		JSONArray rows = list("sms", "{}");
		assertEquals("1700000300 1700000100", column(rows, "date"));
		assertEquals("+15550001 +15559999", column(rows, "address"));
		assertEquals("Ada", rows.getJSONObject(0).getJSONArray("contacts").getJSONObject(0).get("display_name"));
		// An address with no matching contact still gets a contacts array, holding only the
		// number.
		assertEquals("[{\"number\":\"+15559999\"}]", rows.getJSONObject(1).getJSONArray("contacts").toString());
		// With mindate 0 the older 1500000000 row appears, which the default left out, and offset
		// 1 skips the newest.
		assertEquals("1700000100 1500000000", column(list("sms", "{mindate: 0, offset: 1}"), "date"));
		assertEquals("1700000300", column(list("sms", "{limit: 1}"), "date"));
		// Holding the provider's lock blocks its synchronized query, so both calls are pending at
		// once; the sum 1 + 2 = 3 holds whatever order the replies come in.
		synchronized (host.provider) {
			host.exec("sms", "[{limit: 1}]");
			host.exec("sms", "[{limit: 2}]");
		}
		assertEquals(3, new JSONArray(host.result().getMessage()).length() + new JSONArray(host.result().getMessage()).length());
	}

	@Test
	public void limitDefaultsTo100() throws Exception {
		// 101 rows share one date, so only the default cap can cut the reply to 100.
		host.start("{sms: [{date: 1600000000}" + ",{date: 1600000000}".repeat(100) + "]}");
		assertEquals(100, list("sms", "{}").length());
	}

	@Test
	public void mmsAddressesFromAddrSecondWhenSent() throws Exception {
		start();
		JSONArray rows = list("mms", "{}");
		assertEquals("2 1", column(rows, "_id"));
		assertEquals("+15550001 +15550002", column(rows, "address"));
		assertEquals(2, rows.getJSONObject(1).getJSONArray("contacts").length());
	}

	@Test
	public void callsNumberBecomesAddress() throws Exception {
		start();
		assertEquals("+15550002", list("calls", "{}").getJSONObject(1).get("address"));
		// Restarting swaps in a fresh device whose only call has a blank number; its address must
		// come back as null.
		host.start("{addr: [{msg_id: 1, address: 5}], calls: [{number: '', date: 1600000000}]}");
		assertEquals("null", column(list("calls", "{}"), "address"));
	}

	@Test
	public void asksForPermissionsAndListsOnceGrantedEachAction() throws Exception {
		start();
		for (String[] c : new String[][]{{"sms", READ_SMS}, {"mms", READ_SMS}, {"calls", READ_CALL_LOG}}) {
			// The denial is reset on every pass, because the previous pass's grants would
			// otherwise suppress the request.
			shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(READ_CONTACTS, READ_SMS, READ_CALL_LOG);
			PermissionsRequest request = host.exec(c[0], "[{}]");
			assertArrayEquals(new String[]{READ_CONTACTS, c[1]}, request.requestedPermissions);
			host.answer(request, PERMISSION_GRANTED, PERMISSION_GRANTED);
			JSONObject row = new JSONArray(host.result().getMessage()).getJSONObject(0);
			// message_type echoes the action, except that calls is reported as call_log/calls.
			assertEquals(c[0].replace("calls", "call_log/calls"), row.get("message_type"));
		}
	}

	@Test
	public void oneDenialFails() throws Exception {
		start();
		host.answer(host.exec("calls", "[{}]"), PERMISSION_GRANTED, PERMISSION_DENIED);
		assertEquals("\"permission-denied\"", host.result().getMessage());
	}
}
