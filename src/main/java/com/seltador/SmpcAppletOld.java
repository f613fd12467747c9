/*
 * A Swing applet, also runnable in a frame through main, that lets a user share this screen (host)
 * or view a remote one, using one ConnectManager for each role. init copies server settings into
 * Const, builds a fixed-layout panel in jbInit, starts a single polling thread that acts on
 * commands passed to setAction, and then runs autoexec, which can start hosting, viewing or a
 * download from the parameters alone. Hosting runs in a LaunchShow thread that reports back
 * through meetingStartedCallback, and stopSharing undoes it. Viewing runs in a LaunchViewer
 * thread. Every parameter read goes through getParameter, which checks cmdParameters first.
 */
package com.seltador;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;

/**
 * It listens to its own buttons as ActionListener, runs the background action loop as Runnable,
 * and takes clicks on lbShow as MouseListener.
 */
public class SmpcAppletOld extends JApplet implements ActionListener, Runnable, MouseListener {

	private static final long serialVersionUID = -5548849009344481051L;

	private JPanel jPanel1 = null;

	/**
	 * Static so that the static logMsg can write to it from any thread. It stays null until jbInit
	 * creates it, so earlier messages only reach the debug log.
	 */
	public static JTextField statusTextField = null;
	  
	public JCheckBox checkBoxControl = null;

	/**
	 * Static, and shown only by showOnlyProgessBar when "dr" is "1".
	 */
	public static JProgressBar progressBar = null;

	private JButton butShow = null;

	private JButton butStop = null;

	private JLabel labelSharePass = null;

	private JTextField textSharePass = null;

	private JButton butView = null;
	private JLabel lbShow = null;
	private JLabel lbView = null;
	
	/**
	 * Volatile because setAction writes these on the caller's thread and the run loop reads them
	 * on its own thread once a second.
	 */
	public volatile static String doAction = "";
	public volatile static String doActionData = "";
	/**
	 * Static so that only the first init in the JVM starts the polling thread. Later instances
	 * share that one loop.
	 */
	public static boolean startThread = true;
	/**
	 * Entries here override the applet's own parameters in getParameter.
	 */
	public static HashMap cmdParameters = new HashMap();
	public boolean javaVersion = false;
	int totalAttempts = 0;
	int ALLOWED_ATTEMPTS = 3;
	boolean logp = false;
	String fs = "";
	boolean fk = false;
	
	public static String getVersion() {
		return Const.VERSION;
	}
	
