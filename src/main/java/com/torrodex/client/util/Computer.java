package com.torrodex.client.util;

import com.torrodex.client.GameCrashedException;
import com.torrodex.client.WurmClientBase;
import com.torrodex.shared.util.IoUtilities;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.imageio.ImageIO;

import org.lwjgl.Sys;

/**
 * A helper class to get information about the OS the client is running on, along with helpers for common functions
 * like copying Files, Properties, etc.
 */
public final class Computer {
	/**
	 * Lower-casing with a fixed English locale keeps the "win"/"mac"/"nux" checks below
	 * independent of the user's default locale.
	 */
	private static String OS = System.getProperty("os.name").toLowerCase(Locale.ENGLISH);
	private static final boolean IS_WINDOWS;
	private static final boolean IS_MAC;
	private static final boolean IS_UNIX;
	private static final boolean IS_OS_32_BIT;
	private static final boolean IS_OS_64_BIT;


	private Computer() {
	}

	static {
		boolean isWin = false;
		boolean isMac = false;
		boolean isUnix = false;

		// The checks run in order and the first match wins, so at most one OS flag is true. Only
		// names containing "nux" set the Unix flag, and any other name leaves all three false.
		if (OS.indexOf("win") >= 0) {
			isWin = true;
		} else if (OS.indexOf("mac") >= 0) {
			isMac = true;
		} else if (OS.indexOf("nux") >= 0) {
			isUnix = true;
		}

		IS_WINDOWS = isWin;
		IS_MAC = isMac;
		IS_UNIX = isUnix;


		boolean is32 = false;
		boolean is64 = false;
		// OS bitness is only detected on Windows, from the processor architecture environment variables
		if (IS_WINDOWS) {
			String osArch = System.getenv("PROCESSOR_ARCHITECTURE");
			String osCompatArch = System.getenv("PROCESSOR_ARCHITEW6432");

			if ("AMD64".equals(osArch) || "AMD64".equals(osCompatArch)) {
				is64 = true;
			} else if ("x86".equals(osArch) && (osCompatArch == null || "x86".equals(osCompatArch))) {
				is32 = true;
			}
		}

		IS_OS_32_BIT = is32;
		IS_OS_64_BIT = is64;
	}

	/**
	 * @return True if the host OS is Windows
	 */
	public static boolean isWindows() {
		return IS_WINDOWS;
	}

	/**
	 * @return True if the host OS is MacOS/OSX
	 */
	public static boolean isMac() {
		return IS_MAC;
	}

	/**
	 * @return True if the host OS is one of the UNIX variants (Linux, BSD, etc).
	 */
	public static boolean isUnix() {
		return IS_UNIX;
	}

	/**
	 * @return True if the OS is 32-bit
	 */
	public static boolean isOs32Bit() {
		return IS_OS_32_BIT;
	}

	/**
	 * @return True if the OS is 64-bit
	 */
	public static boolean isOs64Bit() {
		return IS_OS_64_BIT;
	}

	/**
	 * Attempts to open a url in the default system web browser. Returns true if this is successful, false otherwise.
	 *
	 * @param url The URL to open
	 * @return True if the URL has been opened successfully.
	 */
	public static boolean openURL(final String url) {
		return Sys.openURL(url);
	}



	/**
	 * Recursively copies a File or Directory. If directory, the target directory will be created if it doesn't already
	 * exist.
	 *
	 * @param source The source File to copy
	 * @param dest   The destination File to copy to
	 */
	public static void copyRecursive(File source, File dest) {
		if (source.isDirectory()) {
			// The target directory has to exist before any child is copied into it. A failure here
			// throws and stops the whole copy.
			ensureDirectoryExists(dest, true);
			File[] files = source.listFiles();
			for (File srcFile : files) {
				File destFile = new File(dest, srcFile.getName());
				copyRecursive(srcFile, destFile);
			}

		} else {
			// copy file
			copyFile(source, dest);
		}
	}

