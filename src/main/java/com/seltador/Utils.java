/*
 * Gathers static helpers: each logDebug text goes to the log reader and then to every registered
 * listener, and each HTTP call goes through open with a 10 s connect and 30 s read timeout. Other
 * helpers turn "x,y,w,h" strings into rectangles, read and write files, and find a client setting
 * inside a Mac app bundle.
 */
package com.seltador;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.swing.ImageIcon;

/*
 * Static helpers: logging, parameters, files, http and account checks
 */
public class Utils {
	private static final LogReader logReader = new MyLogReader();
	/**
	 * Copy-on-write, so listeners can be added while logDebug iterates on another thread.
	 */
	private static final List<SMPCRunnable> logListeners = new CopyOnWriteArrayList<SMPCRunnable>();

	public static String getUserDir() {
		return System.getProperty("user.home");
	}

	public static void addLogListener(SMPCRunnable listener) {
		logListeners.add(listener);
	}

	public static void logDebug(Object o) {
		// String.valueOf logs null as "null" and an exception as its toString.
		String text = String.valueOf(o);
		logReader.log(text);
		for (SMPCRunnable listener : logListeners) {
			listener.run(text);
		}
	}

	public static boolean isEmpty(String s) {
		// Whitespace-only strings count as empty too.
		return s == null || s.trim().length() == 0;
	}

	public static boolean isMac() {
		return System.getProperty("os.name", "").startsWith(Const.OSX);
	}

	public static String getFormattedDate() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/**
	 * "10, 20, 300, 200" gives a rectangle at (10,20) sized 300 by 200. Fewer than four parts
	 * throws ArrayIndexOutOfBoundsException, and non-numbers throw NumberFormatException.
	 */
	public static Rectangle getRectangleFromParams(String params) {
		String[] p = params.split(",");
		return new Rectangle(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()),
				Integer.parseInt(p[2].trim()), Integer.parseInt(p[3].trim()));
	}

	/**
	 * Keeps the parsed position and replaces the size.
	 */
	public static Rectangle getFixedSizeRectangleFromParams(String params, int width, int height) {
		Rectangle r = getRectangleFromParams(params);
		return new Rectangle(r.x, r.y, width, height);
	}

	public static ImageIcon getImageIconResource(String name) {
		return new ImageIcon(Utils.class.getResource("/images/" + name));
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(10000);
		con.setReadTimeout(30000);
		return con;
	}

	/**
	 * An error status makes getInputStream throw IOException, so callers only ever see a 2xx body,
	 * decoded as UTF-8.
	 */
	private static String read(HttpURLConnection con) throws IOException {
		try (InputStream in = con.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public static String getUrlData(String url) throws IOException {
		return read(open(url));
	}

	/**
	 * Saves the body of url into file; a failed download leaves no file
	 * @return true when the file was written
	 */
	public static boolean download(String url, String file) {
		// Failures are logged and reported as false rather than thrown.
		try (InputStream in = open(url).getInputStream()) {
			Files.copy(in, Paths.get(file), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			logDebug("Download failed: " + url + " " + e);
			return false;
		}
	}

	/**
	 * POSTs body to url
	 * @return the answer
	 */
	public static String post(String url, byte[] body, String contentType) throws IOException {
		HttpURLConnection con = open(url);
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", contentType);
		// The body is written and the stream closed before read, which sends the request and waits
		// for the answer.
		try (OutputStream out = con.getOutputStream()) {
			out.write(body);
		}
		return read(con);
	}

	/**
	 * POSTs the form params to url
	 * @return the answer, or the error
	 */
	public static String sendEmail(String url, String params) {
		try {
			return post(url, params.getBytes(StandardCharsets.UTF_8), "application/x-www-form-urlencoded");
		} catch (IOException e) {
			// Errors come back as text, so callers always get a string.
			return "Sending failed: " + e;
		}
	}

	/**
	 * Trusts the servers' certificates and host names
	 */
	public static void fixForCertError() {
		// Replaces the default socket factory and host name verifier of every HttpsURLConnection
		// opened afterwards in this JVM; a failure to build the context is only logged.
		TrustManager[] trustAll = { new X509TrustManager() {
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}

			public void checkClientTrusted(X509Certificate[] certs, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] certs, String authType) {
			}
		} };
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, trustAll, new java.security.SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
		} catch (Exception e) {
			logDebug(e);
		}
	}

	public static String getLocalHostname() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (IOException e) {
			return null;
		}
	}

	public static String getAdminKey(String key) {
		// "24242-13131313" gives "2424213131313".
		return key.replace("-", "");
	}

	/**
	 * Asks the account service whether ci is a known account
	 * @return "true" or "false"
	 */
	public static String isCiValid(String ci) {
		// The first server that answers decides, whatever its text; only when both fail does the
		// result become "false".
		for (String url : new String[] { Const.REMOTE_SETTING_SSL, Const.REMOTE_SETTING_BAK }) {
			try {
				// String.valueOf sends a null value as "null".
				return getUrlData(url + "?t=valid&ci=" + URLEncoder.encode(String.valueOf(ci), "UTF-8")).trim();
			} catch (IOException e) {
				logDebug("isCiValid: " + e);
			}
		}
		return "false";
	}

	public static void writeToFile(String dir, String file, String text) {
		try {
			// Creates dir, then writes file by its own path; a failure is only logged.
			new File(dir).mkdirs();
			Files.write(Paths.get(file), text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			logDebug(e);
		}
	}

	public static String readFileAsString(String file) {
		try {
			return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * @return the ".app/" folder the running jar sits in, else null
	 */
	public static String getRootPathOnMac() {
		try {
			String path = new File(Utils.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
			// For "/Apps/Demo.app/Contents/Java/app.jar", end points at ".app/", and end + 5 keeps
			// "/Apps/Demo.app/".
			int end = path.indexOf(".app" + File.separator);
			return end < 0 ? null : path.substring(0, end + 5);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * @return the ci of [Common] in the app bundle's settings.ini, else null
	 */
	public static String detectCiOnMac() {
		String root = getRootPathOnMac();
		if (root == null)
			return null;
		try {
			// A missing or unreadable file ends as null, as do a missing section or key.
			return new INIParser(root + "Contents/Resources/settings.ini").getString("Common", "ci");
		} catch (IOException e) {
			return null;
		}
	}
}
