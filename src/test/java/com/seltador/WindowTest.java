package com.seltador;

import static com.seltador.Harness.answer;
import static com.seltador.Harness.edt;
import static com.seltador.Harness.get;
import static com.seltador.Harness.later;
import static com.seltador.Harness.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/* The main and the old window: start, parameters, languages, debug report, Mac account */
class WindowTest {
	@AfterEach
	void close() throws Exception {
		Harness.closeAll();
	}

	static void click(Object applet, String button) throws Exception {
		AbstractButton b = get(applet, button);
		edt(b::doClick);
	}

	static boolean showing(Object applet, String field) throws Exception {
		return ((Component) get(applet, field)).isShowing();
	}

	@Test
	void mainPutsItsParametersIntoTheWindow() throws Exception {
		SmpcApplet a = open("sbl=Go", "vbl=Look", "at=Desk Title", "sbc=1,2,30,40", "cbc=5,6,70,18");
		assertEquals("Desk Title", ((JFrame) SwingUtilities.getWindowAncestor(a)).getTitle());
		assertEquals("Go", ((JLabel) get(a, "labelShowMyPc")).getText());
		assertEquals("Look", ((JLabel) get(a, "lbViewPcText")).getText());
		assertTrue(showing(a, "butShow") && showing(a, "butView") && showing(a, "butOptions"));
		assertTrue(SmpcApplet.statusTextField.isShowing());
		assertEquals(new Rectangle(1, 2, 30, 40), ((Component) get(a, "butShow")).getBounds());
		assertEquals(new Rectangle(5, 6, 30, 30), ((Component) get(a, "butStop")).getBounds());

		Harness.log.clear();
		SmpcApplet viewPart = open("sh=1", "ac=showMyPC"); // Show can't start without its part
		assertTrue(Harness.logged("Connection Closed"));
		assertNull(get(viewPart, "butShow"));
		assertTrue(showing(viewPart, "butView") && showing(viewPart, "txtFieldPassword"));

		SmpcApplet showPart = open("sh=0");
		assertTrue(showing(showPart, "butShow"));
		assertFalse(showing(showPart, "butView") || showing(showPart, "txtFieldPassword"));
	}

	@Test
	void languageBoxRelabelsTheWindow() throws Exception {
		SmpcApplet a = open();
		JComboBox<?> box = get(a, "comboBoxControl");
		edt(() -> box.setSelectedItem("Español"));
		assertEquals("Compartir mi pantalla", ((JLabel) get(a, "labelShowMyPc")).getText());
		assertEquals("Ver", ((JLabel) get(a, "lbViewPcText")).getText());
		assertEquals("Introduzca la contraseña", ((JTextField) get(a, "txtFieldPassword")).getText());
	}

	@Test
	void debugReportShowsTheLogAndMailsIt() throws Exception {
		SmpcApplet a = open();
		Utils.logDebug("report-marker");
		click(a, "butOptions");
		click(a, "debugReportMenuItem");
		JTextArea report = get(a, "debugReportTextArea");
		assertTrue(report.isShowing() && report.getText().contains("report-marker"));

		AbstractButton send = get(a, "butSendReport");
		later(send::doClick);
		answer("Email is required", null, "OK");
		assertTrue(Harness.stub.mails.isEmpty());

		JTextField email = get(a, "textFieldYourEmail");
		edt(() -> email.setText("me@example.org"));
		edt(send::doClick);
		Map<String, String> mail = Harness.stub.mails.get(0);
		assertTrue(mail.get("bd").contains("me@example.org") && mail.get("bd").contains("report-marker"));
	}

	@Test
	void onMacTheAccountIsAskedCheckedKeptAndItsSettingsLoaded() throws Exception {
		Harness.stub().accounts.put("acme", Map.of("at", "Acme Desk"));
		Toolkit.getDefaultToolkit();
		String os = System.getProperty("os.name");
		System.setProperty("os.name", Const.OSX);
		try {
			Path account = Harness.home.resolve("Library/ShowMyPC/account.properties");
			CompletableFuture<SmpcApplet> start = Harness.openAsync();
			answer("Account Name", "nobody", "OK");
			answer("Incorrect", "acme", "OK");
			SmpcApplet a = start.get(60, TimeUnit.SECONDS);
			assertEquals("acme", Files.readString(account));
			assertEquals("Acme Desk", ((JFrame) SwingUtilities.getWindowAncestor(a)).getTitle());

			Files.delete(account); // refused three times: free mode
			start = Harness.openAsync();
			answer("Account Name", "x", "OK");
			answer("Incorrect", "y", "OK");
			answer("Incorrect", "z", "OK");
			answer("free mode", null, "OK");
			SmpcApplet free = start.get(60, TimeUnit.SECONDS);
			assertEquals("", free.cmdParameters.get("ci"));
			assertFalse(Files.exists(account));

			click(free, "butOptions");
			JPopupMenu menu = get(free, "optionsPopupMenu");
			later(() -> Harness.press(menu, "Change Account"));
			answer("Account Name", "acme", "OK");
			Harness.until("account changed", () -> "acme".equals(free.connectShow.clientId), 30);
			assertEquals("Acme Desk", free.getParameter("at"));
			assertEquals("acme", Files.readString(account));
		} finally {
			System.setProperty("os.name", os);
		}
	}

	@Test
	void appSettingsComeFromTheCommonSectionOfSettingsIni() throws Exception {
		Path ini = Files.createTempFile("settings", ".ini");
		Files.writeString(ini, "[Other]\nsbl=No\n[Common]\n; a comment\nsbl = Go\nci=acme\n");
		SmpcApplet a = new SmpcApplet();
		a.loadSettingsFromINIFile(ini.toString());
		assertEquals(Map.of("sbl", "Go", "ci", "acme"), a.cmdParameters);
		a.loadSettingsFromINIFile(ini + ".missing");
		assertEquals(2, a.cmdParameters.size());
		assertNull(new INIParser(ini.toString()).getKeys("None"));
	}

	@Test
	void oldWindowStartsFromMain() throws Exception {
		SmpcAppletOld old = Harness.openOld();
		assertTrue(showing(old, "butShow") && showing(old, "butView") && showing(old, "checkBoxControl"));
		assertEquals("View Remote PC", ((AbstractButton) get(old, "butView")).getText());
		assertTrue(SmpcAppletOld.statusTextField.isShowing());
	}
}
