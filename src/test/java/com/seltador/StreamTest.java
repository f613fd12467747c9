package com.seltador;

import static com.seltador.Harness.edt;
import static com.seltador.Harness.get;
import static com.seltador.Harness.open;
import static com.seltador.Harness.running;
import static com.seltador.Harness.stub;
import static com.seltador.Harness.until;
import static com.seltador.ShareViewTest.share;
import static com.seltador.WindowTest.click;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/* Streaming the shared screen to the web image server, remote control, viewer reports */
class StreamTest {
	@AfterEach
	void close() throws Exception {
		Harness.closeAll();
	}

	static String imageServer() throws Exception {
		return "http://127.0.0.1:" + stub().port() + "/htv1/ims.jsp";
	}

	static void queue(String key, String event) throws Exception {
		Utils.getUrlData(imageServer() + "?k=" + key + "&e=" + URLEncoder.encode(event, StandardCharsets.UTF_8));
	}

	static boolean sameAsDisplay(String key) throws Exception {
		BufferedImage screen = stub.screens.get(key);
		Rectangle all = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
		BufferedImage display = new Robot().createScreenCapture(all);
		return screen != null && Arrays.equals(screen.getRGB(0, 0, all.width, all.height, null, 0, all.width),
				display.getRGB(0, 0, all.width, all.height, null, 0, all.width));
	}

	@Test
	void sharingStreamsChangedTilesUntilStop() throws Exception {
		SmpcApplet plain = open("dnc=1");
		share(plain);
		assertTrue(Harness.logged("SmpcView NOT started"));
		click(plain, "butStop");

		SmpcApplet a = open("smpcviewurl=" + imageServer(), "dnc=1");
		String key = share(a);
		until("the composed screen", () -> sameAsDisplay(key), 30);
		int round = Const.tilesX * Const.tilesY, sent = stub.tiles.size();
		assertEquals(round, new HashSet<>(stub.tiles.subList(0, round)).size());
		Thread.sleep(3000); // about three rounds: only changed tiles are sent again
		assertTrue(stub.tiles.size() - sent < round, "tiles sent again: " + (stub.tiles.size() - sent));

		SmpcScreenHost host = a.launchStart.smpcScreenHost;
		click(a, "butStop");
		until("the stream to end", () -> !host.isAlive(), 10);
	}

	@Test
	void queuedEventsControlTheHostOnlyWithFullControl() throws Exception {
		SmpcApplet a = open("smpcviewurl=" + imageServer(), "dnc=1");
		String key = share(a);
		queue(key, "m 300 300");
		until("the pointer", () -> MouseInfo.getPointerInfo().getLocation().equals(new Point(300, 300)), 20);

		JTextField box = get(a, "txtFieldPassword");
		Point p = box.getLocationOnScreen();
		queue(key, "c " + (p.x + 5) + " " + (p.y + 5));
		until("the click", box::hasFocus, 20);
		queue(key, "k " + KeyEvent.VK_A);
		until("typing", () -> "a".equals(box.getText()), 20);
		click(a, "butStop");

		SmpcApplet viewOnly = open("smpcviewurl=" + imageServer(), "dnc=1", "fc=0");
		String viewOnlyKey = share(viewOnly);
		queue(viewOnlyKey, "m 20 20");
		until("the events to be taken", () -> stub.events.get(viewOnlyKey).isEmpty(), 20);
		Thread.sleep(1000);
		assertNotEquals(new Point(20, 20), MouseInfo.getPointerInfo().getLocation());
	}

	@Test
	void openViewerReportsItselfToTheViewerList() throws Exception {
		String vsurl = "http://www1.remotedesk.example/vs.php";
		share(open("pd=5656-7878-9090"));
		SmpcApplet v = open("vsurl=" + vsurl);
		JTextField box = get(v, "txtFieldPassword");
		edt(() -> box.setText("5656-7878-9090"));
		click(v, "butView");
		String host = Utils.getLocalHostname();
		until("the report", () -> stub.viewers.getOrDefault("565678789090", java.util.List.of()).contains(host), 30);
		assertEquals(host, Utils.getUrlData(vsurl + "?task=guc&npak=565678789090"));
		assertFalse(Utils.getUrlData(vsurl + "?task=guc&npak=000000000000").contains(host));

		running("xtightvncviewer").forEach(ProcessHandle::destroy);
		try (ServerSocket down = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) { // fails each report
			AtomicInteger reports = new AtomicInteger();
			new Thread(() -> {
				try {
					for (;; reports.incrementAndGet())
						down.accept().close();
				} catch (IOException e) {
				}
			}).start();
			SmpcApplet failing = open("vsurl=http://127.0.0.1:" + down.getLocalPort() + "/vs.php");
			JTextField failingBox = get(failing, "txtFieldPassword");
			edt(() -> failingBox.setText("5656-7878-9090"));
			click(failing, "butView");
			until("a report", () -> reports.get() > 0, 30);
			Thread.sleep(3000);
			assertTrue(reports.get() <= 2, reports + " reports"); // the next after 10 s
		}
	}
}
