// Stands in for the cloud account and sign-in service (com.hikvision.shipin7sdk.Shipin7NetSDK). No server: accounts
// are read from stubs/shipin7-accounts.properties (or system property shipin7.accounts), one line each:
// name=password,phone,email[,sms] (sms: each login needs the code just sent by SMS). Codes it "sends" (SMS, email, picture) are kept for getSentCode.
package com.hikvision.shipin7sdk;

import android.text.TextUtils;

import com.hikvision.shipin7sdk.bean.req.LoginInfo;
import com.hikvision.shipin7sdk.bean.resp.RetrievePwdRespInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class Shipin7NetSDK {
	public static final int WRONG_VERIFY_CODE = 101011, BAD_ACCOUNT_FORMAT = 101012, NO_SUCH_ACCOUNT = 101013,
			WRONG_PASSWORD = 101014, VERIFY_CODE_NEEDED = 101015, ACCOUNT_EXISTS = 101032, SMS_CHECK = 106002;
	private static final int MAX_FAILURES = 3;
	private static final int[] DIGITS = {0x7b6f, 0x2c97, 0x73e7, 0x73cf, 0x5bc9, 0x79cf, 0x79ef, 0x7249, 0x7bef, 0x7bcf};
	private static final Shipin7NetSDK INSTANCE = new Shipin7NetSDK();
	private static final Map<String, String> sent = new HashMap<String, String>();
	private static volatile String sessionId;
	private final Map<String, Integer> failures = new HashMap<String, Integer>();
	/** Accounts registered or changed through this service, by name; they hide the file's line of that name. */
	private static final Map<String, String[]> changed = new HashMap<String, String[]>();
	private final Random random = new Random();
	private volatile int lastError;

	public static Shipin7NetSDK getInstance() {
		return INSTANCE;
	}

	public static String getSessionId() {
		return sessionId;
	}

	/** The last code sent to a phone, email or account, or drawn for a picture key (the user's phone, mailbox or eyes). */
	public static synchronized String getSentCode(String target) {
		return sent.get(target);
	}

	private static synchronized String send(int digits, String... targets) {
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < digits; i++) code.append(INSTANCE.random.nextInt(10));
		for (String t : targets) sent.put(t, code.toString());
		return code.toString();
	}

	/** A sent code is good for one check. */
	private static synchronized boolean check(String target, String code) {
		String issued = sent.remove(target);
		return issued != null && issued.equals(code);
	}

	/**
	 * An empty body in this stub: url and appKey are ignored and no server is addressed, while the
	 * real service sends its requests to the server set here.
	 */
	public void setServer(String url, String appKey) {
	}

	public int getLastError() {
		return lastError;
	}

	private <T> T fail(int code, T ret) {
		lastError = code;
		return ret;
	}

	/** {name, password, phone, email, flags} of the account with this name, phone or email, or null. */
	private static synchronized String[] find(String account) {
		if (TextUtils.isEmpty(account)) return null;
		Map<String, String[]> all = new HashMap<String, String[]>();
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(System.getProperty("shipin7.accounts", "stubs/shipin7-accounts.properties"))) {
			p.load(in);
		} catch (IOException e) {
			// no accounts file: only accounts registered here exist
		}
		for (String name : p.stringPropertyNames()) {
			String[] v = (p.getProperty(name) + ",,,,").split(",", -1);
			all.put(name, new String[] {name, v[0].trim(), v[1].trim(), v[2].trim(), v[3].trim()});
		}
		all.putAll(changed);
		for (String[] a : all.values()) {
			if (account.equals(a[0]) || account.equals(a[2]) || account.equals(a[3])) return a;
		}
		return null;
	}

	public boolean login(LoginInfo info) {
		String[] a = find(info.getAccount());
		String key = a == null ? String.valueOf(info.getAccount()) : a[0];
		int failed;
		synchronized (failures) {
			failed = failures.containsKey(key) ? failures.get(key) : 0;
		}
		if (failed >= MAX_FAILURES) {
			if (TextUtils.isEmpty(info.getVerifyCode())) return fail(VERIFY_CODE_NEEDED, false);
			if (!check(info.getAccount(), info.getVerifyCode())) return fail(WRONG_VERIFY_CODE, false);
		}
		if (a == null || !a[1].equals(info.getPassword())) {
			synchronized (failures) {
				failures.put(key, failed + 1);
			}
			return fail(WRONG_PASSWORD, false);
		}
		if (a[4].equals("sms")) {
			if (!check(a[0], info.getExtra())) {
				send(6, a[2], a[0]);
				return fail(SMS_CHECK, false);
			}
		}
		synchronized (failures) {
			failures.remove(key);
		}
		// The session id is made up locally in this stub, where the real service receives it from
		// its server after a sign-in.
		sessionId = UUID.randomUUID().toString().replace("-", "");
		return true;
	}

	public void logout() {
		sessionId = null;
	}

	/** A PNG with 4 new digits; the code is kept for the key (the account at login, the request id elsewhere). */
	public byte[] getVerifyCodeImage(String key) {
		String code = send(4, key);
		int s = 6, w = (code.length() * 4 + 1) * s, h = 7 * s;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
			for (int y = 0; y < h; y++) {
				z.write(0);
				for (int x = 0; x < w; x++) {
					int cx = x / s - 1, row = y / s - 1, col = cx % 4, d = cx / 4;
					boolean ink = cx >= 0 && col < 3 && row >= 0 && row < 5
							&& (DIGITS[code.charAt(d) - '0'] >> (14 - row * 3 - col) & 1) == 1;
					z.write(ink ? 0x20 : 0xf0);
				}
			}
			z.finish();
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(png);
			out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			DataOutputStream hd = new DataOutputStream(ihdr);
			hd.writeInt(w);
			hd.writeInt(h);
			hd.write(new byte[] {8, 0, 0, 0, 0});
			chunk(out, "IHDR", ihdr.toByteArray());
			chunk(out, "IDAT", raw.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return png.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes("US-ASCII"));
		crc.update(data);
		out.writeInt(data.length);
		out.writeBytes(type);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}

	/** type 0 phone (no check code), 1 email (check code = the picture code of requestId); "sends" a code. */
	public boolean requestRegisterCode(String requestId, String account, String checkCode, int type) {
		if (TextUtils.isEmpty(account) || type == 0 && !account.matches("\\+?\\d{5,}") || type == 1 && !account.contains("@")
				|| type != 0 && type != 1) return fail(BAD_ACCOUNT_FORMAT, false);
		if (type == 1 && !check(requestId, checkCode)) return fail(WRONG_VERIFY_CODE, false);
		if (find(account) != null) return fail(ACCOUNT_EXISTS, false);
		send(6, account);
		return true;
	}

	/** extra, when not empty, is the picture code of requestId; the code goes to the account's phone, else its email. */
	public RetrievePwdRespInfo retrievePassword(String server, String account, String requestId, String extra) {
		if (!TextUtils.isEmpty(extra) && !check(requestId, extra)) return fail(WRONG_VERIFY_CODE, null);
		String[] a = find(account);
		if (a == null) return fail(NO_SUCH_ACCOUNT, null);
		String to = a[2].isEmpty() ? a[3] : a[2];
		send(6, to, account);
		return new RetrievePwdRespInfo(to);
	}

	/** code: the one requestRegisterCode sent to the account. */
	public boolean register(String account, String password, String code) {
		if (!check(account, code)) return fail(WRONG_VERIFY_CODE, false);
		if (find(account) != null) return fail(ACCOUNT_EXISTS, false);
		boolean phone = !account.contains("@");
		synchronized (Shipin7NetSDK.class) {
			changed.put(account, new String[] {account, password, phone ? account : "", phone ? "" : account, ""});
		}
		return true;
	}

	/** code: the one retrievePassword sent for the account. */
	public boolean resetPassword(String account, String password, String code) {
		String[] a = find(account);
		if (a == null) return fail(NO_SUCH_ACCOUNT, false);
		if (!check(account, code)) return fail(WRONG_VERIFY_CODE, false);
		synchronized (Shipin7NetSDK.class) {
			changed.put(a[0], new String[] {a[0], password, a[2], a[3], a[4]});
		}
		return true;
	}
}
