/*
 * Shares the local screen by asking a port manager for a relay, starting a local VNC server locked
 * with the session key and forwarding a relay port to it over SSH, then registering the meeting in
 * the remote DB. Viewing does the reverse: it looks the key up in the remote DB, forwards a local
 * port to the relay port it names and starts a VNC viewer on that port. startShow and
 * closeHostConnection own the host state (SSH connection, server process, DB entry), and startView
 * and closeViewer own the viewer state. Each start first tears down its own side's previous state.
 * Every HTTP exchange goes through ask, which tries a list of URLs in order and parses name=value
 * answers.
 */
package com.seltador;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.trilead.ssh2.Connection;
import com.trilead.ssh2.LocalPortForwarder;

/*
 * Shares this screen (a local VNC server reached through a remote forward on the relay) and views
 * a shared one (a VNC viewer on a local forward to the relay port the remote DB names)
 */
public class ConnectManager {
	/**
	 * Sent URL-encoded as the ci parameter to the port manager and the remote DB; the empty
	 * default is sent as is.
	 */
	public String clientId = "";
	public SmpcApplet controlApplet = null;
	public long ad = 0; // seconds a free session lasts
	public String adm = ""; // message shown when a free session ends

	/**
	 * The local VNC server listens here (-rfbport), and the relay's remote forward ends here.
	 */
	private static final int VNC_PORT = 5900;
	/**
	 * Volatile because isHostSSHConnectionActive reads it without holding the lock that startShow
	 * and closeHostConnection hold.
	 */
	private volatile Connection hostConnection = null;
	private Process vncServer = null;
	/**
	 * Non-null only while a meeting may be registered in the remote DB; closeHostConnection sends
	 * task=del for it and then clears it.
	 */
	private String hostKey = null;
	/**
	 * The srv value of the port manager's answer to the last startShow.
	 */
	private String serverNum = "";
	private Connection viewConnection = null;
	private LocalPortForwarder viewForwarder = null;
	/**
	 * Volatile because isViewerActive, the onExit callback and main read it from other threads
	 * without the lock.
	 */
	private volatile Process viewer = null;

	/**
	 * Returns the session key, which is also the VNC password. restart only affects the debug
	 * line.
	 */
	public synchronized String startShow(String predefinedPass, String sessionAlertEmail, boolean restart,
			boolean fullControl) throws Exception {
		// Any earlier session's forward, server process and DB entry are ended first, so a second
		// startShow never leaves two servers on VNC_PORT.
		closeHostConnection();
		// A generated key ends in a hyphen and eight zero-padded digits; for example, nextInt
		// returning 4217 gives "-00004217".
		String key = Utils.isEmpty(predefinedPass)
				? new MM2().getRandomKey() + "-" + String.format("%08d", new Random().nextInt(100000000))
				: predefinedPass;
		Utils.logDebug("startShow restart=" + restart + " key=" + key);
		// Tries the port manager and its two backups in order. A null map means the first
		// reachable one answered "false"; if none is reachable, ask rethrows the last IOException.
		Map<String, String> relay = ask(new String[] { Const.PORT_MANAGER_URL, Const.PORT_MANAGER_URL_BAK1,
				Const.PORT_MANAGER_URL_BAK2 }, "ci=" + enc(clientId) + "&k=" + enc(key));
		if (relay == null)
			throw new Exception("The port manager refused the session");
		this.serverNum = relay.get("srv");
		// A missing ad counts as 0. A non-numeric one throws NumberFormatException here, before
		// any process or connection exists.
		this.ad = Long.parseLong(relay.getOrDefault("ad", "0").trim());
		this.adm = relay.get("adm");
		try {
			// The server and its password file come before the forward, so the first client to
			// reach the relay port finds a listening server.
			startVncServer(key, fullControl);
			hostConnection = connect(relay);
			hostConnection.requestRemotePortForwarding("127.0.0.1", Integer.parseInt(relay.get("port")), "127.0.0.1",
					VNC_PORT);
			// Set before the add request, so if that request throws, the rollback below still
			// sends task=del for the key.
			hostKey = key;
			// Stores the relay details under the key; startView reads host, sp and port back with
			// task=get. The answer is ignored, so a "false" reply does not stop the session.
			ask(remoteDb(), "task=add&k=" + enc(key) + "&srv=" + enc(relay.get("srv")) + "&host="
					+ enc(relay.get("host")) + "&sp=" + enc(relay.get("sp")) + "&port=" + enc(relay.get("port"))
					+ "&ci=" + enc(clientId) + "&sa=" + enc(sessionAlertEmail));
		} catch (Exception e) {
			// Undoes the partial setup (connection, server, DB entry) before passing the error on.
			closeHostConnection();
			throw e;
		}
		return key;
	}

