package com.seltador.stubs;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

import com.seltador.SmpcAppletOld;

/*
 * STAND-IN for the browser that hosts the old window as an applet: a frame, the applet's parameters
 * from key=value arguments, then init() and start().
 */
public class AppletHost implements AppletStub {
	private final Map<String, String> parameters = new HashMap<>();

	public static SmpcAppletOld host(String... args) {
		AppletHost host = new AppletHost();
		for (String arg : args) {
			int eq = arg.indexOf('=');
			if (eq > 0)
				host.parameters.put(arg.substring(0, eq), arg.substring(eq + 1));
		}
		SmpcAppletOld applet = new SmpcAppletOld();
		applet.setStub(host);
		JFrame frame = new JFrame("Applet host");
		frame.getContentPane().add(applet);
		frame.setSize(525, 235);
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.setVisible(true);
		applet.init();
		applet.start();
		frame.validate();
		return applet;
	}

	public static void main(String[] args) {
		host(args);
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return getCodeBase();
	}

	public URL getCodeBase() {
		try {
			return new URL("http://remotedesk.example/");
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int width, int height) {
	}
}