	/**
	 * Copies a resource file to a location on disk. This is typically used to copy default data files to user-storage
	 * directories for editing by users. If the destination file already exists, it will attempt to overwrite it.
	 *
	 * @param resourceFileName The internal resource name to copy. Usually of the form "/filename.ext"
	 * @param dest             The destination filename on the filesystem to copy to.
	 */
	public static void copyInternalFile(String resourceFileName, File dest) {
		InputStream inputStream = null;
		FileOutputStream outputStream = null;
		try {
			inputStream = WurmClientBase.class.getResourceAsStream(resourceFileName);
			outputStream = new FileOutputStream(dest);

			ReadableByteChannel src = Channels.newChannel(inputStream);
			FileChannel dst = outputStream.getChannel();

			// The resource size is not known in advance, so the copy runs in steps of up to 1024
			// bytes and stops when a step moves nothing. For example, a 2500-byte resource goes
			// 1024, 1024, 452, then 0.
			long wantedRead = 1024;
			long actualRead = 0;
			long pos = 0;

			do {
				actualRead = dst.transferFrom(src, pos, wantedRead);
				pos += actualRead;
			} while (actualRead > 0);

			src.close();
			dst.close();

			System.out.println("Copied default file " + resourceFileName + " to " + filterUsername(dest.toString()));

		} catch (FileNotFoundException e) {
			System.out.println("Unable to write to file: " + dest);
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Error reading internal defaults file.");
			e.printStackTrace();
		} finally {
			// The closes in finally also cover the failure paths, where the channel closes above
			// were skipped.
			IoUtilities.closeClosable(inputStream);
			IoUtilities.closeClosable(outputStream);
		}

	}

	/**
	 * Copies one file to another file location on disk. Will overwrite the destination file if it already exists.
	 *
	 * @param from Source file to copy
	 * @param to   Destination file to copy to
	 */
	public static void copyFile(File from, File to) {
		String fromClean = filterUsername(from.toString());
		String toClean = filterUsername(to.toString());

		FileInputStream src = null;
		FileOutputStream dst = null;

		try {
			src = new FileInputStream(from);
			// Opening the output stream truncates an existing destination, so an overwrite leaves
			// no trailing bytes from the old file.
			dst = new FileOutputStream(to);

			FileChannel srcChannel = src.getChannel();
			FileChannel dstChannel = dst.getChannel();
			dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
			System.out.println("Copied " + fromClean + " to " + toClean);

		} catch (IOException e) {
			System.out.println("Error copying file to new profile: " + fromClean + " and " + toClean);
			e.printStackTrace();
		} finally {
			IoUtilities.closeClosable(src);
			IoUtilities.closeClosable(dst);
		}
	}


	/**
	 * Write out a single line of text to a file. Will overwrite the file if it already exists. Used to write simple
	 * files with no custom formatting.
	 *
	 * @param file    The File to write to.
	 * @param message The message string to write.
	 */
	public static void writeOneLiner(File file, String message) {
		BufferedWriter bw = null;
		try {
			// FileWriter uses the platform default charset, and newLine writes the platform line
			// separator.
			bw = new BufferedWriter(new FileWriter(file));

			bw.write(message);
			bw.newLine();
		} catch (IOException e) {
			System.out.println("Could not write file: " + filterUsername(file.toString()));
			e.printStackTrace();
		} finally {
			IoUtilities.closeClosable(bw);
		}
	}

	/**
	 * Helper method for loading Properties files from disk.
	 *
	 * @param file       The File to read from.
	 * @param propHolder The Properties file object to load into.
	 */
	public static void loadPropertiesGeneric(File file, Properties propHolder) {
		FileInputStream propStream = null;
		String fileClean = filterUsername(file.toString());
		try {
			System.out.println("Loading props file " + fileClean);

			propStream = new FileInputStream(file);
			propHolder.load(propStream);

		} catch (IOException e) {
			System.out.println("Failed to load properties file: " + fileClean);
			// The stack trace is captured as text so the username filter can run over it before
			// printing.
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			System.out.println(filterUsername(sw.toString()));
			// On any failure the holder is cleared, including entries it held before the call, so
			// callers never see a half-loaded file.
			propHolder.clear();
		} catch (IllegalArgumentException e) {
			System.out.println("Failed to parse properties file: " + fileClean);
			e.printStackTrace();
			propHolder.clear();
		} finally {
			IoUtilities.closeClosable(propStream);
		}
	}