	public String getServerNum() {
		return serverNum;
	}

	public boolean isHostSSHConnectionActive() {
		// Copies the field to a local first, because closeHostConnection may set it to null
		// between the check and the ping.
		Connection c = hostConnection;
		if (c == null)
			return false;
		try {
			c.ping();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Synchronized so the shutdown hook cannot interleave with startShow. Each part is nulled once
	 * closed, so a second call sends no further del and ends no process.
	 */
	public synchronized void closeHostConnection() {
		if (hostConnection != null) {
			hostConnection.close();
			hostConnection = null;
		}
		end(vncServer);
		vncServer = null;
		if (hostKey != null) {
			try {
				// A failed delete is only logged, and hostKey is cleared anyway.
				ask(remoteDb(), "task=del&k=" + enc(hostKey));
			} catch (IOException e) {
				Utils.logDebug(e);
			}
			hostKey = null;
		}
	}

	public void initHostShutDownHook() {
		// Each call registers one more hook, and each hook runs closeHostConnection when the JVM
		// exits.
		Runtime.getRuntime().addShutdownHook(new Thread(this::closeHostConnection));
	}

	public boolean startView(String key) throws IOException {
		// The key doubles as the password, matching startShow, which writes the key into the
		// server's passwd file.
		return startView(key, key);
	}

	/**
	 * Opens the VNC viewer on the meeting of key, presenting pass to the VNC server
	 * @return false when the remote DB doesn't know key
	 */
	public synchronized boolean startView(String key, String pass) throws IOException {
		// Ends any earlier viewer, forward and connection before opening new ones.
		closeViewer();
		// Reads back what startShow stored with task=add; "false" from the DB becomes null here.
		Map<String, String> relay = ask(remoteDb(), "task=get&k=" + enc(key));
		if (relay == null)
			return false;
		String viewerExe = tool(Const.VNC_VIEWER, Const.macViewFilesZip, Const.tmpZipOSXView,
				Const.tmpDirOSXExtractView, Const.vncViewExeOSX);
		viewConnection = connect(relay);
		// Connections to Const.localListenPort on this machine are carried over SSH to the relay's
		// loopback port, which the host's remote forward leads to its VNC server.
		viewForwarder = viewConnection.createLocalPortForwarder(Const.localListenPort, "127.0.0.1",
				Integer.parseInt(relay.get("port")));
		// In "host::port" the number after the double colon is a TCP port, not a display number.
		Process p = run(viewerExe, "localhost::" + Const.localListenPort, "-password=" + pass);
		viewer = p;
		// The identity check keeps an old viewer that exits after a newer startView from closing
		// the newer viewer's forward and connection.
		p.onExit().thenRun(() -> {
			if (viewer == p)
				closeViewer();
		});
		return true;
	}

	public boolean isViewerActive() {
		Process p = viewer;
		return p != null && p.isAlive();
	}

	public void sendActionInfo(String action, String key) {
		try {
			// Failures are only logged, so a caller never sees whether the report arrived.
			ask(remoteDb(), "task=act&a=" + enc(action) + "&k=" + enc(key));
		} catch (IOException e) {
			Utils.logDebug(e);
		}
	}

	/**
	 * Called both from startView and from the viewer's onExit callback thread, hence synchronized.
	 */
	private synchronized void closeViewer() {
		end(viewer);
		viewer = null;
		try {
			if (viewForwarder != null)
				viewForwarder.close();
		} catch (IOException e) {
			Utils.logDebug(e);
		}
		viewForwarder = null;
		if (viewConnection != null)
			viewConnection.close();
		viewConnection = null;
	}

	private void startVncServer(String key, boolean fullControl) throws IOException, InterruptedException {
		// The passwd tool and its zip are fetched first; the server is then looked up without a
		// zip URL, so tool only picks its path.
		String passwdExe = tool(Const.VNC_AUTH_FILE, Const.macFilesZip, Const.tmpZipOSX, Const.tmpDirOSXExtract,
				Const.vncPasswdExeOSX);
		String serverExe = tool(Const.WIN_VNC_FILE, null, null, null, Const.vncServerExeOSX);
		// The password file sits next to the server executable.
		String passwdFile = new File(new File(serverExe).getParentFile(), "passwd").getPath();
		// Waits up to 20 s for the tool to write the password file before the server is started
		// with -rfbauth pointing at it.
		run(passwdExe, key, passwdFile).waitFor(20, TimeUnit.SECONDS);
		List<String> cmd = new ArrayList<String>(
				Arrays.asList(serverExe, "-rfbport", "" + VNC_PORT, "-rfbauth", passwdFile));
		// Without full control, the server ignores the viewers' keyboard and mouse.
		if (!fullControl)
			cmd.add("-viewonly");
		vncServer = run(cmd.toArray(new String[0]));
	}

	/**
	 * @return the installed Windows file, or elsewhere otherFile after fetching zipUrl into dir
	 */
	private static String tool(String winFile, String zipUrl, String zip, String dir, String otherFile)
			throws IOException {
		// On Windows the file comes from the install folder and nothing is downloaded.
		if (System.getProperty("os.name", "").startsWith("Windows"))
			return Const.winFilePath + "\\" + winFile;
		if (zipUrl != null) {
			// The download is skipped only when caching is on and the zip already exists;
			// otherwise a failed download throws.
			if (!(Const.enableCache && new File(zip).exists()) && !Utils.download(zipUrl, zip))
				throw new IOException("Could not download " + zipUrl);
			// Every file entry is extracted into dir, replacing existing files and marked
			// executable. Directory entries are skipped because each file's parent folders are
			// created as it is written.
			try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
				for (ZipEntry e; (e = in.getNextEntry()) != null;) {
					File f = new File(dir, e.getName());
					if (e.isDirectory())
						continue;
					f.getParentFile().mkdirs();
					Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
					f.setExecutable(true);
				}
			}
		}
		return otherFile;
	}

	private static Process run(String... cmd) throws IOException {
		Utils.logDebug("Running " + cmd[0]);
		// Output and error of every process go, merged, to the end of one shared log file.
		File log = new File(Const.tmpDirOSX, "remotedesk-vnc.log");
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log))
				.start();
	}

	private static void end(Process p) {
		if (p == null)
			return;
		// Asks the process to end (SIGTERM on Unix-like systems) and kills it only if it is still
		// alive after 5 s.
		p.destroy();
		try {
			if (!p.waitFor(5, TimeUnit.SECONDS))
				p.destroyForcibly(); // x11vnc can hang in its SIGTERM handler
		} catch (InterruptedException e) {
			Utils.logDebug(e);
		}
	}

	private static Connection connect(Map<String, String> relay) throws IOException {
		// host and sp from the relay map name the SSH server; a missing or non-numeric sp throws
		// NumberFormatException.
		Connection c = new Connection(relay.get("host"), Integer.parseInt(relay.get("sp")));
		c.addConnectionMonitor(new ConnectionErrorHandler());
		// Allows 10 s to connect and 20 s for key exchange.
		c.connect(null, 10000, 20000);
		if (!c.authenticateWithPassword(Const.PRUR_STR, Const.PRURC_STR)) {
			// Closed before throwing, so a refused login leaves no open socket.
			c.close();
			throw new IOException("The relay refused the login");
		}
		return c;
	}

	private static String[] remoteDb() {
		// The main remote DB first, then its backup.
		return new String[] { Const.REMOTE_DB_URL, Const.REMOTE_DB_URL_BAK };
	}

	/**
	 * Sends params to the first of urls that answers
	 * @return its name=value lines, or null when it answers false
	 */
	private static Map<String, String> ask(String[] urls, String params) throws IOException {
		IOException failure = null;
		for (String url : urls) {
			String answer;
			try {
				answer = Utils.getUrlData(url + "?" + params).trim();
			} catch (IOException e) {
				Utils.logDebug(url + ": " + e);
				failure = e;
				continue;
			}
			if ("false".equals(answer))
				return null;
			Map<String, String> values = new HashMap<String, String>();
			for (String line : answer.split("\n")) {
				int eq = line.indexOf('=');
				if (eq > 0)
					values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
			return values;
		}
		throw failure;
	}

	private static String enc(String value) {
		// Null becomes an empty parameter value, for example a missing session alert address.
		return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	public static void main(String[] args) {
		// Only "-view KEY" does anything: it starts a viewer with KEY as the password and blocks
		// until that viewer process exits.
		if (args.length < 2 || !"-view".equals(args[0]))
			return;
		ConnectManager connectView = new ConnectManager();
		try {
			if (!connectView.startView(args[1])) {
				Utils.logDebug("Check Password or Meeting may not have started.");
				return;
			}
			Process p = connectView.viewer;
			if (p != null)
				p.waitFor();
			Utils.logDebug("Viewer closed");
		} catch (Exception e) {
			Utils.logDebug("Viewer failed: " + e);
		}
	}
}
