/*
 * Runs as a daemon thread that captures the full screen once a second and splits it into
 * Const.tilesX by Const.tilesY tiles. Each tile whose pixels changed since it was last sent is
 * POSTed as a PNG, with its position and the screen size, to the image server. Every answer is
 * replayed as mouse and key events through Robot. setKey, setImageServer and setViewOnly feed the
 * loop, so they are set before start; stopSharing ends the loop and cuts the sleep short.
 */
package com.seltador;

import java.awt.AWTException;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.imageio.ImageIO;

/*
 * Streams the screen to a web image server as PNG tiles, about once a second, and replays the
 * input events the server answers with unless the session is view-only
 */
public class SmpcScreenHost extends Thread {
	private String key = "";
	private String imageServer = null;
	private boolean viewOnly = false;
	/**
	 * Volatile because stopSharing writes it from another thread.
	 */
	private volatile boolean sharing = true;
	/**
	 * Holds the last error's text, so a repeating error is logged once until a round succeeds.
	 */
	private String lastError = "";

	public SmpcScreenHost() {
		setDaemon(true);
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setImageServer(String url) {
		this.imageServer = url;
	}

	public void setViewOnly(boolean viewOnly) {
		this.viewOnly = viewOnly;
	}

	public void stopSharing() {
		sharing = false;
		interrupt();
	}

	public void run() {
		Robot robot;
		try {
			robot = new Robot();
		} catch (AWTException e) {
			Utils.logDebug(e);
			return;
		}
		// Holds the last pixels sent for each tile. The slots start null, so the first round sends
		// every tile.
		int[][] sent = new int[Const.tilesX * Const.tilesY][];
		while (sharing) {
			try {
				Rectangle screen = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
				BufferedImage shot = robot.createScreenCapture(screen);
				String size = "&sw=" + screen.width + "&sh=" + screen.height;
				boolean posted = false;
				for (int i = 0; i < sent.length && sharing; i++) {
					Rect r = tile(i, screen);
					int[] pixels = shot.getRGB(r.x, r.y, r.w, r.h, null, 0, r.w);
					if (Arrays.equals(pixels, sent[i]))
						continue;
					ByteArrayOutputStream png = new ByteArrayOutputStream();
					ImageIO.write(shot.getSubimage(r.x, r.y, r.w, r.h), "png", png);
					replay(robot, send("&x=" + r.x + "&y=" + r.y + "&w=" + r.w + "&h=" + r.h + size, png.toByteArray()));
					// Recorded only after the POST succeeded, so a tile whose POST failed is sent
					// again next round.
					sent[i] = pixels;
					posted = true;
				}
				// The empty POST still returns events, so input keeps working while the screen is
				// still.
				if (!posted && sharing) // nothing changed: ask for the queued events alone
					replay(robot, send(size, new byte[0]));
				lastError = "";
			} catch (Exception e) {
				// An error also ends the round, so the tiles after it wait for the next capture.
				if (!lastError.equals(e.toString()))
					Utils.logDebug("SmpcView: " + e);
				lastError = e.toString();
			}
			try {
				// stopSharing's interrupt ends the sleep early, and the loop test then sees
				// sharing false.
				sleep(1000L);
			} catch (InterruptedException e) {
			}
		}
		Utils.logDebug("SmpcView stopped");
	}

	/**
	 * The last column and row take the remainder. With a width of 1366 and 4 columns, w is 341,
	 * columns start at 0, 341, 682 and 1023, and the last one is 1366 - 1023 = 343 wide.
	 */
	private static Rect tile(int i, Rectangle screen) {
		int col = i % Const.tilesX, row = i / Const.tilesX;
		int w = screen.width / Const.tilesX, h = screen.height / Const.tilesY;
		Rect r = new Rect();
		r.x = col * w;
		r.y = row * h;
		r.w = col == Const.tilesX - 1 ? screen.width - r.x : w;
		r.h = row == Const.tilesY - 1 ? screen.height - r.y : h;
		return r;
	}

	private String send(String params, byte[] png) throws IOException {
		return Utils.post(imageServer + "?k=" + URLEncoder.encode(key, StandardCharsets.UTF_8) + params, png,
				"image/png");
	}

	/**
	 * Replays the events, one a line: "m X Y" moves the pointer, "c X Y" clicks, "k CODE" types a key
	 */
	private void replay(Robot robot, String events) {
		// View-only sessions still POST and receive events but drop them here.
		if (viewOnly)
			return;
		for (String line : events.split("\n")) {
			// An empty answer splits to [""] and matches no command. A bad number throws
			// NumberFormatException out to run, dropping the remaining events and tiles of that
			// round.
			String[] e = line.trim().split("\\s+");
			if ("m".equals(e[0]) || "c".equals(e[0])) {
				robot.mouseMove(Integer.parseInt(e[1]), Integer.parseInt(e[2]));
			}
			if ("c".equals(e[0])) {
				robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
				robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			} else if ("k".equals(e[0])) {
				robot.keyPress(Integer.parseInt(e[1]));
				robot.keyRelease(Integer.parseInt(e[1]));
			}
		}
	}
}