	/**
	 * Const must be filled before jbInit, which tests Const.VSURL. jbInit must run before
	 * autoexec, which uses the widgets and the connection managers.
	 */
	public void init() {
		// Set before any connection is made, so the TLS handshakes made later by this JVM omit the
		// server name indication extension.
		System.setProperty("jsse.enableSNIExtension", "false");
		
		// Stays null when there is no document base, for example when started from main.
		try {
			strCodebase = String.valueOf(this.getDocumentBase());
		} catch (Exception e) {
		}
				
		try {
			// Each URL keeps its Const default when the parameter is absent. VSURL has no default,
			// so it is null without "vsurl", and that selects the plain show image with no click
			// handler.
			Const.PORT_MANAGER_URL = getParameter("urlpm") != null ? getParameter("urlpm") : Const.PORT_MANAGER_URL;
			Const.PORT_MANAGER_URL_BAK1 = getParameter("urlpm1") != null ? getParameter("urlpm1") : Const.PORT_MANAGER_URL_BAK1;
			Const.PORT_MANAGER_URL_BAK2 = getParameter("urlpm2") != null ? getParameter("urlpm2") : Const.PORT_MANAGER_URL_BAK2;
			Const.REMOTE_DB_URL = getParameter("urlrdb") != null ? getParameter("urlrdb") : Const.REMOTE_DB_URL;
			Const.REMOTE_DB_URL_BAK = getParameter("urlrdb1") != null ? getParameter("urlrdb1") : Const.REMOTE_DB_URL_BAK;
			Const.OK_TEST_SERVER = getParameter("oksrv") != null ? getParameter("oksrv") : Const.OK_TEST_SERVER;
			Const.VSURL = getParameter("vsurl");
			ci = getParameter("ci");
			imgURL = getParameter("imageFile");
			if("1".equals(getParameter("logp"))) {
				logp = true; 
			}
			if("1".equals(getParameter("fk"))) {
				fk = true; 
			}
			fs = getParameter("fs");
			javaVersion = "1".equals(getParameter("jv"));
			jbInit();
			if (startThread) {
				startThread = false;
				new Thread(this).start();
			}
			
			autoexec();

			Utils.logDebug("ci: " + ci);
			Utils.logDebug("jv: " + javaVersion);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public SmpcAppletOld() {
		Utils.logDebug("SmpcApplet created");
	}

	/**
	 * Writes the shared static fields, even though it goes through this. It always returns true,
	 * and the run loop acts on the command within about a second.
	 */
	public boolean setAction(String action, String actionData) {
		this.doAction = action;
		this.doActionData = actionData;
		Utils.logDebug("setAction called");
		return true;
	}

	public boolean isAppletLoaded() {
		return true;
	}

	/**
	 * Both stop and destroy close any hosting session, so leaving the page ends sharing.
	 */
	public void stop() {
		stopSharing();
	}

	public void destroy() {
		stopSharing();
	}

	/**
	 * Loops forever at one pass per second. "download" is not cleared, so the file is fetched
	 * again on every pass until setAction sets another action. "downloadAndRun" and the Mac action
	 * are cleared after one pass.
	 */
	public void run() {
		String localSmpcFile = System.getProperty("user.home") + "/"
				+ "ShowMyPCSSH.exe";
		Utils.logDebug("thread started");
		while (true) {
			Utils.logDebug("thread running doAction=" + doAction);
			if ("download".equals(this.doAction)) {
				Utils.download("http://download3.screenshare.example/ShowMyPCSSH.exe",
						localSmpcFile);
			}
			if ("downloadAndRun".equals(this.doAction)) {
				Utils.download("http://download3.screenshare.example/ShowMyPCSSH.exe",
						localSmpcFile);
				launchShowMyPC(localSmpcFile);
				this.doAction = "";
			}
			if ("downloadAndRunOnMac".equals(this.doAction)) {
				// The Mac action downloads nothing and hands doActionData to ConnectManager.main
				// as the argument to "-view".
				ConnectManager.main(new String[] { "-view", this.doActionData });
				this.doAction = "";
				this.doActionData = "";
			}

			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				Utils.logDebug(e);
			}
		}
	}

	/**
	 * Prefixes the current Date text. Static so that worker threads and the inner classes can
	 * report progress.
	 */
	public static void logMsg(Object obj) {
		String str = new Date() + " " + obj; 
		Utils.logDebug(str);
		if (statusTextField != null) {
			statusTextField.setText(str);
		}
	}

	/**
	 * The one-element array runs the path as a single program name without splitting it on spaces.
	 * A launch failure is only logged.
	 */
	public static void launchShowMyPC(String command) {
		try {
			Runtime.getRuntime().exec(new String[] { command });
		} catch (Exception e) {
			Utils.logDebug(e);
		}
	}

	/**
	 * The panel has a null layout, so every component needs explicit bounds. Most default
	 * positions are derived from components placed earlier, so the order of the blocks below
	 * matters.
	 */
	private void jbInit() throws Exception {
		jPanel1 = new JPanel();
		jPanel1.setBounds(new Rectangle(0, 0, 300, 140));
		jPanel1.setLayout(null);
		jPanel1.setBorder(BorderFactory.createEtchedBorder(BevelBorder.LOWERED));
		jPanel1.setBackground(new Color(255, 255, 255));

		// "hl" equal to "1" suppresses the logo. Any failure in the lookup keeps the logo.
		boolean showLogo = true;
		try {
			if ((getParameter("hl") != null)
					&& (getParameter("hl").equals("1"))) {
				showLogo = false;
			}
		} catch (Exception e) {
		}

		if (showLogo) {
			try {
				// An empty imageFile falls back to a fixed image URL. If the image cannot be
				// built, the failure is logged and the panel has no logo.
				if(Utils.isEmpty(imgURL)) {
					imgURL = "http://images.screenshare.example/images/logo-210-47.gif";
				}
				JLabel jLogo = new JLabel(new ImageIcon(new URL(imgURL)),
						JLabel.LEFT);
				jLogo.setBounds(new Rectangle(1, 1, 400, 60));
				jPanel1.add(jLogo);
			} catch (Exception e) {
				Utils.logDebug(e);
			}
		}

		boolean dispShowLogo = true;
		try {
			if ((getParameter("dsl") != null)
					&& (getParameter("dsl").equals("0"))) {
				dispShowLogo = false;
			}
		} catch (Exception e) {
		}

		try {
			// With VSURL set, the label is clickable and a click reaches openBrowserLink through
			// mouseClicked.
			if(Const.VSURL!=null) {
				lbShow = new JLabel(Utils.getImageIconResource("viewlist.jpg"));
				lbShow.addMouseListener(this);
			} else {
				lbShow = new JLabel(Utils.getImageIconResource("show.jpg"));
			}
			
			// lbShow is always created and given bounds, even when "dsl" keeps it off the panel,
			// because later default positions read its bounds.
			if (getParameter("slc") != null) {
				lbShow.setBounds(Utils.getRectangleFromParams(getParameter("slc")));
			} else {
				lbShow.setBounds(new Rectangle(0, 70, 45, 40));
			}

			if (dispShowLogo) {
				jPanel1.add(lbShow);
			}
		} catch (Exception e) {
			Utils.logDebug(e);
		}

		boolean dispViewLogo = true;
		try {
			if ((getParameter("dvl") != null)
					&& (getParameter("dvl").equals("0"))) {
				dispViewLogo = false;
			}
		} catch (Exception e) {
		}

		// When "dvl" is "0", lbView stays null, which showOnlyProgessBar checks for.
		if (dispViewLogo) {
			try {
				lbView = new JLabel(Utils.getImageIconResource("view.jpg"));
				if (getParameter("vlc") != null) {
					lbView.setBounds(Utils.getRectangleFromParams(getParameter("vlc")));
				} else {
					// With default lbShow bounds of (0,70,45,40), this places lbView at (0,
					// 70+40+5 = 115, 45, 40).
					lbView.setBounds(new Rectangle(lbShow.getBounds().x,
							lbShow.getBounds().y + lbShow.getBounds().height
									+ 5, 45, 40));
				}

				jPanel1.add(lbView);
			} catch (Exception e) {
				Utils.logDebug(e);
			}
		}

		// Default: x = 0+45+5 = 50 and y = 70+5 = 75, giving (50,75,180,30). Most of the later
		// default bounds derive from these.
		butShow = new JButton();
		if (getParameter("sbc") != null) {
			butShow.setBounds(Utils.getRectangleFromParams(getParameter("sbc")));
		} else {
			butShow.setBounds(new Rectangle(lbShow.getBounds().x
					+ lbShow.getBounds().width + 5, lbShow.getBounds().y + 5,
					180, 30));
		}

		// Lookup order is startBtnNm, then sbl, then fixed text. An empty startBtnNm does not fall
		// through to sbl; it goes straight to the fixed text.
		String butShowStr = null;
		try {
			butShowStr = getParameter("startBtnNm");
		} catch (Exception ex) {
		}

		if (butShowStr == null) {
			try {
				butShowStr = getParameter("sbl");
			} catch (Exception ex) {
			}
		}

		if(butShowStr==null || "".equals(butShowStr)){
			butShowStr = "Show My PC Now";
		}
		
		
		butShow.setText(butShowStr);
		butShow.setActionCommand("showMyPC");
		butShow.addActionListener(this);
		
		
		// Checked by default. LaunchShow reads it once, when it is constructed, to choose full
		// control for that session.
		checkBoxControl = new JCheckBox();
		String checkControlText =  Utils.isEmpty(getParameter("cbtxt"))?"Give Full Control":getParameter("cbtxt");
		checkBoxControl.setText(checkControlText);
		checkBoxControl.setVisible(true);
		checkBoxControl.setBackground(Color.WHITE);
		checkBoxControl.setSelected(true);
		if (getParameter("cbc") != null) {
			checkBoxControl.setBounds(Utils.getRectangleFromParams(getParameter("cbc")));
		} else {
			// Defaults to x = 50+180+10 = 240, the same slot butStop uses. meetingStartedCallback
			// hides the checkbox when it shows the stop button.
			checkBoxControl.setBounds(new Rectangle(butShow.getBounds().x+butShow.getBounds().width+10, butShow.getBounds().y,
					150, 30));
		}		
		
		ImageIcon imgBtnStop = Utils.getImageIconResource("cancel.png");
		butStop = new JButton(imgBtnStop);
		butStop.setBounds(new Rectangle(butShow.getBounds().x+butShow.getBounds().width+10, butShow.getBounds().y, 30,
				30));
		butStop.setActionCommand("stop");
		butStop.addActionListener(this);
		butStop.setVisible(false);


		labelSharePass = new JLabel("Share Password", JLabel.RIGHT);
		Font f = new Font("Dialog", Font.PLAIN, 11);
		
		labelSharePass.setFont(f);
		labelSharePass.setVisible(false);
		// x = 240+30+10 = 280 with the defaults.
		labelSharePass.setBounds(new Rectangle(butStop.getBounds().x+butStop.getBounds().width+10, butShow.getBounds().y, 90,
				30));

		textSharePass = new JTextField();
		textSharePass.setText("");
		textSharePass.setVisible(false);
		// x = 280+90+3 = 373 and width 130, so the right edge is 503. That edge sets the widths of
		// the status field and the progress bar.
		textSharePass.setBounds(new Rectangle(labelSharePass.getBounds().x+labelSharePass.getBounds().width+3, butShow.getBounds().y, 130,
				30));

		butView = new JButton();
		if (getParameter("vbc") != null) {
			butView.setBounds(Utils.getRectangleFromParams(getParameter("vbc")));
		} else {
			// Default (50,120,180,30): butShow's x and size, at a fixed y.
			butView.setBounds(new Rectangle(butShow.getBounds().x, 120,
				butShow.getBounds().width, butShow.getBounds().height));
		}
		String viewBtnLabel = Utils.isEmpty(getParameter("vbl"))?"View Remote PC":getParameter("vbl");
		butView.setText(viewBtnLabel);
		butView.setActionCommand("viewRemotePC");
		butView.addActionListener(this);

		statusTextField = new JTextField();
		statusTextField.setEditable(false);
		statusTextField.setOpaque(false);
		statusTextField.setText("");
		if (getParameter("stc") != null) {
			statusTextField.setBounds(Utils.getRectangleFromParams(getParameter("stc")));
		} else {
			// Default y = 120+30+15 = 165 and width 503.
			statusTextField.setBounds(new Rectangle(3, butView.getBounds().y + butView.getBounds().height + 15,
					textSharePass.getBounds().x+textSharePass.getBounds().width, 30));
		}
		
		progressBar = new JProgressBar(0, 100);
		progressBar.setValue(0);
		progressBar.setStringPainted(true);
		// Default (13, 75+30-10 = 95, 503-20 = 483, 30), overlapping the row of buttons, which
		// showOnlyProgessBar hides.
		progressBar.setBounds(new Rectangle(new Rectangle(13, butShow.getBounds().y + butShow.getBounds().height-10, 
				textSharePass.getBounds().x+textSharePass.getBounds().width-20, 30)));
		progressBar.setVisible(false);		

		try {
			// "sh" equal to "1" hides the hosting controls and "0" hides the viewing ones. Any
			// other value keeps both.
			if ("1".equals(getParameter("sh"))) {
				butShow.setVisible(false);
				lbShow.setVisible(false);
				checkBoxControl.setVisible(false);
			}
		} catch (Exception e) {
		}

		try {
			if ("0".equals(getParameter("sh"))) {
				butView.setVisible(false);
				lbView.setVisible(false);
			}
		} catch (Exception e) {
		}
		
		// "fc" equal to "0" starts the checkbox unchecked. "fcv" equal to "0" hides it, and it
		// also stops stopSharing from re-checking it.
		try {
			if ("0".equals(getParameter("fc"))) {
				checkBoxControl.setSelected(false);
			}
		} catch (Exception e) {
		}
		try {
			if ("0".equals(getParameter("fcv"))) {
				checkBoxControl.setVisible(false);
			}
		} catch (Exception e) {
		}
		
		// With all defaults this is 3+503+3 = 509 wide and 165+30+3 = 198 high.
		setSize(statusTextField.getBounds().x+statusTextField.getBounds().width+3,
				statusTextField.getBounds().y+statusTextField.getBounds().height+3);

		jPanel1.add(butShow);
		jPanel1.add(butStop);
		jPanel1.add(labelSharePass);
		jPanel1.add(textSharePass);
		jPanel1.add(butView);
		jPanel1.add(statusTextField);
		jPanel1.add(checkBoxControl);
		jPanel1.add(progressBar);

		// Runs after every component exists, because it hides them all.
		if("1".equals(this.getParameter("dr"))) {
			showOnlyProgessBar(); 
		}
		
		setContentPane(jPanel1);

		// Both managers get ci as clientId. LaunchShow's auto-restart loop runs only when that
		// value is non-empty.
		try {
			connectShow.initHostShutDownHook();
			connectView.clientId = ci;
			connectShow.clientId = ci;

			Utils.logDebug("ci: " + ci + " Loaded");
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The first message that can reach the status field, since that field now exists.
		logMsg("Version: "+ getVersion() + " Loaded");
	}

	/**
	 * connectShow serves hosting (LaunchShow, stopSharing) and connectView serves viewing. Each is
	 * created with the applet.
	 */
	ConnectManager connectShow = new ConnectManager();
	ConnectManager connectView = new ConnectManager();
	/**
	 * Holds the last key used, and prefills the password prompt in actionPerformed.
	 */
	String strCacheKey = "";
	String strCodebase = null;
	public String ci = null;
	public String imgURL = null;
	
	/**
	 * With "as" equal to "1" and a non-blank "k": if "hau" is given, it views with that password
	 * on the calling thread; otherwise it starts a LaunchViewer. With "as" equal to "1" and no
	 * key, it starts hosting.
	 */
	void autoexec() {
		String strKey = getParameter("k");
		String hostPass = getParameter("hau");
		if(getParameter("as")!=null && "1".equals(getParameter("as")) && strKey!=null && !"".equals(strKey.trim())) {
			try {
				strCacheKey = strKey;
				if(hostPass!=null && !"".equals(hostPass.trim())) {
					connectView.startView(strKey, hostPass);
				} else {
					if(!Utils.isEmpty(strKey)) {
						LaunchViewer launchViewer = new LaunchViewer(strKey);
						launchViewer.start();
					}
				}
			} catch (Exception e1) {
				logMsg(e1);
			}
		} else {
			if("1".equals(getParameter("as"))) {
				startHost();
			}
		}
		
		// With a null event, only the "ac" parameter checks in actionPerformed can fire, so this
		// applies that parameter at startup.
		actionPerformed(null);
		
		// Runs the download on its own thread so that init returns. The file name in "fl" is
		// appended to a fixed base URL.
		if("1".equals(getParameter("dr")) && getParameter("fl")!=null && !"".equals(getParameter("fl"))) {
			logMsg("Downloading...");
			progressBar.setValue(5);
			 
			class DownloadThread extends Thread {
				public void run() { 
					String localSmpcFile = System.getProperty("user.home") + "/"
						+ "ShowMyPCSSH.exe";
					Utils.download("http://screenshare.example/"+getParameter("fl"), localSmpcFile);
					logMsg("Downloading Complete.");
					// Only the presence of the file is checked, so a copy left from an earlier run
					// is launched as well.
					boolean exists = (new File(localSmpcFile)).exists();
					if(exists) {
						logMsg("Launching...");
						launchShowMyPC(localSmpcFile);
						logMsg("Launch Initiated.");
					} else {
						logMsg("Could not start program.");
					}
				};
			}

			DownloadThread downloadThread = new DownloadThread();
			downloadThread.start();
			
		}
	}

	/**
	 * Repaints and revalidates the applet every second. applet is never reset, so each instance
	 * loops for the life of the process, and each startHost or view action starts a new one.
	 */
	class AppletRefresh extends Thread {
		Applet applet = null;
		public AppletRefresh() {
		}
		public AppletRefresh(Applet app) {
			applet = app;
		}
		public void run() {
			while(applet!=null) {
				try {
					applet.repaint();
					SmpcAppletOld.this.validate();
					Thread.sleep(1000);
				} catch (Exception e) {
					logMsg(e);
				}
			}
		}
	}

	/**
	 * Hides every control except the progress bar and the status field.
	 */
	private void showOnlyProgessBar() {
		progressBar.setVisible(true);

		butShow.setVisible(false);
		butStop.setVisible(false);
		labelSharePass.setVisible(false);
		labelSharePass.setVisible(false);
		textSharePass.setVisible(false);
		butView.setVisible(false);

		checkBoxControl.setVisible(false);
		labelSharePass.setVisible(false);

		lbShow.setVisible(false);
		if(lbView!=null) {
			lbView.setVisible(false);
		}
	}

	/**
	 * Each widget is null-checked because stop or destroy can arrive before jbInit has built the
	 * panel. It restores the idle UI and closes the host connection. It then stops the LaunchShow
	 * thread and drops the reference, so the next startHost builds a fresh one.
	 */
	public void stopSharing() {
		logMsg("Closing Connection");
		if(butShow!=null) {
			butShow.setEnabled(true);
		}
		
		if(butStop!=null) {
			butStop.setVisible(false);
		}
		
		if(labelSharePass!=null) {
			labelSharePass.setVisible(false);
		}
		if(textSharePass!=null) {
			textSharePass.setVisible(false);
		}
		
		if(connectShow!=null) {
			connectShow.closeHostConnection();
		}
		
		if(!"0".equals(getParameter("fcv"))) {
			if(checkBoxControl!=null) {
				checkBoxControl.setSelected(true);
			}
		}
		if(launchStart!=null) {
			// This sets a flag that the auto-restart loop sees only after its current 40-second
			// sleep.
			launchStart.stopThread();
		}
		launchStart = null;
		logMsg("Connection Closed");
	}
	
	/**
	 * A null key means no start attempt succeeded, so the UI returns to idle. Otherwise the
	 * checkbox slot changes to the stop button, and the key is shown as the share password.
	 */
	public void meetingStartedCallback(String sharedKey) {
		if(sharedKey==null) {
			stopSharing();
		} else {
			checkBoxControl.setVisible(false);
			textSharePass.setText(sharedKey);
			textSharePass.setVisible(true);
			labelSharePass.setVisible(true);
			butStop.setVisible(true);
			
			butShow.setEnabled(false);
			logMsg("Meeting Started");
		}
	}


	LaunchShow launchStart = null;
	String MSG_GENERATING = "Generating...";
	/**
	 * The placeholder text lets openBrowserLink tell that no key exists yet. If creating or
	 * starting the thread throws, stopSharing puts the UI back.
	 */
	public void startHost() {
		logMsg("Starting ShowMyPC Host...");
		AppletRefresh appRefresh = new AppletRefresh(this);
		appRefresh.start();
		Thread.yield();
		repaint();
		
		try {
			butShow.setEnabled(false);
			textSharePass.setText(MSG_GENERATING);
			launchStart = new LaunchShow(this);
			launchStart.start();
		} catch(Exception ex) {
			logMsg(ex);
			stopSharing();
		}
	}

	/**
	 * Acts only once the password field is visible and holds a real key. The browser URL carries
	 * the admin key that Utils derives from the shown key.
	 */
	void openBrowserLink() {
		if(textSharePass.isVisible() && !MSG_GENERATING.equals(textSharePass.getText())) {
			URI uri = null;
			String np = textSharePass.getText();
			try {
	            uri = new URI(Const.VSURL+"?task=guc&npak="+Utils.getAdminKey(np));
	        } catch ( URISyntaxException e1 ) {
	            e1.printStackTrace();
	        }
	        try {
	            Desktop.getDesktop().browse( uri );
	        } catch ( Exception e1 ) {
	            e1.printStackTrace();
	        }
		} else {
			JOptionPane.showMessageDialog(this, "Meeting has not yet started.");
		}
	}
	
	/**
	 * Every parameter read in this class comes through here. A cmdParameters entry wins, and any
	 * exception from the applet lookup is swallowed and returns null.
	 */
	public String getParameter(String name) {
		String ret = null;
		if(cmdParameters != null && name != null && cmdParameters.containsKey(name)) {
			return (String)cmdParameters.get(name);
		} else {
			try {
				ret = super.getParameter(name);
			} catch(Exception ex) {
			}
		}
		return ret;
	}
	  
	/**
	 * Called with null from autoexec. Because "ac" is checked on every call, a button click also
	 * repeats the action named in "ac".
	 */
	public void actionPerformed(ActionEvent e) {
		String osName = System.getProperty("os.name");
		logMsg(osName);
		 
		if((e!=null && e.getActionCommand().equals("stop"))) {
			stopSharing();
		}
		
		if((e!=null && e.getActionCommand().equals("showMyPC")) || "showMyPC".equals(getParameter("ac"))) {
			startHost();
		}
		
		if((e!=null && e.getActionCommand().equals("viewRemotePC"))|| "viewRemotePC".equals(getParameter("ac"))) {
				
			AppletRefresh appRefresh = new AppletRefresh(this);
			appRefresh.start();
			Thread.yield();
			
			try {
				String strKey = getParameter("k");
				// Prompts only when "k" is blank. Whatever the prompt returns replaces strCacheKey
				// for next time.
				if(strKey==null || "".equals(strKey.trim())) {
					strKey = JOptionPane.showInputDialog(this, "Get password from Presenter : ", strCacheKey);
				}
				strCacheKey = strKey;
				
				repaint();
				
				Thread.yield();
				if(!Utils.isEmpty(strKey)) {
					logMsg("Starting Viewer...");
					LaunchViewer launchViewer = new LaunchViewer(strKey);
					launchViewer.start();
				}
			} catch (Exception ex2) {
				logMsg(ex2);
			}
		}
	}

	/**
	 * Runs outside a browser. Without an applet stub, each parameter missing from cmdParameters
	 * reads as null, so the defaults apply.
	 */
	public static void main(String[] args) {
		try {
			JFrame frame = new JFrame("ShowMyPC");
			SmpcAppletOld smpcApp = new SmpcAppletOld();
			smpcApp.init();
			frame.getContentPane().add(smpcApp, BorderLayout.CENTER);
			if(Utils.isMac()) {
				frame.setSize(510, 220);
			} else {
				frame.setSize(525, 235);
			}
			frame.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
			frame.setVisible(true);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The view button stays disabled for the whole session, because addUserCountbyViewerAsThread
	 * blocks until the viewer is inactive.
	 */
	class LaunchViewer extends Thread {
		String strKeyTemp = ""; 
		public LaunchViewer(String strKey) {
			strKeyTemp = strKey;
		}
		public void run() {
			butView.setEnabled(false);
			boolean stateView = false;
			try {
				getParameter("cpv");
				stateView = connectView.startView(strKeyTemp);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if(stateView) {
				logMsg("ShowMyPC Viewer Started");
				
				addUserCountbyViewerAsThread();
				// Runs only after the reporting loop returns, that is, once viewing has ended.
				connectView.sendActionInfo("eov", strKeyTemp);
			} else {
				logMsg("Check Password or Meeting may not have started.");
			}
			butView.setEnabled(true);
		} 

		// Reports this viewer to the server every 10 seconds while the view is active
		public void addUserCountbyViewerAsThread() {
			// Falls back to a name that is unique by timestamp. It is computed once, so every
			// report in a session sends the same name.
			String localHostName = Utils.getLocalHostname() == null ? 
					("host-" + System.currentTimeMillis()) : 
					Utils.getLocalHostname();
			
			while (connectView.isViewerActive()) {
				try {
					// The seq value changes the URL on every report.
					String url = Const.VSURL + "?task=auc&npak=" + Utils.getAdminKey(strKeyTemp) + "&lh=" + localHostName + "&seq=" + System.currentTimeMillis();
					Utils.getUrlData(url);
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					Thread.sleep(10 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * The full-control choice is read from the checkbox once, when the thread is built.
	 */
	class LaunchShow extends Thread {
		SmpcScreenHost hostImageServer = null;
		SmpcAppletOld applet = null;
		boolean started = false;
		String key = null;
		 
		boolean continueThread = true;
		boolean showWithFullControl=true;
		
		public LaunchShow(SmpcAppletOld host) {
			applet = host;
			showWithFullControl = applet.checkBoxControl.isSelected();
		}
		 
		public void stopThread() {
			continueThread = false;
			if(hostImageServer!=null) {
				hostImageServer.stopSharing();
			}
		}
		
		/**
		 * The second call does something only if the first failed, since attemptStart checks
		 * started. That gives one retry before the key, possibly null, goes to the callback.
		 */
		public void run() {
			attemptStart();
			attemptStart();
			
			applet.meetingStartedCallback(key);
			
			// auto restart
			if(!Utils.isEmpty(connectShow.clientId)) {
				// Every 40 seconds it checks the SSH link and, if it is down, reconnects with the
				// same key, so the password the viewers hold stays valid. Only connectShow
				// restarts; hostImageServer is left running.
				while(continueThread) {
					if(!connectShow.isHostSSHConnectionActive()) {
						connectShow.closeHostConnection();
						started = false;
						try {
							key = connectShow.startShow(key, "", true, showWithFullControl);
							started = true;
						} catch (Exception e) {
							started = false;
							e.printStackTrace();
						}
					}
					try {
						Thread.sleep(40000);
					} catch (InterruptedException e) {  
					}
				}
			}
		}
		
		/**
		 * Runs in order: startShow, then stop any previous screen host, then read the server
		 * number that startShow produced and build the image server URL from it. started becomes
		 * true only after all of these succeed.
		 */
		void attemptStart() {
			if(!started) {
				try {
					String predefinedPass = applet.getParameter("pd");
					String sessionAlertEmail = applet.getParameter("sa");
					
					key = connectShow.startShow(predefinedPass, sessionAlertEmail, false, showWithFullControl);
					
					if(hostImageServer!=null) {
						hostImageServer.stopSharing();
						hostImageServer = null;
					}
					
					String srvNumForHost = connectShow.getServerNum();
 
					hostImageServer = new SmpcScreenHost();
					hostImageServer.setKey(key);
					hostImageServer.setImageServer("https://svr"+srvNumForHost+"ht.screenshare.example/htv1/ims.jsp");
					hostImageServer.start();
					
					started = true;
				} catch (Exception e) {
					started = false;
					logMsg(e);
				}
			}
		}
	}

	/**
	 * Registered only on lbShow, and only when VSURL is set. The other mouse events are ignored.
	 */
	public void mouseClicked(MouseEvent evt) {
		openBrowserLink();
	}
	public void mousePressed(MouseEvent evt) { 
	}
	public void mouseReleased(MouseEvent evt) { 
	}
	public void mouseEntered(MouseEvent evt) { 
	}
	public void mouseExited(MouseEvent evt) { 
	}
}
