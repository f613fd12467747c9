package com.seltador;

import static com.seltador.Harness.answer;
import static com.seltador.Harness.get;
import static com.seltador.Harness.greeting;
import static com.seltador.Harness.later;
import static com.seltador.Harness.open;
import static com.seltador.Harness.running;
import static com.seltador.Harness.stub;
import static com.seltador.Harness.until;
import static com.seltador.WindowTest.click;
import static com.seltador.WindowTest.showing;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/* Share, stop and view through the stub relay, port manager and remote DB */
class ShareViewTest {
	@AfterEach
	void close() throws Exception {
		Harness.closeAll();
	}

	/** Presses the show button and waits for the key in the password box */
	static String share(Object applet) throws Exception {
		click(applet, "butShow");
		return shared(applet);
	}

	static String shared(Object applet) throws Exception {
		JTextField box = get(applet, "textSharePass");
		until("a key", () -> box.isShowing() && box.getText().matches("[0-9-]{12,}"), 60);
		return box.getText();
	}

	static void endViewer(ConnectManager view) throws Exception {
		until("the viewer", view::isViewerActive, 30);
		Thread.sleep(3000); // it stays: the VNC server took the password
		assertTrue(view.isViewerActive());
		running("xtightvncviewer").forEach(ProcessHandle::destroy);
		until("the viewer to end", () -> !view.isViewerActive(), 20);
	}

	@Test
	void shareShowsTheKeyAndTunnelsTheRelayPortToTheVncServer() throws Exception {
		String pm1 = Const.PORT_MANAGER_URL_BAK1;
		SmpcApplet a = open("sa=boss@example.org", "fc=0", "urlpm1=http://127.0.0.1:1/down.php"); // the next one answers
		String key = share(a);
		Const.PORT_MANAGER_URL_BAK1 = pm1;
		assertTrue(key.matches("\\d{5}-\\d{8}"), key);
		assertTrue(showing(a, "butStop") && showing(a, "butInviteIcon"));
		until("the status", () -> SmpcApplet.statusTextField.getText().contains("Screen sharing started"), 10);
		assertEquals("RFB", greeting(key));
		assertEquals("boss@example.org", stub.meetings.get(key).get("sa"));
		assertFalse(running("-viewonly").isEmpty());
	}

	@Test
	void stopAsksThenEndsTheConnectionAndTheVncServer() throws Exception {
		SmpcApplet a = open("pd=11111-22222222");
		assertEquals("11111-22222222", share(a));
		AbstractButton stop = get(a, "butStop");
		later(stop::doClick);
		answer("stop sharing", null, "Cancel");
		assertTrue(a.connectShow.isHostSSHConnectionActive());
		later(stop::doClick);
		answer("stop sharing", null, "OK");
		until("the share to end", () -> running("x11vnc").isEmpty() && !stub.meetings.containsKey("11111-22222222"), 20);
		assertFalse(a.connectShow.isHostSSHConnectionActive());
		assertTrue(showing(a, "butShow") && !showing(a, "butStop") && !showing(a, "textSharePass"));

		a.cmdParameters.put("dnc", "1");
		assertEquals("RFB", greeting(share(a)));
		Harness.edt(stop::doClick);
		until("the share to end at once", () -> running("x11vnc").isEmpty(), 20);
	}

	@Test
	void viewOpensTheViewerOnTheSharedScreenAndReportsItsEnd() throws Exception {
		SmpcApplet host = open("pd=1234-5678-9012");
		share(host);
		SmpcApplet v = open();
		JTextField box = get(v, "txtFieldPassword");
		Harness.edt(() -> {
			box.setText("");
			box.postActionEvent();
		});
		assertTrue(SmpcApplet.statusTextField.getText().contains("Invalid password"));

		Harness.edt(() -> box.setText("00000-00000000"));
		later(box::postActionEvent);
		answer("Check the password", null, "OK");

		Harness.edt(() -> box.setText("123456789012"));
		click(v, "butView");
		endViewer(v.connectView);
		until("eov", () -> stub.actions.contains("eov 1234-5678-9012"), 30);
	}

