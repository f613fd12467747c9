/*
 * Runs end-to-end checks against the stub server through Harness: windows started via main or
 * AppletHost, actions set on a running window, mouse clicks with Robot, and a policy server in a
 * child JVM and in a thread. The AfterEach closes every window and VNC program and clears the log.
 * Tests that need a meeting start one with ShareViewTest.share.
 */
package com.seltador;

import static com.seltador.Harness.answer;
import static com.seltador.Harness.get;
import static com.seltador.Harness.logged;
import static com.seltador.Harness.open;
import static com.seltador.Harness.running;
import static com.seltador.Harness.stub;
import static com.seltador.Harness.until;
import static com.seltador.ShareViewTest.share;
import static com.seltador.WindowTest.showing;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.seltador.stubs.AppletHost;

/* Download mode, the action thread, the viewer-list link, the applet host, the policy server */
class LooseEndsTest {
	@AfterEach
	void close() throws Exception {
		Harness.closeAll();
	}

	static File[] downloaded() {
		// Downloads land in the temporary home folder.
		return Harness.home.toFile().listFiles((dir, name) -> name.endsWith(".exe"));
	}

	/** The app started the downloaded file itself, which is no program here */
	static boolean ranDownload() {
		// The launch attempt fails with this ProcessBuilder message, so finding it proves the app
		// tried to run the file it saved.
		return logged("Cannot run program \"" + Harness.home.resolve("ShowMyPCSSH.exe") + "\"");
	}

	@Test
	void downloadModeShowsOnlyTheProgressBarAndLaunchesTheFile() throws Exception {
		SmpcApplet a = open("dr=1", "fl=downloads/OSXVNC40.zip");
		assertTrue(SmpcApplet.progressBar.isShowing());
		// In download mode the share, view and viewer-list controls stay hidden.
		assertFalse(showing(a, "butShow") || showing(a, "butView") || showing(a, "lbShow"));
		until("the launch", () -> logged("Launch Initiated."), 30);
		assertTrue(ranDownload());
		assertEquals(1, downloaded().length);

		// Deleted so the second run's count starts at zero; a missing file on the stub must leave
		// nothing behind.
		Files.delete(downloaded()[0].toPath());
		open("dr=1", "fl=downloads/missing.exe");
		until("the failure", () -> logged("Could not start program."), 30);
		assertEquals(0, downloaded().length);

		Harness.log.clear();
		// The same flow through the old window, hosted by AppletHost.
		open(SmpcAppletOld.class, () -> AppletHost.host("dr=1", "dvl=0", "fl=downloads/ShowMyPCSSH.exe")); // no view logo
		assertTrue(SmpcAppletOld.progressBar.isShowing());
		until("the old window's launch", () -> logged("Launch Initiated."), 30);
		assertTrue(ranDownload());
	}

	@Test
	void actionThreadCarriesOutSetAction() throws Exception {
		// One window shares with a fixed key; a second window then acts on that meeting.
		String key = share(open("pd=24242-13131313"));
		SmpcApplet a = open();
		a.setAction("downloadAndRunOnMac", key);
		// This action ends in the command-line viewer. Killing it lets the action finish, and
		// doAction then returns to "".
		until("the command-line viewer", () -> !running("xtightvncviewer").isEmpty(), 30);
		running("xtightvncviewer").forEach(ProcessHandle::destroy);
		until("the action to end", () -> "".equals(SmpcApplet.doAction), 20);

		byte[] client = Files.readAllBytes(Path.of("stubs/downloads/ShowMyPCSSH.exe"));
		File saved = Harness.home.resolve("ShowMyPCSSH.exe").toFile();
		a.setAction("download", "");
		// Waits until the saved file is as long as the stub's copy.
		until("the client", () -> saved.length() == client.length, 30);
		a.setAction("", "");
		Thread.sleep(1500); // a download under way ends
		assertArrayEquals(client, Files.readAllBytes(saved.toPath()));
		// The launch is seen through ranDownload. The file is deleted afterwards, so later checks
		// of the home folder start empty.
		a.setAction("downloadAndRun", "");
		until("the client's launch", LooseEndsTest::ranDownload, 30);
		assertTrue(saved.delete());
	}

	@Test
	void viewerListLabelOpensTheListOnceSharingStarted() throws Exception {
		// With vsurl set, clicking the label before any sharing brings up the not-started dialog.
		SmpcApplet a = open("vsurl=http://www1.remotedesk.example/vs.php");
		JLabel list = get(a, "lbShow");
		Point p = list.getLocationOnScreen();
		Robot robot = new Robot();
		// Moves the real pointer 5 px inside the label; the second click below reuses that
		// position.
		robot.mouseMove(p.x + 5, p.y + 5);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		answer("Meeting has not yet started.", null, "OK");

		share(a);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		// Sharing has begun, so the same click must raise no dialog.
		Thread.sleep(2000); // now it opens the list in the browser
		assertNull(Harness.dialog("Meeting has not yet started."));
	}

	@Test
	void appletHostGivesTheOldWindowItsParameters() throws Exception {
		// The stub files viewer reports under the key without hyphens, which is "989876765454"
		// here.
		String key = share(open("pd=9898-7676-5454"));
		SmpcAppletOld old = open(SmpcAppletOld.class, () -> AppletHost.host("as=1", "k=" + key, "sbl=Share",
				"vbl=Look", "vsurl=http://www1.remotedesk.example/vs.php"));
		assertEquals("Share", ((AbstractButton) get(old, "butShow")).getText());
		assertEquals("Look", ((AbstractButton) get(old, "butView")).getText());
		// Waits until this machine's host name appears among the meeting's viewers.
		until("the viewer's report", () -> stub.viewers.getOrDefault("989876765454", List.of())
				.contains(Utils.getLocalHostname()), 30);
	}

	@Test
	void policyServerAnswersWithThePolicy() throws Exception {
		// Starts PolicyServer's main without an argument in a child JVM from target/classes. The
		// test expects the port 843 listener to close each connection without data while the
		// process stays alive.
		Process main = new ProcessBuilder(ProcessHandle.current().info().command().get(), "-cp", "target/classes",
				PolicyServer.class.getName()).redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start(); // no argument
		try {
			until("the listener to close a connection", () -> {
				try (Socket s = new Socket("127.0.0.1", 843)) {
					s.setSoTimeout(3000);
					return s.getInputStream().read() == -1;
				} catch (ConnectException e) {
					return false;
				}
			}, 20);
			assertTrue(main.isAlive());
		} finally {
			// Ending the child frees port 843 for the in-thread server below.
			main.destroy();
			main.waitFor(10, TimeUnit.SECONDS);
		}

		// Daemon, so the listener cannot keep the test JVM alive; until retries while the listener
		// is not yet up.
		Thread server = new Thread(PolicyServer::startPolicyServer);
		server.setDaemon(true);
		server.start();
		String[] policy = { "" };
		until("the policy", () -> {
			try (Socket s = new Socket("127.0.0.1", 843)) {
				policy[0] = new String(s.getInputStream().readAllBytes());
			} catch (Exception e) {
			}
			return !policy[0].isEmpty();
		}, 10);
		// The policy must allow any domain to reach port 5910.
		assertTrue(policy[0].contains("<allow-access-from domain=\"*\" to-ports=\"5910\"/>"), policy[0]);
	}
}
