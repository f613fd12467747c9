/*
 * Gives the UI tests one stub server, installed as the JVM's HTTP proxy, together with a temporary
 * user.home and a copy of everything the app logs after the first stub call. open runs a main
 * method and returns the applet from the first frame that did not exist before the call. dialog,
 * answer and press drive option panes on the event thread, and until polls a condition. greeting
 * and running check relay ports and VNC processes, and closeAll resets everything between tests.
 */
package com.seltador;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import javax.swing.AbstractButton;
import javax.swing.JApplet;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import com.seltador.stubs.StubServer;

/*
 * Test helpers: the stub server as the JVM's HTTP proxy, a fresh home folder, what the app logged,
 * and ways to drive the windows and their dialogs
 */
final class Harness {
	static StubServer stub;
	static Path home;
	/**
	 * Synchronized because the app logs from several threads while tests read it.
	 */
	static final List<String> log = Collections.synchronizedList(new ArrayList<>());

	/**
	 * Created once; later calls return the same server.
	 */
	static synchronized StubServer stub() throws Exception {
		if (stub == null) {
			stub = new StubServer(0, 0, Paths.get("stubs/downloads").toAbsolutePath(), 3600);
			// Only plain http requests go through this proxy.
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", "" + stub.port());
			home = Files.createTempDirectory("my home"); // a space, as many homes have
			// Points the app's home folder at the temporary folder before any window starts.
			System.setProperty("user.home", home.toString());
			Utils.addLogListener(new SMPCRunnable() {
				public void run() {
					log.add(getArgs());
				}
			});
		}
		return stub;
	}

	/** Starts a window through main(args) and returns the applet main put in it */
	static <T extends JApplet> T open(Class<T> type, Callable<?> main) throws Exception {
		stub();
		// A snapshot of existing frames, so a window left from an earlier call is not returned.
		List<Frame> before = Arrays.asList(Frame.getFrames());
		main.call();
		for (Frame f : Frame.getFrames()) {
			T applet = before.contains(f) ? null : find(f, type);
			if (applet != null)
				return applet;
		}
		// fail throws, so this return only satisfies the compiler.
		return fail("no window");
	}

	static SmpcApplet open(String... args) throws Exception {
		return open(SmpcApplet.class, () -> {
			SmpcApplet.main(args);
			return null;
		});
	}

	static SmpcAppletOld openOld() throws Exception {
		return open(SmpcAppletOld.class, () -> {
			SmpcAppletOld.main(new String[0]);
			return null;
		});
	}

	/** open(args) on another thread, for a start that waits for dialogs */
	static CompletableFuture<SmpcApplet> openAsync(String... args) {
		// Runs on the common pool, so the calling test stays free to answer the dialogs that open
		// blocks on.
		return CompletableFuture.supplyAsync(() -> {
			try {
				return open(args);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	@SuppressWarnings("unchecked")
	static <T> T find(Component c, Class<T> type) {
		if (type.isInstance(c))
			return (T) c;
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type);
				if (found != null)
					return found;
			}
		return null;
	}

	@SuppressWarnings("unchecked")
	static <T> T get(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (NoSuchFieldException e) {
			}
		throw new NoSuchFieldException(name);
	}

	static void until(String what, Callable<Boolean> ok, int seconds) throws Exception {
		// The condition is tested before the deadline, so a condition already true returns at
		// once; otherwise it is polled every 200 ms.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!ok.call()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(200);
		}
	}

	static boolean logged(String part) {
		// Streaming a synchronized list needs the caller to hold its lock.
		synchronized (log) {
			return log.stream().anyMatch(line -> line.contains(part));
		}
	}

	static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	static void later(Runnable r) {
		SwingUtilities.invokeLater(r);
	}

	static JOptionPane dialog(String part) {
		for (Window w : Window.getWindows()) {
			// Only showing windows count, so a pane of a hidden or disposed dialog is never
			// matched.
			JOptionPane pane = w.isShowing() ? find(w, JOptionPane.class) : null;
			if (pane != null && String.valueOf(pane.getMessage()).contains(part))
				return pane;
		}
		return null;
	}

	/** Waits up to 100 s for the dialog whose text holds part, types input (if any) and presses button */
	static void answer(String part, String input, String button) throws Exception {
		until("dialog " + part, () -> dialog(part) != null, 100);
		JOptionPane pane = dialog(part);
		// The text is set and the button pressed on the event thread, as Swing requires.
		edt(() -> {
			if (input != null)
				find(pane, JTextField.class).setText(input);
			press(pane, button);
		});
	}

	/**
	 * Clicks the first button, depth-first, whose text equals text exactly.
	 */
	static boolean press(Component c, String text) {
		if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
			((AbstractButton) c).doClick();
			return true;
		}
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				if (press(child, text))
					return true;
		return false;
	}

	/** The first bytes the VNC server sends to a client of the relay port of key */
	static String greeting(String key) throws Exception {
		String[] got = { "" };
		until("RFB greeting", () -> {
			// The port comes from the stub's record of the meeting. Failures, including a meeting
			// not yet registered, are swallowed and retried until the 30 s run out.
			try (Socket s = new Socket("127.0.0.1", Integer.parseInt(stub.meetings.get(key).get("port")))) {
				s.setSoTimeout(3000);
				InputStream in = s.getInputStream();
				// An RFB server opens every connection with its protocol version, which starts
				// with "RFB".
				got[0] = new String(in.readNBytes(3));
			} catch (Exception e) {
			}
			return got[0].equals("RFB");
		}, 30);
		return got[0];
	}

	static List<ProcessHandle> running(String command) {
		// Matches anywhere in the full command line, not only the program name.
		return ProcessHandle.allProcesses()
				.filter(p -> String.join(" ", p.info().commandLine().orElse("")).contains(command)).toList();
	}

	/** Stops what each window shares, closes the windows and the viewers */
	static void closeAll() throws Exception {
		for (Frame f : Frame.getFrames()) {
			SmpcApplet a = find(f, SmpcApplet.class);
			SmpcAppletOld old = find(f, SmpcAppletOld.class);
			// stopSharing on each window ends its VNC server; viewers are destroyed directly
			// below.
			if (a != null)
				a.stopSharing();
			if (old != null)
				old.stopSharing();
		}
		running("xtightvncviewer").forEach(ProcessHandle::destroy);
		// Windows are disposed only once both programs are gone.
		until("the VNC programs to end", () -> running("x11vnc").isEmpty() && running("xtightvncviewer").isEmpty(), 20);
		edt(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
		// Cleared so the next test's logged checks only see its own lines.
		log.clear();
	}
}