	/**
	 * Helper method for saving Properties files to disk.
	 *
	 * @param file       The Properties file to write to
	 * @param propHolder The properties to write
	 * @param header     The Properties-file header comment to write
	 */
	public static void savePropertiesGeneric(File file, Properties propHolder, String header) {
		FileOutputStream propStream = null;
		String fileClean = filterUsername(file.toString());
		try {
			System.out.println("Saving props file " + fileClean);
			propStream = new FileOutputStream(file);
			propHolder.store(propStream, header);
		} catch (IOException e) {
			System.out.println("Failed to save properties file: " + fileClean);
			e.printStackTrace();
		} finally {
			IoUtilities.closeClosable(propStream);
		}
	}

	/**
	 * Loads an image resource from the current JAR file, and returns a BufferedImage for manipulation.
	 *
	 * @param resourceName The name of the resource - usually relative to the "/images" resource path. eg: "/icon.png"
	 * @return A BufferedImage of the image, or null if it could not be loaded.
	 */
	public static BufferedImage loadIcon(String resourceName) {
		BufferedImage icon = null;
		// No slash is added, so resourceName should start with "/". For example, "/icon.png"
		// becomes "images/icon.png", resolved relative to WurmClientBase's package. A missing
		// resource or unreadable image ends with a null return.
		InputStream iconStream = WurmClientBase.class.getResourceAsStream("images" + resourceName);
		try {
			icon = ImageIO.read(iconStream);
		} catch (Exception e) {
			System.out.println("Could not load resource " + resourceName + ": " + e.getMessage());
			e.printStackTrace();
		} finally {
			IoUtilities.closeClosable(iconStream);
		}
		return icon;
	}


	/**
	 * Creates a directory on disk if it doesn't already exist. If the creation fails and the fatal flag is set, it will
	 * crash the game
	 * by throwing a GameCrashedException.
	 *
	 * @param dir   The directory to create
	 * @param fatal If TRUE, if the directory creation fails the game will exit immediately. If false, it will just print
	 *              a message to the logs
	 *              and continue.
	 */
	public static void ensureDirectoryExists(File dir, boolean fatal) {
		// mkdirs returns false for a directory that already exists, so this early return keeps
		// existing directories from being reported as failures. A plain file at this path still
		// fails.
		if (dir.isDirectory()) {
			return;
		}
		if (!dir.mkdirs()) {
			if (fatal) {
				throw GameCrashedException.forCrash("Could not create directory " + dir);
			} else {
				System.out.println("Could not create directory " + dir);
			}
		}

	}

	/**
	 * Gets a pseudo-unique ID string for the current host computer. Actually just returns the hex MAC address of the
	 * host local
	 * IP.
	 *
	 * @return The hex MAC address of the host computer IP.
	 */
	public static String getMacAddress() {
		try {
			InetAddress localAddress = InetAddress.getLocalHost();
			// This is null when the host name resolves to an address bound to no interface. All
			// failure paths return "unknown".
			NetworkInterface ni = NetworkInterface.getByInetAddress(localAddress);
			if (ni == null) {
				return "unknown";
			} else {
				byte[] mac = ni.getHardwareAddress();
				if (mac == null) {
					return "unknown";
				}
				StringBuilder macAddressSB = new StringBuilder();
				for (int i = 0; i < mac.length; i++) {
					// Each byte becomes two upper-case hex digits with dashes between them. For
					// example, {0x00, 0x1A, 0xAB} gives "00-1A-AB".
					macAddressSB.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
				}
				return macAddressSB.toString();
			}
		} catch (UnknownHostException e) {
			return "unknown";
		} catch (SocketException e) {
			return "unknown";
		}
	}

