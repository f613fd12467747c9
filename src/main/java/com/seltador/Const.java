/*
 * Holds process-wide settings as static fields: names of helper executables, server URLs, and
 * macOS download and extraction paths built by joining earlier fields. Static initializers run in
 * textual order, so each derived path takes the values its source fields hold when the class
 * loads. Reassigning a source field later does not change paths already built from it.
 */
package com.seltador;

/*
 * Static constants
 */
public class Const {
	public final static String VERSION = "3001";
	public final static boolean isDevMode = false; //Don't use this in live server
	/**
	 * Starts equal to isDevMode, so it is false unless isDevMode is changed; being non-final, it
	 * can still be switched at run time.
	 */
	public static boolean enableCache = isDevMode; //Enable / Disable the custom cache mechanism
	public static String PRUR_STR = "1daf1519435a";
	public static String PRURC_STR = "cbbf0d5f1a28";
	public static int localListenPort = 5910;
	/**
	 * Computed once at class load from Utils.getUserDir(), then two subfolders joined with
	 * Windows-style backslashes, the last being VERSION (3001).
	 */
	public static String winFilePath = Utils.getUserDir()+"\\remotedesk\\" + VERSION;
	public static String PORT_MANAGER_URL = "https://remotedesk.example/portxxxxxmlxxx-351.php";
	/**
	 * This entry and the next point to the same script path as PORT_MANAGER_URL on other hosts,
	 * over plain HTTP instead of HTTPS.
	 */
	public static String PORT_MANAGER_URL_BAK1 = "http://www2.remotedesk.example/portxxxxxmlxxx-351.php";
	public static String PORT_MANAGER_URL_BAK2 = "http://www1.remotedesk.example/portxxxxxmlxxx-351.php";
	public static String REMOTE_DB_URL = "https://www1.remotedesk.example/remotedb.php";
	public static String REMOTE_DB_URL_BAK = "http://www2.remotedesk.example/remotedb.php";
	public static String OK_TEST_SERVER = "download3.remotedesk.example";
	public static String VSURL = "";
	public static String REMOTE_SETTING_SSL = "https://remotedesk.example/users/rsettings.php";
	public static String REMOTE_SETTING_BAK = "http://www2.remotedesk.example/users/rsettings.php";
	public static String VNC_AUTH_FILE = "smpcvc.exe";
	public static String SMPC_HELPER_FILE = "showsetup.exe";
	public static String SMPC_PLINK_FILE = "spcplink.exe";
	public static String WIN_VNC_FILE = "tvnserver.exe";
	public static String VNC_VIEWER = "smvnview.exe";
	public static final String OSX = "Mac OS X";
	public static final String OS_XP = "Windows XP";
	public static final String OS_MSWINDOWS = "OS_MSWINDOWS";
	public static String macVNCversion = "40";
	/**
	 * macFilesZip, tmpZipOSX and tmpDirOSXExtract all embed macVNCversion, so with "40" the
	 * archive is named OSXVNC40.zip and is extracted under /tmp/OSXVNC40.
	 */
	public static String macFilesZip = "http://remotedesk.example/downloads/OSXVNC" + Const.macVNCversion + ".zip";
	public static String macViewFilesZip = "http://remotedesk.example/downloads/remotedesk-viewer.zip";
	public static String tmpDirOSX = "/tmp";
	public static String tmpZipOSX = Const.tmpDirOSX + "/OSXVNC" + Const.macVNCversion + ".zip";
	public static String tmpZipOSXView = Const.tmpDirOSX + "/remotedesk-viewer.zip";
	public static String tmpDirOSXExtract = Const.tmpDirOSX + "/OSXVNC" + Const.macVNCversion;
	public static String tmpVncOSXDir = Const.tmpDirOSXExtract+"/vineserver.app";
	public static String tmpDirOSXExtractView = Const.tmpDirOSX + "/CHICKEN";
	public static String tmpVncOSXDirView = Const.tmpDirOSXExtractView+ "/Chicken_of_the_VNC/Chicken_of_the_VNC.app/Contents/MacOS";
	/**
	 * Both server paths chain from tmpVncOSXDir, so vncServerExeOSX resolves to
	 * /tmp/OSXVNC40/vineserver.app/OSXvnc-server.
	 */
	public static String vncPasswdExeOSX = Const.tmpVncOSXDir +"/storepasswd";
	public static String vncServerExeOSX = Const.tmpVncOSXDir +"/OSXvnc-server";
	public static String vncViewExeOSX = Const.tmpVncOSXDirView  + "/Chicken_of_the_VNC";
	public static int tilesX = 4;
	public static int tilesY = 4;
}
