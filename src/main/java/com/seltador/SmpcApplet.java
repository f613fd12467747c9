/*
 * A Swing applet, which can also run as a desktop application through main, builds a fixed-layout
 * panel for two jobs: hosting a screen-sharing session and viewing a remote one. Every setting is
 * read through the overridden getParameter, which checks cmdParameters first and then the applet
 * parameters; cmdParameters is filled from command-line pairs, an INI file and remotely fetched
 * settings. init captures standard output, builds the UI in jbInit, starts the polling thread
 * once, then runs autoexec. Hosting goes from startHost to a LaunchShow thread, which reports its
 * key through meetingStartedCallback, and stopSharing undoes it; viewing goes through a
 * LaunchViewer thread.
 */
package com.seltador;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.EtchedBorder;

/**
 * The single listener for the button action commands, the Runnable behind the one-second polling
 * loop, and the mouse listener for the lbShow label, which is only registered when Const.VSURL is
 * set.
 */
public class SmpcApplet extends JApplet implements ActionListener, Runnable,
		MouseListener { // main applet class
	private static final long serialVersionUID = -5548849009344481051L;
	private JFrame settingsPanelFrame = null;
	private JPanel pane, leftPanel, midPanel, rightPanel, bottomPanel,
			optionsLayoutPanel, topDebugReportPanel, mainPanelInvitation = null;
	/**
	 * Static so that the static logMsg can reach it from any thread; init creates it, and jbInit
	 * reuses it instead of replacing it because it is already non-null by then.
	 */
	public static JTextField statusTextField = null;
	private JTextField textSharePass, txtFieldPassword, textFieldYourEmail = null;
	public JCheckBox checkBoxControl, chkUseHttpProxy, chkUseHttp, checkBoxInclConf = null;
	public JComboBox comboBoxControl = null;
	/**
	 * progressBar is the inline bar used in download mode (dr=1). pb belongs to the modal progress
	 * dialog, is recreated by each showProgressBar call and is advanced by that dialog's timer.
	 */
	public static JProgressBar progressBar, pb = null;
	/**
	 * Language table loaded from lang.properties in jbInit, keyed by strings such as a language
	 * code followed by "_BTN_START"; getLangProperty falls back to the key itself when a key is
	 * missing.
	 */
	private HashMap prop = null;
	/**
	 * Reverse lookup from the language name shown in the combo box to its "LANG_TXT_i" key, which
	 * getLanguageCode turns into the current language code.
	 */
	private Map map = null;
	private JPopupMenu optionsPopupMenu = null;
	private JMenuItem debugReportMenuItem = null, changeAccountNameMenuItem = null;
	private JButton butShow, butStop, butInviteIcon, butOptions, butView,
			buttonCancelProgressBar, butSendReport = null;
	private JLabel labelSharePass, lbShow,
			labelShowMyPc, labelCheckBox, labelViewers, lbViewPcText,
			lbSystemSettingsText, labelConnectingText, labelPassword,
			labelUserName, labelAuthentication, labelPort = null, labelServer = null;
	private JTextArea debugReportTextArea = null;
	private JTabbedPane tabbedPane = null;
	private JRadioButton radBasic, radNone = null;

	/**
	 * Written by setAction, possibly from another thread, and read by the run loop once a second;
	 * volatile so the loop sees the new value without locking.
	 */
	public static volatile String doAction = "";
	public static volatile String doActionData = "";
	/**
	 * Static so that only the first init in this class loader starts the polling thread, even if
	 * init runs again.
	 */
	public static boolean startThread = true;
	/**
	 * Parameter overrides checked before applet parameters; later writers (INI file, remote
	 * settings, the account dialog) replace earlier values for the same key.
	 */
	public HashMap cmdParameters = new HashMap();
	/**
	 * True only when the jv parameter is exactly "1"; desktop mode on a Mac in non-free mode
	 * forces it to true.
	 */
	public boolean javaVersion = true;
	private Font fontItalic10, font12, font13, font14, fontBold16 = null;
	private JDialog showProgressBarframe, ciInputDialog = null;
	private JFrame ciInputFrame = null;
	private JLabel lab1 = null;
	private JTextField tf = null;

	/**
	 * Number of 500 ms timer ticks since the current progress dialog opened; each showProgressBar
	 * resets it to 0.
	 */
	private static int progressTicks;
	private javax.swing.Timer timer;

	boolean showOnlyApp = false; // for showonly
	boolean viewOnlyApp = false; // for viewonly
	boolean fullApp = false; // for full

	/**
	 * After init calls System.setOut, everything printed to standard output collects in this
	 * buffer instead of the console.
	 */
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	PrintStream ps = new PrintStream(baos);

	String strCacheKey = "";
	int totalAttempts = 0;
	int ALLOWED_ATTEMPTS = 3;

	/**
	 * These flags turn on only when their parameter is exactly "1": hinvite keeps the invite
	 * button off the panel, hpass keeps the share-key field off, hsharespass keeps its label
	 * hidden, and inconf replaces the whole panel with a blank strip.
	 */
	boolean logp = false;
	boolean hinvite = false;
	boolean hpass = false;
	boolean hsharespass = false;
	boolean inconf = false;
	String fs = "";
	boolean fk = false;
	/**
	 * When non-empty, this text replaces the share-key label every time hosting starts.
	 */
	String sharepassmsg = "";

	/**
	 * Two separate managers keep hosting and viewing state apart; jbInit gives both this applet
	 * and the same client id.
	 */
	ConnectManager connectShow = new ConnectManager(); // for showmypc
	ConnectManager connectView = new ConnectManager(); // for view pc
	String strCodebase = null;

	/**
	 * Account id. An empty value means free mode, in which LaunchShow requests a new key on each
	 * reconnect and enforces the session age limit connectShow.ad.
	 */
	public String ci = "";
	public String imgURL = null;
	public String npa = null;
	/**
	 * When non-null, each successful host start also starts an SmpcScreenHost; the value "auto",
	 * set in desktop mode, derives the image server from the server number.
	 */
	public String smpcViewUrl = null;
	public boolean showRecordBtn = false;

	public static String getVersion() {
		return Const.VERSION;
	}

	/**
	 * Ordered setup entry used by runMain. The frame is only used to set its title from "at", so
	 * it must be non-null when that parameter is present; otherwise the exception is caught below
	 * and the rest of setup is skipped.
	 */
	public void init(JFrame frame) {
		try {
			// Set before any connection is made so the JSSE client leaves out the server-name
			// extension for the whole process.
			System.setProperty("jsse.enableSNIExtension", "false");
			Utils.fixForCertError();

			// When running from main there is no applet stub, so this call throws and strCodebase
			// stays null.
			try {
				strCodebase = String.valueOf(getDocumentBase());
			} catch (Exception e1) {
			}

			// From here on, standard output is captured in baos.
			System.setOut(ps);
			this.debugReportTextArea = new JTextArea(); // To be added to system
														// settings debugReport
														// panel
			Utils.addLogListener(new SMPCRunnable(this.baos.toString()) {
				public void run() {
					if (SmpcApplet.this.debugReportTextArea != null) {
						SmpcApplet.this.debugReportTextArea
								.setText(SmpcApplet.this.debugReportTextArea
										.getText() + getArgs() + "\n");
					}
				}
			});
			try {
				// Created here so that status messages logged during jbInit already have a field
				// to appear in; jbInit keeps this instance.
				statusTextField = new JTextField();
				this.statusTextField.setBackground(Color.DARK_GRAY);
				UIManager
						.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (UnsupportedLookAndFeelException e1) {
				e1.printStackTrace();
			} catch (ClassNotFoundException e1) {
				e1.printStackTrace();
			} catch (InstantiationException e1) {
				e1.printStackTrace();
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
			}
			String fontFamily = "Arial, \"Microsoft Yahei\", STXihei, sans-serif";
			this.fontItalic10 = new Font(fontFamily, Font.ITALIC, 10);
			this.font12 = new Font(fontFamily, Font.PLAIN, 12);
			this.font13 = new Font(fontFamily, Font.PLAIN, 13);
			this.font14 = new Font(fontFamily, Font.PLAIN, 14);
			this.fontBold16 = new Font(fontFamily, Font.BOLD, 16);

			// Each server URL is replaced only when its parameter is present. VSURL, however, is
			// assigned unconditionally, so it becomes null when vsurl is missing, and that null
			// selects the lbShow image and disables its click handler.
			Const.PORT_MANAGER_URL = (getParameter("urlpm") != null) ? getParameter("urlpm") : Const.PORT_MANAGER_URL;
			Const.PORT_MANAGER_URL_BAK1 = (getParameter("urlpm1") != null) ? getParameter("urlpm1") : Const.PORT_MANAGER_URL_BAK1;
			Const.PORT_MANAGER_URL_BAK2 = (getParameter("urlpm2") != null) ? getParameter("urlpm2") : Const.PORT_MANAGER_URL_BAK2;
			Const.REMOTE_DB_URL = (getParameter("urlrdb") != null) ? getParameter("urlrdb") : Const.REMOTE_DB_URL;
			Const.REMOTE_DB_URL_BAK = (getParameter("urlrdb1") != null)	? getParameter("urlrdb1") : Const.REMOTE_DB_URL_BAK;
			Const.OK_TEST_SERVER = (getParameter("oksrv") != null) ? getParameter("oksrv") : Const.OK_TEST_SERVER;
			Const.VSURL = getParameter("vsurl");

			this.ci = getParameter("ci");
			this.imgURL = getParameter("imageFile");
			if ("1".equals(getParameter("logp")))
				this.logp = true;
			if ("1".equals(getParameter("hinvite"))) {
				this.hinvite = true;
			}
			if ("1".equals(getParameter("hpass")))
				this.hpass = true;
			if ("1".equals(getParameter("hsharespass"))) {
				this.hsharespass = true;
			}
			if ("1".equals(getParameter("inconf"))) {
				this.inconf = true;
			}
			// May be null; meetingStartedCallback and startHost use it only after an emptiness
			// check.
			this.sharepassmsg = getParameter("sharepassmsg");

			if ("1".equals(getParameter("fk"))) {
				this.fk = true;
			}
			if (getParameter("at") != null) {
				frame.setTitle(getParameter("at"));
			}
			this.fs = getParameter("fs");

			// Any value other than exactly "1", including a missing parameter, gives false.
			this.javaVersion = "1".equals(getParameter("jv"));

			this.npa = (getParameter("npa") != null) ? getParameter("npa") : "";
			this.smpcViewUrl = getParameter("smpcviewurl");
			this.showRecordBtn = "1".equals(getParameter("showRecordBut"));

			// jbInit must run before autoexec, which relies on progressBar, connectView and the
			// language combo box that jbInit creates.
			jbInit();
			// Checking and clearing the static flag here keeps a second init from starting a
			// second polling loop.
			if (startThread) {
				startThread = false;
				new Thread(this).start();
			}
			autoexec();
			Utils.logDebug("ci: " + this.ci);
			Utils.logDebug("jv: " + this.javaVersion);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// Runs even if setup threw, so the version line always reaches the log.
		logMsg("Version: " + getVersion() + " Loaded");
	}

	public SmpcApplet() {
		Utils.logDebug("SmpcApplet created: " + getVersion());
	}

	/**
	 * Queues an action for the run loop, which picks it up within about a second. Always returns
	 * true.
	 */
	public boolean setAction(String action, String actionData) {
		doAction = action;
		doActionData = actionData;
		Utils.logDebug("setAction called");
		return true;
	}
	
	public boolean isAppletLoaded() {
		return true;
	}

	/**
	 * The applet lifecycle stop and destroy calls both end any hosting session.
	 */
	public void stop() {
		stopSharing();
	}

	public void destroy() {
		stopSharing();
	}

	/**
	 * Polls forever at one-second intervals. "downloadAndRun" and "downloadAndRunOnMac" reset
	 * doAction after they run. "download" does not reset it, so it downloads again on every pass
	 * until setAction sets another action.
	 */
	public void run() {
		Utils.logDebug("thread started");
		while (true) {
			// The download target is a fixed file name in the user's home directory; "download"
			// and "downloadAndRun" both overwrite it.
			String localSmpcFile = System.getProperty("user.home")
					+ "/ShowMyPCSSH.exe";
			Utils.logDebug("thread running doAction=" + doAction);

			if ("download".equals(doAction)) {
				Utils.download("http://download3.vendor.example/ShowMyPCSSH.exe",
						localSmpcFile);
			}

			if ("downloadAndRun".equals(doAction)) {
				Utils.download("http://download3.vendor.example/ShowMyPCSSH.exe",
						localSmpcFile);
				launchShowMyPC(localSmpcFile);
				doAction = "";
			}
			if ("downloadAndRunOnMac".equals(doAction)) {
				// Runs the viewer inside this JVM, passing doActionData as the value after
				// "-view"; both fields are cleared so the viewer is launched only once.
				ConnectManager.main(new String[] { "-view", doActionData });
				doAction = "";
				doActionData = "";
			}
			try {
				// A sleep failure is only logged, so the loop keeps going.
				Thread.sleep(1000L);
			} catch (Exception e) {
				Utils.logDebug(e);
			}
		}
	}

	/**
	 * Static so that worker threads and inner classes can report status. The message gets a
	 * leading space, goes to the debug log, and is shown with a timestamp in the status field when
	 * that field exists.
	 */
	public static void logMsg(Object obj) {
		String stemp = " " + obj;
		Utils.logDebug(stemp);
		if (statusTextField != null) {
			statusTextField.setText(Utils.getFormattedDate() + " " + stemp);
			statusTextField.setForeground(Color.white);
		}
	}

	/**
	 * Runs the given path as a one-element command with no arguments; a failure to start is only
	 * logged.
	 */
	public static void launchShowMyPC(String command) {
		try {
			Runtime.getRuntime().exec(new String[] { command });
		} catch (Exception e) {
			Utils.logDebug(e);
		}
	}

	/**
	 * Returns the translation or, when the key is absent, the key itself. For example, a missing
	 * "LANG_COUNT" comes back as "LANG_COUNT", which then fails Integer.parseInt in jbInit.
	 */
	private String getLangProperty(String key) {
		if (prop.get(key) != null) {
			return (String) prop.get(key);
		}
		return key;
	}

	/**
	 * Builds the whole UI with absolute positioning. Parameters such as sbc, cbc, vbc, stc and slc
	 * replace default rectangles, and sh, ho, dr and inconf decide which controls exist or stay
	 * visible.
	 */
	private void jbInit() throws Exception {
		this.prop = new HashMap();
		// Only IOException is caught. If the resource is missing, resource is null, openStream
		// throws out of jbInit, and init's catch takes over.
		URL resource = getClass().getClassLoader().getResource("lang.properties");
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(resource.openStream(), "UTF-8"));
			String sCurrentLine = null;
			while ((sCurrentLine = br.readLine()) != null) {
				if (sCurrentLine.contains("=")) {
					// A line needs exactly two parts, so values containing "=" and lines like
					// "KEY=" (split drops the trailing empty part) are skipped. For example, KEY =
					// "Start" is stored as KEY -> Start, with the quotes removed.
					String[] arrPair = sCurrentLine.split("=");
					if ((arrPair == null) || (arrPair.length != 2))
						continue;
					String key = arrPair[0].trim();
					String value = arrPair[1].trim().replaceAll("\"", "");
					this.prop.put(key, value);
				}
			}
			br.close();
		} catch (IOException e) {
			Utils.logDebug("Failed to load languages."); // cannot load lang
															// file
		}
		// The null layout means every child needs explicit bounds; nothing is sized automatically.
		this.pane = new JPanel();
		this.pane.setBounds(new Rectangle(0, 0, 573, 200));
		this.pane.setLayout(null);
		this.pane.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
		this.pane.setBackground(new Color(255, 255, 255));

		this.leftPanel = new JPanel();
		// The three 165-pixel columns sit at x 0, 166 and 332. The bottom strip at y 141 is 497
		// wide and spans all three.
		this.leftPanel.setBounds(new Rectangle(0, 65, 165, 75));
		this.leftPanel.setLayout(null);
		this.leftPanel.setBackground(Color.DARK_GRAY);

		this.midPanel = new JPanel();
		this.midPanel.setBounds(new Rectangle(166, 65, 165, 75));
		this.midPanel.setLayout(null);
		this.midPanel.setBackground(Color.DARK_GRAY);

		this.rightPanel = new JPanel();
		this.rightPanel.setBounds(new Rectangle(332, 65, 165, 75));
		this.rightPanel.setLayout(null);
		this.rightPanel.setBackground(Color.DARK_GRAY);

		this.bottomPanel = new JPanel();
		this.bottomPanel.setBounds(new Rectangle(0, 141, 497, 25));
		this.bottomPanel.setLayout(null);
		this.bottomPanel.setBackground(Color.DARK_GRAY);

		// hl=1 hides the logo; when imageFile is empty a default logo URL is used.
		boolean showLogo = true;
		try {
			if ((getParameter("hl") != null) && (getParameter("hl").equals("1")))
				showLogo = false;
		} catch (Exception e1) {
		}
		if (showLogo) {
			try {
				String imgURL = getParameter("imageFile");
				if (Utils.isEmpty(imgURL)) {
					imgURL = "http://vendor.example/images/logo-210-47.gif";
				}
				JLabel jl = new JLabel(new ImageIcon(new URL(imgURL)), JLabel.LEFT);
				jl.setBounds(new Rectangle(1, 1, 400, 60));
				this.pane.add(jl);
			} catch (Exception e) {
				Utils.logDebug(e);
			}
		}
		this.comboBoxControl = new JComboBox();
		// LANG_COUNT entries fill the combo box. For example, LANG_TXT_1 adds its display name,
		// and map sends that name back to "LANG_TXT_1". getLanguageCode then turns this into
		// "LN_1" and looks up the language code used as a prefix on every label key.
		int languageCount = Integer.parseInt(getLangProperty("LANG_COUNT"));
		this.map = new HashMap();
		for (int i = 0; i < languageCount; i++) {
			this.map.put(getLangProperty("LANG_TXT_" + i), "LANG_TXT_"+ i);
			this.comboBoxControl.addItem(getLangProperty("LANG_TXT_" + i));
		}
		this.comboBoxControl.setBounds(new Rectangle(this.rightPanel.getX() + 30, 20, 100, 25));
		// This is selected before the listener is attached, so no relabelling happens at startup.
		// If "English" is not among the items, the first item added stays selected.
		this.comboBoxControl.setSelectedItem("English");
		this.comboBoxControl.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Same lookup as getLanguageCode. Changing the language relabels every existing
				// control through setAllLabelTextAsPerLanguage.
				String stringLangText = SmpcApplet.this.map.get(SmpcApplet.this.comboBoxControl.getSelectedItem()).toString();
				stringLangText = stringLangText.replace("LANG_TXT", "LN");
				String stringLabelLangCode = SmpcApplet.this.getLangProperty(stringLangText);
				SmpcApplet.this.setAllLabelTextAsPerLanguage(stringLabelLangCode);
			}
		});
		this.pane.add(this.comboBoxControl);

		this.butShow = new JButton();
		try {
			Image imgShow = ImageIO.read(getClass().getResource("/images/1362531313_play_green1.png"));
			this.butShow.setIcon(new ImageIcon(imgShow));
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		// sbc is handed to Utils.getRectangleFromParams; without it the start button uses a 42x42
		// square at 15,15.
		if (getParameter("sbc") != null)
			this.butShow.setBounds(Utils.getRectangleFromParams(getParameter("sbc")));
		else
			this.butShow.setBounds(new Rectangle(15, 15, 42, 42));
		this.butShow.setBackground(Color.DARK_GRAY);
		this.butShow.setBorder(BorderFactory.createEmptyBorder());
		this.butShow.setBorderPainted(false);
		this.butShow.setContentAreaFilled(false);
		this.butShow.setFocusPainted(false);
		this.butShow.setOpaque(false);
		this.butShow.setActionCommand("showMyPC");
		this.butShow.addActionListener(this);
		this.leftPanel.add(this.butShow);

		if (getParameter("sbl") != null) {
			// The custom label is stored under the key for the language selected now. Switching
			// language later reads another language's key and drops the override.
			this.prop.put(getLanguageCode(this.map) + "_BTN_START",	getParameter("sbl"));
		}
		this.labelShowMyPc = new JLabel(getLangProperty(getLanguageCode(this.map) + "_BTN_START").replace("\"", ""));
		this.labelShowMyPc.setForeground(Color.white);
		this.labelShowMyPc.setBounds(new Rectangle(58, 10, 100, 60));
		this.labelShowMyPc.setFont(this.font13);
		this.labelShowMyPc.addMouseListener(new MouseListener() {
			// Clicking the start label starts hosting just as the button does.
			public void mouseClicked(MouseEvent e) {
				SmpcApplet.this.startHost();
			}

			public void mousePressed(MouseEvent e) {
			}

			public void mouseReleased(MouseEvent e) {
			}

			public void mouseEntered(MouseEvent e) {
			}

			public void mouseExited(MouseEvent e) {
			}
		});
		this.leftPanel.add(this.labelShowMyPc);

		this.checkBoxControl = new JCheckBox();
		// cbtxt replaces the localized caption. The checkbox starts selected, and LaunchShow reads
		// that state once to decide between full control and view-only hosting.
		String checkControlText = (Utils.isEmpty(getParameter("cbtxt"))) ? getLocalString("_LBL_CNTRL").replace("\"", "") 
				: getParameter("cbtxt");
		this.labelCheckBox = new JLabel(checkControlText);
		this.labelCheckBox.setVisible(true);
		this.labelCheckBox.setBackground(Color.darkGray);
		this.labelCheckBox.setForeground(Color.white);
		this.labelCheckBox.setFont(this.font13);
		this.checkBoxControl.setVisible(true);
		this.checkBoxControl.setBackground(Color.darkGray);
		this.checkBoxControl.setSelected(true);

		// With cbc set, the checkbox and its label get the same rectangle and overlap.
		if (getParameter("cbc") != null) {
			this.checkBoxControl.setBounds(Utils.getRectangleFromParams(getParameter("cbc")));
			this.labelCheckBox.setBounds(Utils.getRectangleFromParams(getParameter("cbc")));
		} else {
			this.checkBoxControl.setBounds(new Rectangle(20, 56, 20, 18));
			this.labelCheckBox.setBounds(new Rectangle(40, 56, 120, 18));
		}
		try {
			// fc=0 starts the box unchecked and fcv=0 hides it with its label; stopSharing applies
			// both rules again.
			if ("0".equals(getParameter("fc"))) {
				this.checkBoxControl.setSelected(false);
			}
		} catch (Exception e1) {
		}
		try {
			if ("0".equals(getParameter("fcv"))) {
				this.checkBoxControl.setVisible(false);
				this.labelCheckBox.setVisible(false);
			}
		} catch (Exception e1) {
		}
		this.leftPanel.add(this.checkBoxControl);
		this.leftPanel.add(this.labelCheckBox);
		this.pane.add(this.leftPanel);
		this.butStop = new JButton();
		try {
			Image imgStop = ImageIO.read(getClass().getResource("/images/1336699041_Stop1NormalRed.png"));
			this.butStop.setIcon(new ImageIcon(imgStop));
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		// With cbc set, the stop button uses that position with a fixed 30 by 30 size; it stays
		// hidden until hosting starts.
		if (getParameter("cbc") != null)
			this.butStop.setBounds(Utils.getFixedSizeRectangleFromParams(getParameter("cbc"), 30, 30));
		else {
			this.butStop.setBounds(new Rectangle(125, 15, 42, 42));
		}
		this.butStop.setBackground(Color.DARK_GRAY);
		this.butStop.setBorder(BorderFactory.createEmptyBorder());
		this.butStop.setBorderPainted(false);
		this.butStop.setContentAreaFilled(false);
		this.butStop.setFocusPainted(false);
		this.butStop.setOpaque(false);
		this.butStop.setActionCommand("stop");
		this.butStop.addActionListener(this);
		this.butStop.setVisible(false);
		this.leftPanel.add(this.butStop);
		
		this.labelSharePass = new JLabel(getLocalString("_LBL_REMOTE").replace("\"", ""));
		this.labelSharePass.setForeground(Color.white);
		this.labelSharePass.setVisible(false);

		// When the key field is hidden (hpass), its label moves down to y 26 into the space the
		// field would use.
		int labelTop = 2;
		if (this.hpass) {
			labelTop = 26;
		}
		this.labelSharePass.setBounds(new Rectangle(10, labelTop, 135, 20));
		this.labelSharePass.setFont(this.font13);
		this.leftPanel.add(this.labelSharePass);
		// The field is always created, even when hpass keeps it off the panel, because hosting
		// code sets its text and visibility and openBrowserLink reads it.
		this.textSharePass = new JTextField();
		this.textSharePass.setText("");
		this.textSharePass.setVisible(false);
		this.textSharePass.setBounds(new Rectangle(10, 25, 117, 25));
		this.textSharePass.setBorder(BorderFactory.createEmptyBorder());
		this.textSharePass.setFont(this.font13);
		if (!this.hpass) {
			this.leftPanel.add(this.textSharePass);
		}
		this.labelViewers = new JLabel(getLocalString("_TXT_VIEWERS").replace("\"", ""));
		this.labelViewers.setForeground(Color.white);
		this.labelViewers.setBounds(new Rectangle(10, 48, 100, 20));
		this.labelViewers.setFont(this.font13);
		this.leftPanel.add(this.labelViewers);
		this.labelViewers.setVisible(false);
		this.butInviteIcon = new JButton();
		try {
			Image imgInviteIcon = ImageIO.read(getClass().getResource("/images/1336699537_20x20_message-already-read.png"));
			this.butInviteIcon.setIcon(new ImageIcon(imgInviteIcon));
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		// Placed 3 pixels under the key field: x 10, y 25 + 25 + 3 = 53, 20x20.
		this.butInviteIcon.setBounds(new Rectangle(this.textSharePass.getBounds().x, this.textSharePass.getBounds().y
				+ this.textSharePass.getHeight() + 3, 20, 20));
		this.butInviteIcon.setBackground(Color.DARK_GRAY);
		this.butInviteIcon.setBorder(BorderFactory.createEmptyBorder());
		this.butInviteIcon.setBorderPainted(false);
		this.butInviteIcon.setContentAreaFilled(false);
		this.butInviteIcon.setFocusPainted(false);
		this.butInviteIcon.setOpaque(false);
		this.butInviteIcon.setActionCommand("AddInvitation");
		this.butInviteIcon.addActionListener(this);
		this.butInviteIcon.setVisible(false);
		if (!this.hinvite) {
			this.leftPanel.add(this.butInviteIcon);
		}
		// The field uses its localized prompt as a placeholder. Focus clears the text only while
		// it equals the prompt, and losing focus with empty text puts the prompt back. Pressing
		// Enter fires "viewRemotePC".
		this.txtFieldPassword = new JTextField(getLocalString("_MSG_LBL_PASS").replace("\"", ""));
		this.txtFieldPassword.setFont(this.font13);
		this.txtFieldPassword.addFocusListener(new FocusListener() {
			public void focusLost(FocusEvent e) {
				if (SmpcApplet.this.txtFieldPassword.getText().equals(""))
					SmpcApplet.this.txtFieldPassword.setText(SmpcApplet.this.getLocalString("_MSG_LBL_PASS").replace("\"", ""));
				else
					SmpcApplet.this.txtFieldPassword.setText(SmpcApplet.this.txtFieldPassword.getText());
			}

			public void focusGained(FocusEvent e) {
				if (SmpcApplet.this.txtFieldPassword.getText().equals(SmpcApplet.this.getLocalString("_MSG_LBL_PASS").replace("\"", "")))
					SmpcApplet.this.txtFieldPassword.setText("");
			}
		});
		this.txtFieldPassword.setBounds(new Rectangle(7, 25, 115, 25));
		this.txtFieldPassword.setBorder(BorderFactory.createEmptyBorder());
		this.txtFieldPassword.setActionCommand("viewRemotePC");
		this.txtFieldPassword.addActionListener(this);

		if (getParameter("vbl") != null) {
			this.prop.put(getLanguageCode(this.map) + "_BTN_VIEW", getParameter("vbl"));
		}
		this.lbViewPcText = new JLabel(getLocalString("_BTN_VIEW").replace("\"", ""));
		this.lbViewPcText.setFont(this.font13);
		this.lbViewPcText.setForeground(Color.white);
		this.lbViewPcText.setBounds(new Rectangle(50, 55, 70, 10));
		this.lbViewPcText.setHorizontalAlignment(JLabel.RIGHT);
		this.butView = new JButton();
		try {
			Image img = ImageIO.read(getClass().getResource("/images/view42.png"));
			this.butView.setIcon(new ImageIcon(img));
		} catch (IOException e1) {
		}
		if (getParameter("vbc") != null) {
			this.butView.setBounds(Utils.getRectangleFromParams(getParameter("vbc")));
		} else {
			this.butView.setBounds(new Rectangle(123, 15, 42, 42));
		}
		this.butView.setBackground(Color.DARK_GRAY);
		this.butView.setBorder(BorderFactory.createEmptyBorder());
		this.butView.setBorderPainted(false);
		this.butView.setContentAreaFilled(false);
		this.butView.setFocusPainted(false);
		this.butView.setOpaque(false);
		this.butView.setActionCommand("viewRemotePC");
		this.butView.addActionListener(this);
		// to hide buttons in UI mode
		if ("1".equals(getParameter("sh"))) {
			this.showOnlyApp = true;
			this.viewOnlyApp = false;
		} else if ("0".equals(getParameter("sh"))) {
			this.showOnlyApp = false;
			this.viewOnlyApp = true;
		} else {
			this.showOnlyApp = false;
			this.viewOnlyApp = false;
			this.fullApp = false;
		}
		try {
			// With sh=1 the view controls move into the left column, which the start controls are
			// about to leave empty.
			if ("1".equals(getParameter("sh"))) {
				this.leftPanel.add(this.lbViewPcText);
				this.leftPanel.add(this.txtFieldPassword);
				this.leftPanel.add(this.butView);
				this.pane.add(this.leftPanel);
			} else {
				this.midPanel.add(this.lbViewPcText);
				this.midPanel.add(this.txtFieldPassword);
				this.midPanel.add(this.butView);
			}
		} catch (Exception e1) {
		}
		this.pane.add(this.midPanel);
		// With ho=1 the options button and its label are never created, so lbSystemSettingsText
		// stays null; setAllLabelTextAsPerLanguage checks for that.
		if (!"1".equals(getParameter("ho"))) {
			try {
				this.butOptions = new JButton();
				try {
					Image img = ImageIO.read(getClass().getResource("/images/1326325038_xfce-system-settings.png"));
					this.butOptions.setIcon(new ImageIcon(img));
				} catch (IOException e1) {
				}
				this.butOptions.setBounds(new Rectangle(57, 8, 48, 48));
				this.butOptions.setBackground(Color.DARK_GRAY);
				this.butOptions.setBorder(BorderFactory.createEmptyBorder());
				this.butOptions.setBorderPainted(false);
				this.butOptions.setContentAreaFilled(false);
				this.butOptions.setFocusPainted(false);
				this.butOptions.setOpaque(false);
				this.butOptions.setActionCommand("options");
				this.butOptions.addActionListener(this);
				this.rightPanel.add(this.butOptions);

				this.lbSystemSettingsText = new JLabel(getLocalString("_BTN_OPT").replace("\"", ""));
				this.lbSystemSettingsText.setForeground(Color.white);
				this.lbSystemSettingsText.setBounds(new Rectangle(57, 52, 55, 15));
				this.lbSystemSettingsText.setHorizontalAlignment(JLabel.CENTER);
				this.lbSystemSettingsText.setFont(this.font13);
				this.rightPanel.add(this.lbSystemSettingsText);
			} catch (Exception e) {
				Utils.logDebug(e);
			}
		}
		this.pane.add(this.rightPanel);
		if (statusTextField == null) {
			statusTextField = new JTextField();
			this.statusTextField.setBackground(Color.DARK_GRAY);
		}
		this.statusTextField.setEditable(false);
		this.statusTextField.setOpaque(false);
		this.statusTextField.setText("");
		// Default width is the three column widths together, 165 * 3 = 495, starting at x 5.
		if (getParameter("stc") != null)
			this.statusTextField.setBounds(Utils.getRectangleFromParams(getParameter("stc")));
		else {
			this.statusTextField.setBounds(new Rectangle(5, 0, this.leftPanel.getWidth()
					+ this.midPanel.getWidth() + this.rightPanel.getWidth(), 25));
		}
		this.statusTextField.setBorder(BorderFactory.createEmptyBorder());
		this.bottomPanel.add(this.statusTextField);

		this.pane.add(this.bottomPanel, null);
		// The label's image and click behaviour both depend on Const.VSURL; only with VSURL set
		// does a click call openBrowserLink.
		this.lbShow = new JLabel(Utils.getImageIconResource(Const.VSURL != null ? "viewlist.jpg" : "show.jpg"));
		if (Const.VSURL != null)
			this.lbShow.addMouseListener(this);
		this.lbShow.setBounds((getParameter("slc") != null) ? Utils.getRectangleFromParams(getParameter("slc")) : new Rectangle(462, 20, 30, 30));
		this.pane.add(this.lbShow);
		progressBar = new JProgressBar(0, 100);
		progressBar.setStringPainted(true);
		progressBar.setBounds(new Rectangle(13, 90, 470, 30));
		progressBar.setVisible(false);
		// Added at index 0 so the bar is drawn on top of the other children in this null-layout
		// pane.
		this.pane.add(progressBar, 0);
		try {
			// In this mode the start controls are nulled as well as hidden. stopSharing and
			// setAllLabelTextAsPerLanguage check these fields for null for this reason.
			if ("1".equals(getParameter("sh"))) {
				this.butShow.setVisible(false);
				this.butShow = null;
				this.labelShowMyPc.setVisible(false);
				this.labelShowMyPc = null;
				this.checkBoxControl.setVisible(false);
				this.checkBoxControl = null;
				this.labelCheckBox.setVisible(false);
				this.labelCheckBox = null;
			}
		} catch (Exception e1) {
		}
		try {
			if ("0".equals(getParameter("sh"))) {
				this.txtFieldPassword.setVisible(false);
				this.lbViewPcText.setVisible(false);
				this.butView.setVisible(false);
			}
		} catch (Exception e1) {
		}
		// Download mode (dr=1) hides the session controls and leaves the inline progress bar that
		// autoexec's download thread updates.
		if ("1".equals(getParameter("dr"))) {
			showOnlyProgessBar();
		}
		
		// With inconf every control is removed and the applet shrinks to a blank 500x60 strip,
		// giving setSize(0 + 500, 60).
		if (this.inconf) {
			this.pane.removeAll();

			JPanel panelInconf = new JPanel();
			panelInconf.setSize(500, 60);
			panelInconf.setBackground(Color.DARK_GRAY);

			this.pane.add(panelInconf);
			setSize(panelInconf.getBounds().x + panelInconf.getBounds().width, panelInconf.getBounds().height);
		} else {
			// Normal size: width 332 + 165 = 497 and height 75 + 25 + 68 = 168.
			setSize(this.rightPanel.getBounds().x + this.rightPanel.getBounds().width,
					this.leftPanel.getBounds().height + this.bottomPanel.getBounds().height + 68);
		}
		setContentPane(this.pane);
		try {
			// Both managers are given this applet as controlApplet and the same client id before
			// any session can start.
			this.connectShow.controlApplet = this;
			this.connectShow.initHostShutDownHook();
			this.connectView.controlApplet = this;
			this.connectView.clientId = this.ci;
			this.connectShow.clientId = this.ci;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps the selected display name to its "LANG_TXT_i" key and then to "LN_i", and returns the
	 * language code stored under that key. Fails if nothing is selected.
	 */
	private String getLanguageCode(Map mapComboBox) {
		String stringLangText = mapComboBox
				.get(this.comboBoxControl.getSelectedItem()).toString();
		stringLangText = stringLangText.replace("LANG_TXT", "LN");
		return getLangProperty(stringLangText);
	}

	/**
	 * Relabels every control that exists by prefixing the language code to each label key. The
	 * view field is reset to the new prompt, which also discards any key the user has typed.
	 */
	private void setAllLabelTextAsPerLanguage(String stringLabelLangCode) {

		if (this.labelShowMyPc != null) {
			this.labelShowMyPc.setText(getLangProperty(
					stringLabelLangCode + "_BTN_START").replace("\"", ""));
		}
		if (this.labelCheckBox != null) {
			this.labelCheckBox.setText(getLangProperty(
					stringLabelLangCode + "_LBL_CNTRL").replace("\"", ""));
		}
		if (this.labelSharePass != null) {
			this.labelSharePass.setText(getLangProperty(
					stringLabelLangCode + "_LBL_REMOTE").replace("\"", ""));
		}
		if (this.labelViewers != null) {
			this.labelViewers.setText(getLangProperty(
					stringLabelLangCode + "_TXT_VIEWERS").replace("\"", ""));
		}
		if (this.txtFieldPassword != null) {
			this.txtFieldPassword.setText(getLangProperty(
					stringLabelLangCode + "_MSG_LBL_PASS").replace("\"", ""));
		}
		if (this.lbViewPcText != null) {
			this.lbViewPcText.setText(getLangProperty(
					stringLabelLangCode + "_BTN_VIEW").replace("\"", ""));
		}
		if (this.lbSystemSettingsText != null) {
			this.lbSystemSettingsText.setText(getLangProperty(
					stringLabelLangCode + "_BTN_OPT").replace("\"", ""));
		}
		// tabbedPane and butSendReport are both built when the settings frame is created, so
		// checking the frame is enough for both.
		if (this.settingsPanelFrame != null) {
			this.tabbedPane.setTitleAt(
					0,
					getLangProperty(getLanguageCode(this.map) + "_MSG_DEB_REP")
							.replace("\"", ""));
			this.butSendReport.setText(getLangProperty(
					getLanguageCode(this.map) + "_TXT_SEND_REPORT").replace(
					"\"", ""));
		}
	}

	/**
	 * Runs once after setup. as=1 with a non-blank k starts viewing: with hau set it calls
	 * startView directly on this thread, otherwise it opens the progress dialog and uses a
	 * LaunchViewer thread. as=1 without a key starts hosting instead.
	 */
	void autoexec() {
		String strKey = getParameter("k");
		String hostPass = getParameter("hau");
		if ((getParameter("as") != null) && ("1".equals(getParameter("as")))
				&& (strKey != null) && (!"".equals(strKey.trim()))) {
			try {
				this.strCacheKey = strKey;
				if ((hostPass != null) && (!"".equals(hostPass.trim()))) {
					this.connectView.startView(strKey, hostPass);
				}
				else if (!Utils.isEmpty(strKey)) {
					showProgressBar();
					LaunchViewer launchViewer = new LaunchViewer(strKey);
					launchViewer.start();
				}
			} catch (Exception e1) {
				logMsg(e1);
			}
		} else if ("1".equals(getParameter("as")))
			startHost();
		// Called with null so that only the parameter-driven branches in actionPerformed run,
		// namely ac=showMyPC and ac=viewRemotePC.
		actionPerformed(null);

		// Download mode needs dr=1 and a non-empty fl. The file named by fl, relative to the
		// vendor's download base, is saved to the user's home directory and then launched.
		if (("1".equals(getParameter("dr")))
				&& (getParameter("fl") != null)
				&& (!"".equals(getParameter("fl")))) {
			logMsg("Downloading...");
			progressBar.setValue(5);
			class DownloadThread extends Thread {
				public void run() {
					String localSmpcFile = System.getProperty("user.home")
							+ "/ShowMyPCSSH.exe";
					Utils.download("http://vendor.example/"
							+ SmpcApplet.this.getParameter("fl"), localSmpcFile);
					SmpcApplet.logMsg("Downloading Complete.");
					// Launching depends only on the file being present after the download call
					// returns.
					boolean exists = new File(localSmpcFile).exists();
					if (exists) {
						SmpcApplet.logMsg("Launching...");

						SmpcApplet.launchShowMyPC(localSmpcFile);
						SmpcApplet.logMsg("Launch Initiated.");
					} else {
						SmpcApplet.logMsg("Could not start program.");
					}
				}
			}
			DownloadThread dt = new DownloadThread();
			dt.start();
		}
	}

	/**
	 * Leaves the inline progress bar as the only visible control for download mode; butShow and
	 * checkBoxControl must still be non-null here.
	 */
	private void showOnlyProgessBar() {
		progressBar.setVisible(true);
		this.butShow.setVisible(false);
		this.butStop.setVisible(false);
		this.butInviteIcon.setVisible(false);
		this.labelSharePass.setVisible(false);
		this.labelSharePass.setVisible(false);
		this.textSharePass.setVisible(false);
		this.butView.setVisible(false);
		this.checkBoxControl.setVisible(false);
		this.labelSharePass.setVisible(false);
		this.lbShow.setVisible(false);
	}

	/**
	 * Repaints and revalidates the applet once a second for as long as applet is non-null. Nothing
	 * in this class clears it, so each startHost or view request adds another refresher that lives
	 * until the process ends; the no-argument constructor leaves applet null, so run exits at
	 * once.
	 */
	class AppletRefresh extends Thread { // for button refresh
		Applet applet = null;

		public AppletRefresh() {
		}

		public AppletRefresh(Applet app) {
			this.applet = app;
		}

		public void run() {
			while (this.applet != null) {
				try {
					this.applet.repaint();
					SmpcApplet.this.validate();
					sleep(1000L);
				} catch (Exception e) {
					SmpcApplet.logMsg(e);
				}
			}
		}
	}

	/**
	 * Puts the panel back into the idle state and ends hosting. Every control is checked for null,
	 * so this works after sh=1 nulling and when hosting never started, for example from stop().
	 */
	public void stopSharing() {
		logMsg("Closing Connection");
		if (this.butShow != null) {
			this.butShow.setEnabled(true);
			this.butShow.setVisible(true);
		}
		// The same fc and fcv rules used at startup are applied again: fcv=0 keeps the checkbox
		// and its label hidden, and fc=0 unchecks it.
		if (!"0".equals(getParameter("fcv")) && (this.checkBoxControl != null)) {
			this.checkBoxControl.setVisible(true);
		}

		if ("0".equals(getParameter("fc")) && (this.checkBoxControl != null)) {
			logMsg("inside if fc...");
			this.checkBoxControl.setSelected(false);
		}
		if (!"0".equals(getParameter("fcv")) && (this.labelCheckBox != null)) {
			this.labelCheckBox.setVisible(true);
		}
		if (this.labelShowMyPc != null) {
			this.labelShowMyPc.setVisible(true);
		}
		if (this.butStop != null) {
			this.butStop.setVisible(false);
		}
		if (this.butInviteIcon != null) {
			this.butInviteIcon.setVisible(false);
		}
		if (this.labelViewers != null) {
			this.labelViewers.setVisible(false);
		}
		if (this.labelSharePass != null) {
			this.labelSharePass.setVisible(false);
		}
		if (this.textSharePass != null) {
			this.textSharePass.setVisible(false);
		}
		if (this.showProgressBarframe != null) {
			this.showProgressBarframe.setVisible(false);
		}
		if (this.connectShow != null) {
			this.connectShow.closeHostConnection();
		}
		// Stops the LaunchShow loop and clears the reference, so the next startHost creates a
		// fresh thread.
		if (this.launchStart != null) {
			this.launchStart.stopThread();
		}
		this.launchStart = null;

		// An errmsg parameter replaces the usual closing status text.
		if (getParameter("errmsg") != null)
			logMsg(getParameter("errmsg"));
		else
			logMsg("Connection Closed");
	}

	/**
	 * Called by LaunchShow with the session key. A null key means both start attempts failed, so
	 * hosting is torn down. Otherwise the key is shown and the stop button is enabled. This branch
	 * expects showProgressBar to have created the dialog and the start controls to be non-null.
	 */
	public void meetingStartedCallback(String sharedKey) {
		if (sharedKey == null) {
			stopSharing();
		} else {
			this.checkBoxControl.setVisible(false);
			this.textSharePass.setText(sharedKey);
			if (!this.hpass) {
				this.textSharePass.setVisible(true);
			}
			if (!this.hsharespass) {
				this.labelSharePass.setVisible(true);
			}
			if (!Utils.isEmpty(this.sharepassmsg)) {
				this.labelSharePass.setText(this.sharepassmsg);
			}
			this.butStop.setEnabled(true);
			this.butStop.setVisible(true);
			this.butInviteIcon.setVisible(true);
			this.labelViewers.setVisible(false);
			this.showProgressBarframe.setVisible(false);
			this.butShow.setVisible(false);
			this.butShow.setEnabled(false);
			this.labelShowMyPc.setVisible(false);
			this.labelCheckBox.setVisible(false);
			logMsg(getLocalString("_MSG_SHR_ST"));
		}
	}

	/**
	 * Prefixes the current language code to a key suffix. For example, "_MSG_CONN" becomes that
	 * code followed by "_MSG_CONN", and the plain key is returned if no translation exists.
	 */
	String getLocalString(String key) {
		return getLangProperty(getLanguageCode(this.map) + key);
	}

	/**
	 * Works only once a real key is showing, meaning the field is visible and no longer holds the
	 * placeholder. The key goes through Utils.getAdminKey and is added to the VSURL query.
	 */
	void openBrowserLink() {
		if ((this.textSharePass.isVisible())
				&& (!this.MSG_GENERATING.equals(this.textSharePass.getText()))) {
			URI uri = null;
			String np = this.textSharePass.getText();
			try {
				uri = new URI(Const.VSURL + "?task=guc&npak="
						+ Utils.getAdminKey(np));
			} catch (URISyntaxException e1) {
				e1.printStackTrace();
			}
			try {
				Desktop.getDesktop().browse(uri);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} else {
			JOptionPane.showMessageDialog(this, "Meeting has not yet started.");
		}
	}

	/**
	 * The running hosting thread, or null when no session is running.
	 */
	LaunchShow launchStart = null;
	/**
	 * Shown in the key field until the real key arrives; openBrowserLink compares against it to
	 * tell whether a session has started.
	 */
	String MSG_GENERATING = "Generating...";

	/**
	 * Switches the panel to a "generating" state, starts the LaunchShow thread and opens the
	 * progress dialog. The stop button stays disabled until meetingStartedCallback enables it. Any
	 * exception on the way is logged and undone with stopSharing.
	 */
	public void startHost() {
		String connectingMsg = getLocalString("_MSG_CONN");
		logMsg(connectingMsg);
		AppletRefresh appRefresh = new AppletRefresh(this);
		appRefresh.start();
		Thread.yield();
		repaint();
		try {
			this.butShow.setEnabled(false);
			this.butShow.setVisible(false);
			if (!this.hpass) {
				this.textSharePass.setVisible(true);
			}
			if (!this.hsharespass) {
				this.labelSharePass.setVisible(true);
			}
			if (!Utils.isEmpty(this.sharepassmsg)) {
				this.labelSharePass.setText(this.sharepassmsg);
			}
			this.butStop.setVisible(true);
			this.butStop.setEnabled(false);
			this.butInviteIcon.setVisible(true);
			this.labelViewers.setVisible(false);
			this.labelShowMyPc.setVisible(false);
			this.checkBoxControl.setVisible(false);
			this.labelCheckBox.setVisible(false);
			this.textSharePass.setText(this.MSG_GENERATING);
			this.launchStart = new LaunchShow(this);

			// The second popup entry, if present, is the Change Account item; it is removed so the
			// account cannot change during hosting.
			if ((this.optionsPopupMenu != null)
					&& (this.optionsPopupMenu.getComponentCount() > 1))
				this.optionsPopupMenu.remove(1);
			this.launchStart.start();
			showProgressBar();
		} catch (Exception e1) {
			logMsg("optionsPopupMenu=" + (this.optionsPopupMenu == null ? null : this.optionsPopupMenu.getComponentCount()) + e1);
			stopSharing();
		}
	}

	/**
	 * Replaces any earlier dialog and timer, so only one progress timer runs at a time. The dialog
	 * gets a new hidden JFrame as owner, and the previous owner is disposed along with its dialog.
	 */
	public void showProgressBar() {
		Utils.logDebug("Show Progress Bar...");
		int interval = 500;
		if (this.showProgressBarframe != null)
			this.showProgressBarframe.getOwner().dispose();
		if (this.timer != null)
			this.timer.stop();
		// The previous dialog is found through showProgressBarframe.getOwner(), so every dialog
		// needs its own owner frame.
		this.showProgressBarframe = new JDialog(new JFrame(), "Please Wait...");
		progressTicks = 0;
		pb = new JProgressBar(0, 35);
		Dimension prefSize = pb.getPreferredSize();
		prefSize.width = 210;
		pb.setPreferredSize(prefSize);
		pb.setValue(0);
		pb.setStringPainted(false);
		pb.setForeground(Color.GREEN);
		this.labelConnectingText = new JLabel(getLangProperty(getLanguageCode(this.map) + "_MSG_CONN").replace("\"", ""));

		this.buttonCancelProgressBar = new JButton(getLangProperty(getLanguageCode(this.map) + "_MSG_LBL_CANCEL").replace("\"", ""));
		this.buttonCancelProgressBar.setVisible(true);
		this.buttonCancelProgressBar.setSize(20, 10);
		this.buttonCancelProgressBar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				SmpcApplet.this.stopSharing();
			}
		});
		JPanel shoProgressBarpanel = new JPanel();
		shoProgressBarpanel.add(pb);
		JPanel panel1 = new JPanel();
		panel1.setLayout(new BorderLayout());
		panel1.add(this.labelConnectingText, BorderLayout.NORTH);
		panel1.add(shoProgressBarpanel, BorderLayout.WEST);
		panel1.add(this.buttonCancelProgressBar, BorderLayout.EAST);
		panel1.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

		this.showProgressBarframe.setContentPane(panel1);
		this.showProgressBarframe.pack();
		this.showProgressBarframe.setVisible(true);
		// The 350x120 size is kept, and setLocationRelativeTo then centres the dialog over the
		// pane.
		this.showProgressBarframe.setBounds(new Rectangle(this.pane.getBounds().x + 20, this.pane.getBounds().y + 50, 350, 120));
		this.showProgressBarframe.setLocationRelativeTo(this.pane);

		// Every 500 ms the bar advances by one. Cancel is disabled on the second tick, which is
		// the first one to see progressTicks == 1, about one second in. The 36th tick, which sees
		// 35, beeps and stops the timer about 18 s after it started.
		this.timer = new javax.swing.Timer(interval, new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				if (SmpcApplet.progressTicks == 35) {
					Toolkit.getDefaultToolkit().beep();
					SmpcApplet.this.timer.stop();
					SmpcApplet.pb.setValue(0);
				}
				if (SmpcApplet.progressTicks == 1) {
					SmpcApplet.this.buttonCancelProgressBar.setEnabled(false);
				}
				SmpcApplet.progressTicks = SmpcApplet.progressTicks + 1;
				SmpcApplet.pb.setValue(SmpcApplet.progressTicks);
			}
		});
		this.timer.start();
	}

	/**
	 * Hides any earlier frame and opens a new one just below the applet: x = pane screen x - 3, y
	 * = pane screen y + applet height + 36, 435 high and as wide as the bottom strip. The frame is
	 * made visible before the tab is built because makeOptionsPanelLayout reads its screen
	 * position.
	 */
	private void showSettingsPanel(String tabType) {
		if (this.settingsPanelFrame != null) {
			this.settingsPanelFrame.setVisible(false);
		}
		this.settingsPanelFrame = new JFrame();
		this.settingsPanelFrame.setResizable(false);
		this.settingsPanelFrame.pack();
		this.settingsPanelFrame.setVisible(true);
		this.settingsPanelFrame.getContentPane().setBackground(Color.GRAY);
		this.settingsPanelFrame.setBounds(new Rectangle(this.pane.getLocationOnScreen().x - 3, this.pane.getLocationOnScreen().y
				+ getHeight() + 36, this.bottomPanel.getWidth(), 435));
		
		// These UIManager changes affect every JTabbedPane created afterwards in the process, not
		// just this one.
		UIManager.getDefaults().put("TabbedPane.contentBorderInsets", new Insets(0, 0, 0, 0));
		UIManager.put("TabbedPane.focus", new Color(0, true));
		this.tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		this.tabbedPane.setFont(this.font14);
		this.tabbedPane.addTab(getLangProperty(getLanguageCode(this.map) + "_MSG_DEB_REP").replace("\"", ""), makeOptionsPanelLayout("Debug Report"));
		if (tabType.equals("Debug Report")) {
			this.tabbedPane.setSelectedIndex(0);
		}
		// This selects the last tab regardless of tabType; with a single tab, both selections pick
		// index 0.
		this.tabbedPane.setSelectedIndex(this.tabbedPane.getTabCount() - 1);
		this.settingsPanelFrame.getContentPane().add(this.tabbedPane);
	}

	/**
	 * Builds a panel for the tab named by strTabType. Both branches read settingsPanelFrame's
	 * screen position, which only works while that frame is showing.
	 */
	private JPanel makeOptionsPanelLayout(String strTabType) {
		this.optionsLayoutPanel = new JPanel();
		if (strTabType.equals("Settings")) {

			this.optionsLayoutPanel.setLayout(null);
			this.optionsLayoutPanel.setBackground(Color.DARK_GRAY);
			this.optionsLayoutPanel.setBounds(new Rectangle(
					this.settingsPanelFrame.getLocationOnScreen().x, this.settingsPanelFrame.getLocationOnScreen().y,
					458, 435));

			this.chkUseHttp = new JCheckBox(getLangProperty(
					getLanguageCode(this.map) + "_TXT_USER_HTTP").replace("\"", ""));
			this.chkUseHttp.setVisible(true);
			this.chkUseHttp.setBounds(new Rectangle(20, 20, 300, 20));
			this.chkUseHttp.setBackground(Color.DARK_GRAY);
			this.chkUseHttp.setForeground(Color.WHITE);
			this.chkUseHttp.setFont(this.font14);
			this.chkUseHttp.setSelected(false);
			this.optionsLayoutPanel.add(this.chkUseHttp);

			this.chkUseHttpProxy = new JCheckBox(getLangProperty(
					getLanguageCode(this.map) + "_TXT_USE_PROXY").replace("\"", ""));
			this.chkUseHttpProxy.setVisible(true);
			// Each control is placed relative to the one above it; for example, the proxy box sits
			// 75 pixels below the HTTP box at y 20 + 75 = 95.
			this.chkUseHttpProxy.setBounds(new Rectangle(20, this.chkUseHttp.getBounds().y + 75, 300, 20));
			this.chkUseHttpProxy.setBackground(Color.DARK_GRAY);
			this.chkUseHttpProxy.setForeground(Color.WHITE);
			this.chkUseHttpProxy.setFont(this.font14);
			this.chkUseHttpProxy.setSelected(false);
			this.optionsLayoutPanel.add(this.chkUseHttpProxy);

			JPanel settingsMiddlePanel = new JPanel();
			settingsMiddlePanel.setLayout(null);
			settingsMiddlePanel.setBounds(new Rectangle(20, this.chkUseHttpProxy.getBounds().y + 40 , 420, 120));
			settingsMiddlePanel.setBorder(BorderFactory.createLineBorder(	Color.WHITE, 2));
			settingsMiddlePanel.setBackground(Color.DARK_GRAY);

			this.labelServer = new JLabel(getLangProperty( getLanguageCode(this.map) + "_TXT_SERVER").replace("\"", ""));
			this.labelServer.setVisible(true);
			this.labelServer.setBounds(new Rectangle(10, 20, 45, 15));
			this.labelServer.setFont(this.font14);
			this.labelServer.setForeground(Color.WHITE);
			settingsMiddlePanel.add(this.labelServer);

			JTextField textFieldServer = new JTextField();
			textFieldServer.setVisible(true);
			textFieldServer.setBounds(new Rectangle(this.labelServer.getBounds().x + 45, 15, 120, 23));
			settingsMiddlePanel.add(textFieldServer);

			this.labelPort = new JLabel(getLocalString("_TXT_PORT").replace("\"", ""));
			this.labelPort.setVisible(true);
			this.labelPort.setBounds(new Rectangle(10, this.labelServer.getBounds().y + 20, 40, 15));
			this.labelPort.setFont(this.font14);
			this.labelPort.setHorizontalAlignment(JLabel.RIGHT);
			this.labelPort.setForeground(Color.WHITE);
			settingsMiddlePanel.add(this.labelPort);

			JTextField textFieldPort = new JTextField();
			textFieldPort.setVisible(true);
			textFieldPort.setBounds(new Rectangle(this.labelPort.getBounds().x + 45, textFieldServer.getBounds().y + 24, 120, 23));
			settingsMiddlePanel.add(textFieldPort);

			this.labelAuthentication = new JLabel(getLangProperty(
					getLanguageCode(this.map) + "_TXT_AUTH").replace("\"", ""));
			this.labelAuthentication.setVisible(true);
			this.labelAuthentication.setBounds(new Rectangle(textFieldServer.getBounds().x	+ textFieldServer.getWidth() + 25, 20, 90, 15));
			this.labelAuthentication.setFont(this.font14);
			this.labelAuthentication.setForeground(Color.WHITE);
			settingsMiddlePanel.add(this.labelAuthentication);

			this.radNone = new JRadioButton(getLangProperty(getLanguageCode(this.map) + "_TXT_NONE").replace("\"", ""));
			this.radNone.setVisible(true);
			this.radNone.setBackground(Color.DARK_GRAY);
			this.radNone.setForeground(Color.WHITE);
			this.radNone.setFont(this.font14);
			this.radNone.setBounds(new Rectangle(this.labelAuthentication.getBounds().x + this.labelAuthentication.getWidth() + 4, 20, 60, 15));
			settingsMiddlePanel.add(this.radNone);

			this.radBasic = new JRadioButton(getLangProperty(getLanguageCode(this.map) + "_TXT_BASIC").replace("\"", ""));
			this.radBasic.setVisible(true);
			this.radBasic.setBackground(Color.DARK_GRAY);
			this.radBasic.setForeground(Color.WHITE);
			this.radBasic.setFont(this.font14);
			this.radBasic.setBounds(new Rectangle(this.radNone.getBounds().x + this.radNone.getWidth() + 4, 20, 60, 15));
			settingsMiddlePanel.add(this.radBasic);

			ButtonGroup buttonGroup = new ButtonGroup();
			buttonGroup.add(this.radNone);
			buttonGroup.add(this.radBasic);

			this.labelUserName = new JLabel(getLangProperty(getLanguageCode(this.map) + "_TXT_USERNAME").replace("\"", ""));
			this.labelUserName.setVisible(true);
			this.labelUserName.setBounds(new Rectangle(this.labelAuthentication.getBounds().x, this.labelAuthentication.getBounds().y
					+ this.labelAuthentication.getHeight() + 5, 90, 15));
			this.labelUserName.setFont(this.font14);
			this.labelUserName.setHorizontalAlignment(JLabel.RIGHT);
			this.labelUserName.setForeground(Color.WHITE);
			settingsMiddlePanel.add(this.labelUserName);

			JTextField textFieldUserName = new JTextField();
			textFieldUserName.setVisible(true);
			textFieldUserName.setBounds(new Rectangle(this.labelUserName.getBounds().x + 95, this.labelAuthentication.getBounds().y
					+ this.labelAuthentication.getHeight() + 5, 120, 23));
			settingsMiddlePanel.add(textFieldUserName);

			this.labelPassword = new JLabel(getLangProperty(getLanguageCode(this.map) + "_TXT_PASSWORD").replace("\"", ""));
			this.labelPassword.setVisible(true);
			this.labelPassword.setBounds(new Rectangle(this.labelUserName.getBounds().x, this.labelUserName.getBounds().y
					+ this.labelUserName.getHeight() + 12, 90, 15));
			this.labelPassword.setFont(this.font14);
			this.labelPassword.setHorizontalAlignment(JLabel.RIGHT);
			this.labelPassword.setForeground(Color.WHITE);
			settingsMiddlePanel.add(this.labelPassword);

			JTextField textFieldPassword = new JTextField();
			textFieldPassword.setVisible(true);
			textFieldPassword.setBounds(new Rectangle(textFieldUserName.getBounds().x, textFieldUserName.getBounds().y + textFieldUserName.getHeight() + 3, 120, 23));
			settingsMiddlePanel.add(textFieldPassword);

			JCheckBox chkUseSocks = new JCheckBox("Use SOCKS");
			chkUseSocks.setVisible(true);
			chkUseSocks.setBounds(new Rectangle(textFieldPassword.getBounds().x, textFieldUserName.getHeight()	+ textFieldPassword.getHeight() + 45, 110, 20));
			chkUseSocks.setBackground(Color.DARK_GRAY);
			chkUseSocks.setForeground(Color.WHITE);
			chkUseSocks.setFont(this.font14);
			chkUseSocks.setSelected(false);
			settingsMiddlePanel.add(chkUseSocks);

			this.optionsLayoutPanel.add(settingsMiddlePanel);
		}

		// The debug tab puts a toolbar strip with the email field and send button above a scroll
		// pane holding the shared debugReportTextArea.
		if (strTabType.equals("Debug Report")) {
			this.optionsLayoutPanel.setLayout(null);
			this.optionsLayoutPanel.setBounds(new Rectangle(
					this.settingsPanelFrame.getLocationOnScreen().x,
					this.settingsPanelFrame.getLocationOnScreen().y,
					this.bottomPanel.getWidth(), 410));
			this.optionsLayoutPanel.setBackground(Color.WHITE);

			this.topDebugReportPanel = new JPanel();
			this.topDebugReportPanel.setLayout(null);
			this.topDebugReportPanel.setBounds(new Rectangle(0, 0, this.bottomPanel.getWidth(), 45));
			this.topDebugReportPanel.setBackground(Color.DARK_GRAY);
			this.textFieldYourEmail = new JTextField("Your Email");
			// Same placeholder pattern as the view password field, using the literal "Your Email".
			this.textFieldYourEmail.addFocusListener(new FocusListener() {
				public void focusLost(FocusEvent e) {
					if (SmpcApplet.this.textFieldYourEmail.getText().equals("")) {
						SmpcApplet.this.textFieldYourEmail.setText("Your Email");
					}
					else {
						SmpcApplet.this.textFieldYourEmail
								.setText(SmpcApplet.this.textFieldYourEmail.getText());
					}
				}

				public void focusGained(FocusEvent e) {
					if (SmpcApplet.this.textFieldYourEmail.getText()
							.equals("Your Email")) {
						SmpcApplet.this.textFieldYourEmail.setText("");
					}
				}
			});
			this.textFieldYourEmail.setVisible(true);
			this.textFieldYourEmail.setFont(this.font14);
			this.textFieldYourEmail.setBounds(new Rectangle(
					this.topDebugReportPanel.getBounds().x + 10,
					this.topDebugReportPanel.getBounds().y + 10, 130, 22));
			this.topDebugReportPanel.add(this.textFieldYourEmail);

			this.butSendReport = new JButton(getLangProperty(getLanguageCode(this.map) + "_TXT_SEND_REPORT").replace("\"", ""));
			this.butSendReport.setFont(this.font14);
			this.butSendReport.setBounds(new Rectangle(
					this.textFieldYourEmail.getBounds().x + this.textFieldYourEmail.getWidth() + 5,
					this.topDebugReportPanel.getBounds().y + 6, 130, 30));
			this.butSendReport.setOpaque(false);
			this.butSendReport.addActionListener(new ActionListener() {
				// An email is required, meaning neither blank nor the placeholder. The body is the
				// email followed by the whole debug log, and only the body is URL-encoded; the
				// other form values are appended as they are. The subject carries the host client
				// id and the version, and the mailer's reply is logged.
				public void actionPerformed(ActionEvent arg0) {
					if ((SmpcApplet.this.textFieldYourEmail.getText().trim().equals(""))
							|| (SmpcApplet.this.textFieldYourEmail.getText().trim()
									.equals("Your Email"))) {
						JOptionPane.showMessageDialog(	SmpcApplet.this.optionsLayoutPanel,	"Email is required");
					} else {
						String bodyContent = "\n \n"+ SmpcApplet.this.textFieldYourEmail.getText()
								+ " \n \n" + SmpcApplet.this.debugReportTextArea.getText();
						String subject = "Debug Report (" + SmpcApplet.this.connectShow.clientId + ") "	+ SmpcApplet.getVersion();
						String mailerUrl = "http://www1.vendor.example/live/mailer.php";
						StringBuffer paramList = new StringBuffer();
						paramList.append("fn=ShowMyPC File Sender&");
						paramList.append("et=support@vendor.example&");
						paramList.append("emailFrom=ShowMyPC Debug Report<donotreply@vendor.example>&");
						paramList.append("sb=" + subject + "&");
						try {
							paramList.append("bd="	+ URLEncoder.encode(bodyContent, "UTF-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}

						Utils.logDebug(Utils.sendEmail(mailerUrl, paramList.toString()));
					}
				}
			});
			this.topDebugReportPanel.add(this.butSendReport);

			// The same text area created in init is placed in a new scroll pane each time the tab
			// is built, so the log collected so far stays visible.
			this.debugReportTextArea.setBackground(Color.WHITE);
			this.debugReportTextArea.setForeground(Color.BLACK);
			this.debugReportTextArea.setLineWrap(true);
			JScrollPane scrollPane = new JScrollPane(this.debugReportTextArea);
			scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			// With a 497-wide strip and a 410-high panel, the scroll pane is 493 wide and 410 - 45
			// - 27 = 338 high, starting just under the 45-pixel strip.
			scrollPane.setBounds(0, this.topDebugReportPanel.getHeight(), this.topDebugReportPanel.getWidth() - 4, this.optionsLayoutPanel.getHeight()
					- this.topDebugReportPanel.getHeight() - 27);
			this.optionsLayoutPanel.add(scrollPane);
			this.optionsLayoutPanel.add(this.topDebugReportPanel);
		}

		return this.optionsLayoutPanel;
	}
	
	/**
	 * cmdParameters wins whenever it holds the key, even if the stored value is null. Otherwise
	 * the applet parameter is used, and a failure (for example, no stub in desktop mode) yields
	 * null.
	 */
	@Override
	public String getParameter(String name) {
		String ret = null;
		if (this.cmdParameters != null) {
			if ((name != null) && (this.cmdParameters.containsKey(name))) {
				return (String) this.cmdParameters.get(name);
			}
		}
		try {
			ret = super.getParameter(name);
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * Dispatches on the action command. e is null when autoexec calls this, so only the
	 * ac-parameter branches can run then. The ac checks are evaluated on every call, so with ac
	 * set, every action event also runs that branch.
	 */
	public void actionPerformed(ActionEvent e) {
		String OS = System.getProperty("os.name");
		logMsg(OS);
		if ((e != null) && (e.getActionCommand().equals("options"))) {

			Component b = (Component) e.getSource();
			Point p = b.getLocationOnScreen();

			// A new popup is built on each click. Its items are 6 pixels narrower than the right
			// column, which makes them 159 wide.
			this.optionsPopupMenu = new JPopupMenu();
			this.debugReportMenuItem = new JMenuItem(getLangProperty(getLanguageCode(this.map) + "_MSG_DEB_REP").replace("\"", ""));
			Dimension d = this.debugReportMenuItem.getPreferredSize();
			d.width = (this.rightPanel.getWidth() - 6);
			this.debugReportMenuItem.setPreferredSize(d);
			this.debugReportMenuItem.setActionCommand("OpenSettings");
			this.debugReportMenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SmpcApplet.this.showSettingsPanel("Debug Report");
				}
			});
			this.optionsPopupMenu.add(this.debugReportMenuItem);
			
			//Change account name is offered on Mac only, outside free mode and while not hosting
			boolean isFree = ((this.cmdParameters.get("mode") != null) && ("free".equals(this.cmdParameters.get("mode"))));			
			if(!isFree && Utils.isMac() && !connectShow.isHostSSHConnectionActive()) {
				this.changeAccountNameMenuItem = new JMenuItem("Change Account");
				this.changeAccountNameMenuItem.getPreferredSize();
				d.width = (this.rightPanel.getWidth() - 6);
				this.changeAccountNameMenuItem.setPreferredSize(d);
				this.changeAccountNameMenuItem.setActionCommand("OpenAccountName");
				this.changeAccountNameMenuItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// The user gets up to three prompts: the first one and two retries while
						// Utils.isCiValid answers "false". A valid name is saved to the account
						// file under the user's Library folder; after two failed retries ci is
						// cleared and free mode follows.
						int inputCount=0;						
						String ciTemp = (String) JOptionPane.showInputDialog(	SmpcApplet.this.pane,"Account Name","Enter Account Name", JOptionPane.INFORMATION_MESSAGE, null,null, ci);
						if(!Utils.isEmpty(ciTemp)) {
							String isValid = Utils.isCiValid(ciTemp);//Check if entered ci is valid
							while("false".equals(isValid) && inputCount < 2) {
								inputCount++;
						        ciTemp = JOptionPane.showInputDialog(SmpcApplet.this.pane, "Account Name Incorrect. Please try again!",ciTemp);
						        isValid = Utils.isCiValid(ciTemp);
							}
							if("true".equals(isValid)) {
								String tempFileDir = System.getProperty("user.home") + "/Library/ShowMyPC";
							    String tempFile = tempFileDir + "/account.properties";
							    SmpcApplet.this.ci = ciTemp;
							    Utils.writeToFile(tempFileDir, tempFile, ci);
							}						
							if(inputCount >= 2  && "false".equals(isValid)) {
								JOptionPane.showMessageDialog(	pane,"Aplication will be launched in free mode.");
								ci = "";
							}
						}
						else if("".equals(ciTemp)) {
							JOptionPane.showMessageDialog(	pane,"Account Name cannot be blank.");
						}
						// All overrides are dropped and reloaded from the bundle's settings.ini,
						// then ci is put back. Both managers get the new client id, and the
						// account's remote settings are loaded, or mode is set to free when ci is
						// empty.
						cmdParameters.clear();
						String rootMacPath = Utils.getRootPathOnMac();
						String settingsFileinMacPack = rootMacPath + "Contents/Resources/settings.ini";
						loadSettingsFromINIFile(settingsFileinMacPack);
						cmdParameters.put("ci", ci);
						//Set clientId
						SmpcApplet.this.connectView.clientId = ci;
						SmpcApplet.this.connectShow.clientId = ci;
						
						//Load the account's settings, or fall back to free mode
						if(!Utils.isEmpty(ci)) {
							setParamsFromSettings(ci);
						}
						else {
							cmdParameters.put("mode", "free");
						}
					}
				});
				this.optionsPopupMenu.add(this.changeAccountNameMenuItem);	
			}			

			// The popup is shown and then moved to 57 pixels left of the button and 19 pixels
			// below its bottom edge.
			this.optionsPopupMenu.show(b, 0, 0);
			this.optionsPopupMenu.setLocation(p.x - 57, p.y
					+ b.getHeight() + 19);
		}
		// Stop ShowMyPC session
		if ((e != null) && (e.getActionCommand().equals("stop"))) {
			// dnc=1 stops at once; otherwise the session stops only when the user confirms with
			// OK.
			if ("1".equals(getParameter("dnc"))) {
				logMsg("Stopping...");
				stopSharing();
			} else {
				JDialog.setDefaultLookAndFeelDecorated(false);
				int response = JOptionPane.showConfirmDialog(
						this.pane,
						getLangProperty(getLanguageCode(this.map)
								+ "_MSG_DISCON").replace("\"", ""), "Confirm",
						JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
				if (response == JOptionPane.CANCEL_OPTION)
					logMsg("Cancel button clicked");
				else if (response == JOptionPane.CLOSED_OPTION)
					logMsg("JOptionPane closed");
				else if (response == JOptionPane.OK_OPTION) {
					logMsg("Yes button clicked");
					stopSharing();
				}
			}
		}
 
		// Invite users in browser
		if ((e != null) && (e.getActionCommand().equals("AddInvitation"))) {
			logMsg("Opening meeting invitation in browser");
			
			try {
				// The current key, account id, version and date are appended to the invitation
				// query as they are, without encoding.
				String meetingInvitation = "https://vendor.example/live/invite-users/index.php?app=1&pr=0&mtpass="
						+ this.textSharePass.getText()
						+ "&ci="
						+ ci
						+ "&version="
						+ getVersion()
						+ "&time="
						+ getCurrentDate()
						+ "&emTo=&emdat=&hostEmail=&mtdate=";
				Desktop.getDesktop().browse(new URI(meetingInvitation));
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (URISyntaxException e1) {
				e1.printStackTrace();
			}
		}

		// ShowMyPC session button clicked
		if (((e != null) && (e.getActionCommand().equals("showMyPC")))
				|| ("showMyPC".equals(getParameter("ac")))) {
			startHost();
		}

		// Start View Function
		if (((e != null) && (e.getActionCommand().equals("viewRemotePC")))
				|| ("viewRemotePC".equals(getParameter("ac")))) {
			// A view starts only when the field holds something other than blank text or the
			// localized prompt; otherwise the prompt is restored and the invalid-password message
			// is logged.
			if ((!this.txtFieldPassword.getText().trim().equals(""))
					&& (!this.txtFieldPassword
							.getText()
							.trim()
							.equals(getLangProperty(
									getLanguageCode(this.map) + "_MSG_LBL_PASS")
									.replace("\"", "")))) {
				AppletRefresh appRefresh = new AppletRefresh(this);
				appRefresh.start();
				Thread.yield();
				try {
					// A k parameter overrides whatever was typed.
					String strKey = getParameter("k");
					if ((strKey == null) || ("".equals(strKey.trim())))
						strKey = this.txtFieldPassword.getText();
					this.strCacheKey = strKey;
					repaint();
					Thread.yield();
					if (!Utils.isEmpty(strKey)) {
						showProgressBar();
						logMsg("Starting Viewer...");
						// A 12-character key is split into dashed groups of four. For example,
						// "ABCD1234WXYZ" becomes "ABCD-1234-WXYZ"; keys of any other length are
						// used as they are.
						if (strKey.length() == 12) {//To handle case for key with 12 char length
							strKey = strKey.substring(0, 4) + "-" + strKey.substring(4, 8)	+ "-" + strKey.substring(8, 12);
						}
						LaunchViewer launchViewer = new LaunchViewer(strKey);
						launchViewer.start();
					}
				} catch (Exception e1) {
					logMsg(e1);
				}
			} else {
				this.txtFieldPassword.setText(getLangProperty(getLanguageCode(this.map) + "_MSG_LBL_PASS").replace("\"", ""));
				logMsg(getLangProperty(
						getLanguageCode(this.map) + "_LBL_INVALID_PASS")
						.replace("\"", ""));
			}
		}
	}

	/**
	 * Returns the current local date formatted as two-digit month, two-digit day and four-digit
	 * year, separated by slashes; adding 0 days leaves the calendar unchanged.
	 */
	private String getCurrentDate() {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, 0);

		SimpleDateFormat format1 = new SimpleDateFormat("MM/dd/yyyy");
		return format1.format(cal.getTime());

	}

	 /**
	  * Each argument must have the form key=value with exactly one "="; anything else is ignored.
	  * Accepted pairs become overrides before runMain starts setup.
	  */
	 public static void main(String[] args) {
	 SmpcApplet smpcApp = new SmpcApplet();
	 Utils.logDebug("Loading aruguments...");
	 if (args != null) {
	 for (int i = 0; i < args.length; i++) {
	 String argument = args[i];
	 if (argument != null) {
	 String[] pair = argument.split("=");
	 if ((pair != null) && (pair.length == 2)) {
	 String key = pair[0];
	 String value = pair[1];
	 smpcApp.cmdParameters.put(key, value);
	 Utils.logDebug(key + ":" + value);
	 }
	 }
	 }
	 }
	 smpcApp.runMain();
	 }

	/**
	 * Desktop entry point. setDefaultsToRunAsApplication runs before init so that INI, account and
	 * remote settings are already in cmdParameters when init reads its parameters. The window is
	 * 184 pixels high on a Mac and 200 elsewhere.
	 */
	void runMain() {
		System.setProperty("jsse.enableSNIExtension", "false");
		try {
			JFrame frame = new JFrame("ShowMyPC");
			setDefaultsToRunAsApplication(frame);
			init(frame);
			frame.getContentPane().add(this, BorderLayout.CENTER);
			if (Utils.isMac())
				frame.setSize(496, 184);
			
			else {
				frame.setSize(496, 200);
			}
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.setVisible(true);
			Image imgShow = ImageIO.read(getClass().getResource("/images/smpc2.png"));
			ImageIcon icon = new ImageIcon(imgShow);
			frame.setIconImage(icon.getImage());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Desktop defaults: npa "1" and smpcViewUrl "auto", so every host start also runs an
	 * SmpcScreenHost against the derived server. The bundle's settings.ini is loaded when a Mac
	 * root path is found.
	 */
	void setDefaultsToRunAsApplication(JFrame frame) {
		this.npa = "1";
		this.smpcViewUrl = "auto";
		String rootMacPath = Utils.getRootPathOnMac();
		
		if (rootMacPath != null) {
			String settingsFileinMacPack = rootMacPath + "Contents/Resources/settings.ini";
			loadSettingsFromINIFile(settingsFileinMacPack);
		}
		
		boolean isFree = ((this.cmdParameters.get("mode") != null) && ("free".equals(this.cmdParameters.get("mode"))));
		
		// On a Mac outside free mode, ci comes from the saved account file or else from
		// Utils.detectCiOnMac. If that value is missing or not confirmed "true", the user gets up
		// to three prompts, and after two failed retries ci becomes empty. Free mode stores an
		// empty ci.
		if(Utils.isMac()) {
			if(!isFree) {
				
				this.javaVersion = true;
				this.cmdParameters.put("jv", "1");
				String tempFileDir = System.getProperty("user.home")+ "/Library/ShowMyPC";
			    String tempFile = tempFileDir + "/account.properties";
			    logMsg("tempFile: " + tempFile);
			    String ciFromFile = Utils.readFileAsString(tempFile);
			    String detectedCI = null;
			    if(!Utils.isEmpty(ciFromFile)) {
			    	detectedCI = ciFromFile;
			    }
			    else {
			    	detectedCI = Utils.detectCiOnMac();
			    }
				
			    String isValid = "false";
				if(detectedCI != null && detectedCI.length() > 0) {
					isValid = Utils.isCiValid(detectedCI);
				}
				if(detectedCI != null && detectedCI.length() > 0
						&& isValid != null && "true".equals(isValid)) {
					this.ci = detectedCI;
					this.cmdParameters.put("ci", this.ci);
					Utils.writeToFile(tempFileDir, tempFile, this.ci);
				}
				else {
					int inputCount=0;
					String ciTemp = (String) JOptionPane.showInputDialog(	this.pane,	"Account Name",	"Enter Account Name", JOptionPane.INFORMATION_MESSAGE, null,null, this.ci);
					isValid = Utils.isCiValid(ciTemp);//Check if entered ci is valid
					while("false".equals(isValid) && inputCount < 2) {
						inputCount++;
				        ciTemp = JOptionPane.showInputDialog(	"Account Name Incorrect. Please try again!",ci);
				        isValid = Utils.isCiValid(ciTemp);
					}
					if("true".equals(isValid)) {
						this.ci = ciTemp;						
						Utils.writeToFile(tempFileDir, tempFile, this.ci);
					}
					if(inputCount >= 2 && "false".equals(isValid)) {
						JOptionPane.showMessageDialog(	this.pane,	"Aplication will be launched in free mode.");
						ci = "";
					}
					this.cmdParameters.put("ci", ci);
				}
				// Remote settings are fetched only for a non-empty account and override the INI
				// values loaded earlier.
				if(!Utils.isEmpty(this.ci)) {
					setParamsFromSettings(this.ci);
				}		
			}
			else {
				this.cmdParameters.put("ci", "");
			}
		}
	}
	
	/**
	 * Fetches the account's settings and parses them as flat "key":"value" pairs: braces are
	 * removed, the text is split on commas, and each pair is split on its first colon. A value is
	 * kept only when it is longer than two characters before quote stripping. For example,
	 * {"sh":"1","fc":0} stores sh=1 and skips fc. Errors are only logged.
	 */
	void setParamsFromSettings(String ci) {
		try {
			String u = "http://vendor.example/users/rsettings.php?t=getall&ci=" + ci + "&seq=" + System.currentTimeMillis();
			String settings = Utils.getUrlData(u).toString();
			if ((settings != null) && (settings != "") && (!settings.equals("false"))) {
				settings = settings.replace("{", "");
				settings = settings.replace("}", "");
				String[] result = settings.split(",");
				for (int x = 0; x < result.length; x++) {
					String[] param = result[x].split(":", 2);
					if((param != null) && (param.length == 2) && (param[1].length() > 2)) {
						this.cmdParameters.put(param[0].replaceAll("\"", ""), param[1] != null ? param[1].replaceAll("\"", "") : "");
					}
				}
			}
		} catch (Exception ex) {
			Utils.logDebug("Error Loading Settings for Mac" + ex);
		}
	}

	/**
	 * Copies every key of the [Common] section into cmdParameters, replacing any value already
	 * there, such as one from the command line; a missing or unreadable file is only logged.
	 */
	void loadSettingsFromINIFile(String filePath) {
		Utils.logDebug("loadSettingsFromINIFile: " + filePath);
		try {
			String sectionName = "Common";
			INIParser iniParser = new INIParser(filePath);
			Iterator it = iniParser.getKeys(sectionName);
			if (it != null) {
				while (it.hasNext()) {
					Object key = it.next();
					if (key != null) {
						String strKey = String.valueOf(key);
						String value = iniParser.getString(sectionName, strKey);
						this.cmdParameters.put(strKey, value);
						Utils.logDebug(strKey + " : " + value);
					}
				}
			}
		} catch (FileNotFoundException e) {
			Utils.logDebug("Load SettingsFromINIFile1" + e);
		} catch (IOException e) {
			Utils.logDebug("Load SettingsFromINIFile2" + e);
		}
	}

	
	/**
	 * Runs one viewing attempt off the event thread, with the view button disabled while it runs.
	 * Both callers open the progress dialog first, and this thread hides it when done.
	 */
	class LaunchViewer extends Thread {
		String strKeyTemp = "";

		public LaunchViewer(String strKey1) {
			this.strKeyTemp = strKey1;
		}

		public void run() {
			SmpcApplet.this.butView.setEnabled(false);
			boolean stateView = false;
			try {
				SmpcApplet.this.getParameter("cpv");
				// Blocks until the viewer either starts or fails.
				stateView = SmpcApplet.this.connectView.startView(this.strKeyTemp);
				SmpcApplet.this.showProgressBarframe.setVisible(false);
				SmpcApplet.this.butView.setEnabled(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// On success this thread stays inside addUserCountbyViewerAsThread until the viewer
			// closes, and only then sends "eov". On failure the user is told to check the
			// password.
			if (stateView) {
				SmpcApplet.logMsg("ShowMyPC Viewer Started");
				addUserCountbyViewerAsThread();
				SmpcApplet.this.connectView.sendActionInfo("eov", this.strKeyTemp);
			}
			else {
				SmpcApplet.this.showProgressBarframe.setVisible(false);
				JOptionPane.showMessageDialog(	SmpcApplet.this.pane, SmpcApplet.this.getLangProperty(SmpcApplet.this.getLanguageCode(SmpcApplet.this.map) + "_LBL_CHECK_PASS_MEET").replace("\"", ""));
				SmpcApplet.logMsg("Check Password or Meeting may not have started.");
			}
			SmpcApplet.this.butView.setEnabled(true);
		}

		/**
		 * While the viewer is active, reports this machine to the VSURL service every 10 s. If no
		 * hostname is found, "host-" plus the current milliseconds is used, and a seq timestamp
		 * makes every request URL different.
		 */
		public void addUserCountbyViewerAsThread() {
			String localHostName = (Utils.getLocalHostname() == null) ? ("host-" + System.currentTimeMillis()) : Utils.getLocalHostname();
			while (SmpcApplet.this.connectView.isViewerActive()) {
				try {
					String aucurl = Const.VSURL + "?task=auc&npak=" + Utils.getAdminKey(this.strKeyTemp) + "&lh=" + localHostName + "&seq=" + System.currentTimeMillis();
					Utils.getUrlData(aucurl);
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					sleep(10000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Hosting thread. It starts the session and then checks the host connection every 40 s,
	 * reconnecting when it drops, until stopThread clears continueThread or free mode passes its
	 * age limit.
	 */
	class LaunchShow extends Thread {
		SmpcScreenHost smpcScreenHost = null;
		SmpcApplet applet = null;
		boolean started = false;
		String key = null;
		boolean continueThread = true;
		long startTime = 0L;
		boolean showWithFullControl = true;

		public LaunchShow(SmpcApplet applet1) {
			this.applet = applet1;
			// The full-control choice is read once here, so checkBoxControl must be non-null and
			// later changes to the box do not affect this session.
			this.showWithFullControl = this.applet.checkBoxControl.isSelected();
		}

		/**
		 * The thread is not interrupted, so if it is sleeping it can stay alive up to 40 s before
		 * seeing the cleared flag.
		 */
		public void stopThread() {
			this.continueThread = false;
			SmpcApplet.this.connectShow.closeHostConnection();
			if (this.smpcScreenHost != null)
				this.smpcScreenHost.stopSharing();
		}

		public void run() {
			// The second call does anything only if the first failed. If both fail, key stays null
			// and the callback tears hosting down.
			attemptStart();
			attemptStart();
			this.applet.meetingStartedCallback(this.key);
			while (this.continueThread) {
				if (!SmpcApplet.this.connectShow.isHostSSHConnectionActive()) {
					SmpcApplet.logMsg(SmpcApplet.this.getLocalString("_MSG_CONN"));
					this.started = false;
					try {
						SmpcApplet.this.showProgressBar();
						// Without an account (free mode) a reconnect asks for a new key; with an
						// account the previous key is reused so viewers keep the same one.
						if(Utils.isEmpty(ci))
							this.key = SmpcApplet.this.connectShow.startShow(null, "", true, this.showWithFullControl);
						else								
							this.key = SmpcApplet.this.connectShow.startShow(this.key, "", true, this.showWithFullControl);
						this.applet.meetingStartedCallback(this.key);
						this.started = true;
					} catch (Exception e) {
						this.started = false;
						Utils.logDebug(e);
					}
				}
				try {
					Thread.sleep(40000L);
				} catch (InterruptedException ex) {
				}
				long currentTime = System.currentTimeMillis();
				long ageOfSessionInSecs = (currentTime - this.startTime) / 1000L;
				// In free mode a non-zero ad limits the session age in seconds, counted from the
				// first successful start. Because the check runs after each 40 s sleep, for
				// example with ad=3600 hosting stops at the first check past 3600 s, up to about
				// 40 s later.
				if((Utils.isEmpty(ci)) && (SmpcApplet.this.connectShow.ad != 0) && (ageOfSessionInSecs > SmpcApplet.this.connectShow.ad)) {
					this.applet.stopSharing();
					JOptionPane.showMessageDialog(this.applet, SmpcApplet.this.connectShow.adm);
					break;
				}
			}
		}

		/**
		 * Does nothing once started is true. It starts hosting with the pd password and the sa
		 * alert email, and when smpcViewUrl is set it replaces any earlier SmpcScreenHost with a
		 * new one for the same key. started and startTime are set only if every step succeeds.
		 */
		void attemptStart() {
			if (!this.started)
				try {
					String predefinedPass = SmpcApplet.this.getParameter("pd");
					String sessionAlertEmail = SmpcApplet.this.getParameter("sa");

					this.key = SmpcApplet.this.connectShow.startShow(predefinedPass, sessionAlertEmail, false, this.showWithFullControl);
					if (SmpcApplet.this.smpcViewUrl != null) {
						if (this.smpcScreenHost != null) {
							this.smpcScreenHost.stopSharing();
							this.smpcScreenHost = null;
						}

						String srvNumForHost = SmpcApplet.this.connectShow.getServerNum();
						this.smpcScreenHost = new SmpcScreenHost();

						boolean viewOnly = !this.showWithFullControl;
						this.smpcScreenHost.setViewOnly(viewOnly);
						this.smpcScreenHost.setKey(this.key);
						// Any value other than "auto" is used directly as the image server; "auto"
						// builds the server address from the server number connectShow reports.
						if (!"auto".equals(SmpcApplet.this.smpcViewUrl)) {
							this.smpcScreenHost.setImageServer(SmpcApplet.this.smpcViewUrl);
						}
						else {
							this.smpcScreenHost.setImageServer("https://svr" + srvNumForHost+ "ht.vendor.example/htv1/ims.jsp");
						}

						this.smpcScreenHost.start();
						Utils.logDebug("SmpcView started");
					} else {
						Utils.logDebug("SmpcView NOT started");
					}

					if (this.startTime == 0L) {
						this.startTime = System.currentTimeMillis();
					}
					
					this.started = true;
				} catch (Exception e) {
					this.started = false;
					SmpcApplet.logMsg(e);
				}
		}
	}

/**
 * Registered on lbShow only when Const.VSURL is set; the other mouse callbacks are left empty.
 */
@Override
public void mouseClicked(MouseEvent evt) {
	openBrowserLink();	
}

@Override
public void mouseEntered(MouseEvent arg0) {
	
	
}

@Override
public void mouseExited(MouseEvent arg0) {
	
}


@Override
public void mousePressed(MouseEvent arg0) {
	
}

@Override
public void mouseReleased(MouseEvent evt) {
	
}

}
