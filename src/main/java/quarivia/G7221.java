/*
 * Wraps a native G.722.1 codec library whose static native methods create, use and destroy codec
 * instances addressed by an integer id. init loads and initialises the library once per process
 * and records the outcome in the static ginitok, which IsUsable reads. LoadLib chooses between a
 * web-first order and a system-then-local-then-web order, depending on the core's
 * shouldLoadFromWeb. The web path keeps downloaded files in a cache directory and loads the saved
 * copy. Every loader catches all throwables and reports failure only through its return value.
 */
package quarivia;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class G7221 {
	PhoneCore common = null;
	/**
	 * 0 before loading, 1 after a successful init, and 3, 4 or 5 after a platform, load or GInit
	 * failure; any value of 2 or more makes init return false at once.
	 */
	public static int ginitok = 0;
	/**
	 * Set to the current time at each LoadLib call.
	 */
	static long lastloadtrytick = 0;
	/**
	 * Init the G7221 DLL (one time call at beginning)
	 */
	public native static int GInit(int logLevel);

	/**
	 * Destroy the G7221 DLL
	 */
	public native static int GDestroy();

	/**
	 * Returns the version of the G7221 library
	 */
	public native static int GetVersion();


	/** Initiate a G.722.1 Codec
	 * @returns an ID to refer to the codec instance in other calls
	 */
	public native static int G7221Init(int id, int isEncoder, int bitRate, int sampleRate);

	public native static int G7221Destroy(int id);

	public native static int G7221Encode(int id, byte[] inBuf, int inLen, byte[] outBuf);

	public native static int G7221Decode(int id, byte[] inBuf, int inLen, byte[] outBuf);

	public G7221(PhoneCore common) {
		this.common = common;
	}

	/**
	 * Does nothing without a core. A severity above 1 is dropped when it exceeds the core's log
	 * level. Severities 0 and 1 get the " [G7221]" suffix only above log level 5, while every
	 * other severity always gets it.
	 */
	private void log(int newsev, String shortmsg) {
		if (common == null)
			return;
		if (newsev > 1)
			if (newsev > common.logLevel)
				return;
		if (newsev < 2 && common.logLevel <= 5)
			common.log(newsev, shortmsg);
		else
			common.log(newsev, shortmsg + " [G7221]");
	}

	/**
	 * The platform check, LoadLib and GInit run only while ginitok is below 1. After a success
	 * later calls return true at once. After a failure they return false with no retry; for
	 * example, LoadLib returning -2 sets 4, and the next call stops at the first check.
	 */
	public synchronized boolean init() {
		try {
			if (ginitok >= 2) return false;
			if (ginitok < 1) {
				if (!PhoneCore.isSupportedPlatform()) {
					ginitok = 3;
					common.log(2, "ERROR,G7221 init failed because not supported on this platform");
					return false;
				}
				//now load named library if any
				int ret = LoadLib();
				if (ret < 1) {
					ginitok = 4;
					common.log(2, "ERROR,G7221 load failed a " + PhoneCore.intToStr(ret));
					return false;
				}
				// GInit receives the core's log level; a negative result counts as failure.
				if (GInit(common.logLevel) < 0) {
					ginitok = 5;
					common.log(2, "ERROR,G7221 init failed b");
					return false;
				}
				int v = GetVersion();
				common.log(3, "EVENT,G7221 init ok v." + PhoneCore.intToStr(v));
				ginitok = 1;
			}
			if (ginitok != 1) return false;
			return true;
		} catch (Throwable t) {
			common.logException(3, "G7221", t);
			return false;
		}
	}

	/**
	 * ginitok is reset to 0 before GDestroy runs, so a later init loads and initialises again even
	 * when GDestroy returns 0 or less or throws.
	 */
	public synchronized boolean destroy() {
		try {
			if (ginitok != 1) return false;
			ginitok = 0;
			if (GDestroy() <= 0) return false;
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	static boolean IsUsable() {
		if (ginitok == 1) return true;
		return false;
	}
	/**
	 * Loads by bare library name through the JVM's library search path; a failure is logged only
	 * above log level 3.
	 */
	boolean loadLibFromLocal(String name) {
		try {
			System.loadLibrary(name);
			return true;
		} catch (Throwable t) {
			if (common.logLevel > 3) common.logException(3, "loadlib g7221 from local m", t);
			return false;
		}
	}
	/**
	 * Tries System.load on file paths in a fixed order: the base URL's directory, its native
	 * subfolder, the app directory, the working directory, and finally the bare file name. The
	 * first successful load ends the search. Each candidate except the last must pass hasFile with
	 * 50000 first.
	 */
	boolean loadLibFromLocalPath(String name) {
		try {
			String apppath = common.getBaseUrl();
			if (apppath.length() > 1) {
				if (apppath.indexOf("file:") == 0) {
					//its local
					apppath = apppath.substring(6);
					for (int i = 0; i < 6; i++) {
						if (apppath.length() > 0) {
							if (apppath.charAt(0) == '/' || apppath.charAt(0) == '\\') {
								apppath = apppath.substring(1);
							}
						}
					}
				} else {
					// An http base gives no local directory, and so does any other value without a
					// drive colon at index 1 when isSupportedPlatform is true.
					if ((apppath.indexOf("http")) == 0) {
						//its web
						apppath = "";
					} else {
						if (apppath.charAt(1) != ':') {
							if (PhoneCore.isSupportedPlatform()) {
								apppath = "";
							}
						}
					}
				}
			} else
				apppath = "";
			if (apppath.length() > 0) {
				apppath = common.joinPath(apppath, "/", common.pathSeparator, true);
				if (common.debugLevel >= 5) log(5, "EVENT,checking exact file path " + apppath);
				String filename = apppath + name + "." + common.libExtension();
				if (common.hasFile(filename, 50000)) {
					try {
						System.load(filename);
						if (common.debugLevel >= 5) log(5, "EVENT,G7221 loaded from file b5 " + name);
						return true;
					} catch (Throwable t) {
					}
				}
				String filename2 = apppath + "native" + common.pathSeparator + name + "." + common.libExtension();
				if (common.hasFile(filename2, 50000)) {
					try {
						System.load(filename2);
						if (common.debugLevel >= 5) log(5, "EVENT,G7221 loaded from file b6 " + name);
						return true;
					} catch (Throwable t) {
					}
				}
			}
			String d = common.getAppDir();
			if (d.length() > 0) {
				d = common.withTrailingSeparator(d);
				String filename = d + name + "." + common.libExtension();
				if (d.length() > 0 && common.hasFile(filename, 50000)) {
					if (common.debugLevel >= 6)
						log(6, "EVENT,checking exact file path bb " + filename);
					try {
						System.load(filename);
						if (common.debugLevel >= 5) log(5, "EVENT,G7221 loaded from file b7b " + filename);
						return true;
					} catch (Throwable t) {
					}
				}
			}
			d = PhoneCore.getSystemProperty("user.dir");
			if (d.length() > 0) {
				d = common.withTrailingSeparator(d);
				String filename = d + name + "." + common.libExtension();
				if (d.length() > 0 && common.hasFile(filename, 50000)) {
					if (common.debugLevel >= 6)
						log(6, "EVENT,checking exact file path b " + filename);
					try {
						System.load(filename);
						if (common.debugLevel >= 5) log(5, "EVENT,G7221 loaded from file b7 " + filename);
						return true;
					} catch (Throwable t) {
					}
				}
			}
			if (common.debugLevel >= 6) log(6, "EVENT,checking exact system file path b");
			try {
				System.load(name + "." + common.libExtension());
				if (common.debugLevel >= 5) log(5, "EVENT,G7221 loaded from file b8 " + name);
				return true;
			} catch (Throwable t) {
			}
			return false;
		} catch (Throwable t) {
			if (common.logLevel > 3) common.logException(3, "loadlib g7221 from local exact path m", t);
			return false;
		}
	}
	/**
	 * Returns a positive code naming the source: 10 or 11 in the web-first order, 12 to 14 in the
	 * other order. It returns -1 or -2 when every source failed and -6 on an exception; for
	 * example, a failed system load followed by a successful local-path load gives 13.
	 */
	public int LoadLib() {
		int step = 0;
		int loadstate = 0;
		try {
			String libname = "";
			step = 1;

			lastloadtrytick = PhoneCore.now();
			step = 3;
			libname = "g7221";
			// A 64-bit JVM loads the differently named g7221x64 build.
			if (PhoneCore.is64Bit())
				libname = "g7221x64";
			// In web-first mode the only fallback is the library search path. Otherwise the search
			// path, then local files, then the web are tried in turn.
			if (common.shouldLoadFromWeb(common.webUrl)) {
				step = 4;
				if (common.debugLevel >= 5) log(5, "EVENT,G7221 load from web " + common.webUrl);
				//load from web
				if (!loadFromWeb(libname)) {
					if (common.debugLevel >= 5)
						log(5, "EVENT,G7221 load from web failed. load from local...");
					//falls back to local
					if (!loadLibFromLocal(libname)) {
						if (common.debugLevel >= 5) log(5, "EVENT,G7221 load from local failed");
						return -1;
					} else {
						loadstate = 10;		//loaded
					}
				} else {
					loadstate = 11;//loaded
				}
			} else {
				step = 5;
				if (common.debugLevel >= 5) log(5, "EVENT,G7221 load from system " + libname);
				//load from system
				if (!loadLibFromLocal(libname)) {
					if (common.debugLevel >= 5)
						log(5, "EVENT,G7221 load from system failed. load from local path...");
					//still try local path
					if (!loadLibFromLocalPath(libname)) {
						if (common.debugLevel >= 5)
							log(5, "EVENT,G7221 load from local failed. load from web...");
						//then try web
						if (!loadFromWeb(libname)) {
							if (common.debugLevel >= 5) log(5, "EVENT,G7221 load from web failed");
							return -2;
						} else {
							loadstate = 12;//loaded
							if (common.debugLevel >= 5)
								log(5, "EVENT,G7221 load from web finished");
						}
					} else {
						loadstate = 13;//loaded
						if (common.debugLevel >= 5)
							log(5, "EVENT,G7221 load from localpath finished");
					}
				} else {
					loadstate = 14;//loaded
					if (common.debugLevel >= 5) log(5, "EVENT,G7221 load from system finished");
				}
			}
			step = 6;
			if (loadstate > 0)
				return loadstate;
			else
				return -5;
		} catch (Throwable t) {
			common.logException(3, "G7221.loadlib " + PhoneCore.intToStr(step), t);
			return -6;
		}
	}
	/**
	 * Loads a fresh copy from the cache directory if one is there; otherwise it downloads the file
	 * into that directory and loads the saved copy. The cache directory falls back to the JVM temp
	 * directory when the core has none set.
	 */
	private boolean loadFromWeb(String filename) {
		int step = 0;
		String cacheDir = "";
		String urlstr = "";
		try {
			if (common.debugLevel >= 5) log(5, "EVENT,G7221 load from web starting...");
			step = 1;
			filename = filename + "." + common.libExtension();
			cacheDir = common.cacheDir;
			if (cacheDir.length() < 1) {
				cacheDir = System.getProperty("java.io.tmpdir");
			}
			cacheDir = common.withTrailingSeparator(cacheDir);
			if (common.debugLevel >= 5) log(5, "EVENT,G7221 load from web checking file cache1 " + cacheDir + filename);
			if (common.hasFile(cacheDir + filename, 50000)) {
				// A stale cached file is skipped and then overwritten by the download below.
				if (!common.isStaleFile(cacheDir + filename))
				{
					try {
						log(5, "EVENT,G7221 load from web load from file cache1 " + cacheDir + filename);
						System.load(cacheDir + filename);
						log(5, "EVENT,G7221 loaded1 from " + cacheDir + filename);
						return true;
					} catch (Throwable t) {
						common.logException(3, "loadlib0 from " + cacheDir + filename, t);
					}
				}
			}
			if (common.debugLevel >= 5) log(5, "EVENT,G7221 load from web checking file cache2 " + cacheDir + filename);
			if (common.hasFile(cacheDir + filename, 50000)) {
				if (!common.isStaleFile(cacheDir + filename))
				{
					try {
						if (common.debugLevel >= 5) log(5, "EVENT,G7221 load from web load file cache3 " + cacheDir + filename);
						System.load(cacheDir + filename);
						if (common.debugLevel >= 5) log(5, "EVENT,G7221 loaded3 from " + cacheDir + filename);
						return true;
					} catch (Throwable t) {
						common.logException(3, "loadlib2 from " + cacheDir + filename, t);
					}
				}
			}
			step = 2;
			if (common.debugLevel >= 5) log(5, "EVENT,G7221 load from web 3");
			step = 510;
			urlstr = common.getBaseUrl();
			if (common.debugLevel >= 5) log(5, "EVENT,G7221 load from web4  " + urlstr + " (" + filename + ")");

			//If we are not yet pointed to somewhere, we use the download base
			if (urlstr.length() < 3 || urlstr.indexOf("file") == 0 || urlstr.charAt(1) == ':')
				urlstr = common.downloadBase + "/";
			if (urlstr.length() > 0) {
				// Adds a missing trailing separator: a backslash when the URL has backslashes but
				// no slash, otherwise a slash.
				if (urlstr.charAt(urlstr.length() - 1) != '/') {
					if (urlstr.indexOf('/') < 0 && urlstr.indexOf('\\') > 0)
						urlstr = urlstr + "\\";
					else
						urlstr = urlstr + "/";
				}
			}
			urlstr = urlstr + filename;
			step = 511;
			if (urlstr.indexOf("https") == 0 || urlstr.indexOf("HTTPS") == 0) common.prepareHttps();
			URL u = common.toUrl(urlstr);
			URLConnection urlconn = null;
			InputStream is = null;
			if (u != null) {
				urlconn = u.openConnection();
				step = 512;
			}
			if (urlconn != null) {
				urlconn.setAllowUserInteraction(false);
				// Limits a stalled server to 6 s for connecting and 14 s between reads.
				urlconn.setConnectTimeout(6000);
				urlconn.setReadTimeout(14000);
				step = 513;
				if (common.debugLevel >= 5) log(5, "EVENT,G7221 load from web5 " + urlstr);
				try {
					step = 514;
					is = urlconn.getInputStream();
				} catch (Throwable t) {
					common.logException(3, "loadlib g7221 from d " + urlstr, t);
				}
			}
			step = 515;
			// When the first URL gave no stream and webFallback is positive, the file is tried
			// once more from downloadBase, unless the URL already contained it.
			if (is == null && common.webFallback > 0 && !(urlstr.contains(common.downloadBase))) {
				if (common.debugLevel >= 5) log(5, "EVENT,G7221 load from web61");
				step = 516;
				URL u2 = null;
				URLConnection urlconn2 = null;
				urlstr = common.downloadBase;
				urlstr = urlstr + "/" + filename;
				if (urlstr.indexOf("https") == 0 || urlstr.indexOf("HTTPS") == 0) common.prepareHttps();
				u2 = new URL(urlstr);
				step = 517;
				urlconn2 = u2.openConnection();
				urlconn2.setConnectTimeout(6000);
				urlconn2.setReadTimeout(14000);
				step = 518;
				is = urlconn2.getInputStream();
			}
			step = 519;
			if (is == null) {
				if (common.debugLevel >= 3) log(3, "WARNING,cannot download " + urlstr);
				return false;
			}
			// urlstr holds whichever URL was used last, so the primary and the fallback download
			// both face this check.
			if (urlstr.indexOf("https") != 0 && urlstr.indexOf("HTTPS") != 0) {
				//native code is loaded only from where TLS vouches for it
				is.close();
				if (common.debugLevel >= 3) log(3, "WARNING,not loading native code downloaded without https " + urlstr);
				return false;
			}
			if (common.debugLevel >= 5) log(5, "EVENT,G7221 download from " + urlstr);
			step = 520;

			DataInputStream dis = new DataInputStream(new BufferedInputStream(is));
			if (common.debugLevel >= 5) log(5, "EVENT,G7221 load from web62");
			step = 3;
			File f = new File(cacheDir + filename);
			step = 4;
			OutputStream outfis = new FileOutputStream(f);
			step = 5;
			byte data[] = new byte[1024];
			int count = 0;
			try {
				// Copies in 1 KB chunks; on a read or write error the partial file is deleted and
				// the error is rethrown to the outer catch, which returns false.
				while ((count = dis.read(data)) > 0) {
					outfis.write(data, 0, count);
				}
			} catch (Throwable t) {
				outfis.close();
				f.delete();
				dis.close();
				throw t;
			}
			// Close errors are ignored, and loading the saved file is still tried.
			try {
				step = 6;
				dis.close();
				is.close();
				step = 66;
				outfis.close();
			} catch (Throwable tt) {
			}
			step = 7;
			try {
				if (common.debugLevel >= 5) log(5, "EVENT,G7221 load from web9 " + cacheDir + filename);
				System.load(cacheDir + filename);
				if (common.debugLevel >= 5) log(5, "EVENT,G7221 loaded6 from " + cacheDir + filename);
				return true;
			} catch (Throwable t) {
				common.logException(3, "loadlib6 g7221 from " + cacheDir + filename, t);
				if (common.debugLevel >= 5) log(5, "EVENT,G7221 load from web ready");
				step = 77;
				return false;
			}
		} catch (Throwable t) {
			if (common.logLevel > 3)
				common.logError(3, "loadlib g7221 from e " + cacheDir + " (" + PhoneCore.intToStr(step) + ") " + urlstr, t);
			return false;
		}
	}
}