	@Test
	void autoStartSharesOrViewsAndTheCommandLineViewerViews() throws Exception {
		String key = shared(open("as=1", "pd=55555-66666666"));
		endViewer(open("as=1", "k=" + key).connectView);
		SmpcApplet unknownKey = open("as=1", "k=00000-00000000");
		answer("Check the password", null, "OK");
		until("the status", () -> SmpcApplet.statusTextField.getText().contains("Check Password or Meeting may not have started."), 20);
		AbstractButton view = get(unknownKey, "butView");
		until("View enabled again", view::isEnabled, 20);
		SmpcApplet viewButton = open("ac=viewRemotePC", "k=" + key); // acts as the view button: k with any text typed
		assertTrue(Harness.logged("Invalid password"));
		JTextField box = get(viewButton, "txtFieldPassword");
		Harness.edt(() -> {
			box.setText("x");
			box.postActionEvent();
		});
		endViewer(viewButton.connectView);
		Path vncLog = Path.of(Const.tmpDirOSX, "remotedesk-vnc.log");
		int seen = (int) Files.size(vncLog);
		SmpcApplet wrongPass = open("as=1", "k=" + key, "hau=99999-99999999");
		until("the refusal", () -> new String(Files.readAllBytes(vncLog), StandardCharsets.ISO_8859_1)
				.indexOf("password check failed", seen) >= 0, 30);
		until("the refused viewer to end", () -> !wrongPass.connectView.isViewerActive(), 20);

		CompletableFuture<Void> cli = CompletableFuture.runAsync(() -> ConnectManager.main(new String[] { "-view", key }));
		until("the viewer", () -> !running("xtightvncviewer").isEmpty(), 30);
		assertFalse(cli.isDone());
		running("xtightvncviewer").forEach(ProcessHandle::destroy);
		cli.get(20, TimeUnit.SECONDS);
		ConnectManager.main(new String[] { "-view", "00000-11111111" });
		assertTrue(Harness.logged("Check Password or Meeting may not have started."));

		Harness.closeAll();
		shared(open("ac=showMyPC"));
	}

	@Test
	void lostRelayIsStartedAgainAndFreeSessionsEnd() throws Exception {
		stub().accounts.put("acme", Map.of());
		SmpcApplet refused = open("ci=unknown");
		click(refused, "butShow");
		until("refusal", () -> showing(refused, "butShow") && !showing(refused, "butStop"), 30);
		assertTrue(stub.meetings.isEmpty() && running("x11vnc").isEmpty());

		SmpcApplet account = open("ci=acme");
		String key = share(account);
		stub.relay.getActiveSessions().forEach(s -> s.close(true));
		until("the restart", () -> Harness.logged("startShow restart=true"), 60);
		assertEquals(key, shared(account));
		assertEquals("RFB", greeting(key));
		Harness.closeAll();

		stub.setFreeSeconds(45);
		try {
			SmpcApplet free = open();
			String freeKey = share(free);
			stub.relay.getActiveSessions().forEach(s -> s.close(true));
			until("a new key", () -> !freeKey.equals(shared(free)), 60);
			answer("Your free session has ended.", null, "OK"); // at the first 40 s check past 45 s: up to 80 s after a quick restart
			assertTrue(showing(free, "butShow"));
			assertFalse(free.connectShow.isHostSSHConnectionActive());
		} finally {
			stub.setFreeSeconds(3600);
		}
	}

	@Test
	void oldWindowSharesStopsAndViews() throws Exception {
		SmpcAppletOld old = Harness.openOld();
		String key = share(old);
		assertEquals("RFB", greeting(key));
		SmpcAppletOld v = Harness.openOld();
		AbstractButton view = get(v, "butView");
		later(view::doClick);
		answer("Get password from Presenter", key, "OK");
		endViewer(v.connectView);
		v.setAction("downloadAndRunOnMac", key);
		until("the command-line viewer", () -> !running("xtightvncviewer").isEmpty(), 30);
		running("xtightvncviewer").forEach(ProcessHandle::destroy);
		click(old, "butStop");
		until("the share to end", () -> running("x11vnc").isEmpty(), 20);
		assertTrue(((AbstractButton) get(old, "butShow")).isEnabled());
	}
}