	/**
	 * Utility function for obtaining a printable hex string of a byte array.
	 *
	 * @param bytes The byte array to convert to a readable hex string
	 * @return String of the byte array converted to hex.
	 */
	static String byteArrayToHexString(byte[] bytes) {
		// Signum 1 reads the bytes as unsigned. Leading zero bytes vanish, and only one pad digit
		// is added. For example, {0x00, 0x0F} gives "0f", and an empty array gives "00".
		BigInteger bigInt = new BigInteger(1, bytes);
		String hexString = bigInt.toString(16);
		if (hexString.length() % 2 == 1) {
			hexString = "0" + hexString;
		}
		return hexString;
	}


	/**
	 * Sets the system clipboard contents to return a given string. Overwrites any previous contents.
	 *
	 * @param contents The new value of the clipboard
	 */
	public static void setClipboardContents(String contents) {
		try {
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			Clipboard clipboard = toolkit.getSystemClipboard();
			StringSelection s = new StringSelection(contents);
			// A null owner means no lostOwnership callback. Failures such as an unavailable
			// clipboard are only printed.
			clipboard.setContents(s, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Attempts to read the system clipboard and returns the contents if it is parsable as a string. If the clipboard
	 * is not available
	 * on this platform or the clipboard is empty, an empty string will be returned.
	 *
	 * @return String of the contents of the clipboard, or an empty string if this is not available.
	 */
	public static String readClipboardContents() {
		try {
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			Clipboard clipboard = toolkit.getSystemClipboard();
			Transferable t = clipboard.getContents(null);
			// Non-text contents throw UnsupportedFlavorException, and a null Transferable throws
			// NPE. Both fall through to the empty-string return.
			return (String) t.getTransferData(DataFlavor.stringFlavor);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Reads the entire contents of a given InputStream into a byte array and returns this array. The InputStream is
	 * left open.
	 *
	 * @param is The inputStream to read
	 * @return A byte[] of the entire input stream. An empty byte array is returned if the stream could not
	 * be read.
	 */
	public static byte[] readAllBytesFromStream(InputStream is) {
		ByteArrayOutputStream os = null;
		try {
			os = new ByteArrayOutputStream();
			byte[] tmp = new byte[4096];
			int size;
			// The stream is read to its end but never closed here. On an IOException, any partial
			// data is discarded.
			while ((size = is.read(tmp)) != -1) {
				os.write(tmp, 0, size);
			}
			return os.toByteArray();
		} catch (IOException e) {
			return new byte[0];
		} finally {
			IoUtilities.closeClosable(os);
		}

	}


	/**
	 * Given a file path as a string, finds any occurrence of the currently logged-in user's name and replaces it with
	 * a constant.
	 * This is used to obfuscate client logs and error messages which may contain usernames.
	 *
	 * @param aPath The file path to scan.
	 * @return String containing the file path with the username replaced by "USERNAME"
	 */
	public static String filterUsername(String aPath) {
		String username = System.getProperty("user.name");
		String preparedString = "";
		try {
			// The username is spliced into the pattern as quoted literal text. If it does not compile,
			// the path is returned unchanged. The lookbehind leaves a separator that directly
			// follows "players" alone. For example, "C:\Users\bob\wurm" with user bob becomes
			// "C:\Users\USERNAME\wurm".
			Pattern p = Pattern.compile("(?<!players)([/\\\\])" + Pattern.quote(username) + "([/\\\\]*)");
			Matcher m = p.matcher(aPath);
			preparedString = m.replaceAll("$1USERNAME$2");
		} catch (PatternSyntaxException e) {
			System.out.println("Error building username matching pattern.");
			preparedString = aPath;
		}
		return preparedString;
	}

}
