/* Stand-in for the host's zendatra.common.FileUtils: written from the project's calls (the host itself can't be had). */
package zendatra.common;

import java.io.*;
import java.nio.channels.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

/** File operations on the local file system. */
public class FileUtils {
	/** The JVM's default encoding name. */
	public static String m_javaSystemEncoding = Charset.defaultCharset().name();

	/** Name of the lock file reserveDirectory keeps in a reserved directory. */
	static final String RESERVE_FILE = "reserve.lock";
	private static final Map<String, FileLock> s_reserved = new HashMap<String, FileLock>();

	/**
	 * 0 when the path exists (and, if asked, is a file / is writable); else Errors.NOT_FOUND
	 * (missing, or a directory where a file was asked for) or Errors.ACCESS_DENIED (not writable).
	 */
	public static int checkFile(String path, boolean mustBeFile, boolean mustBeWritable) {
		File f = new File(path);
		if (!f.exists() || (mustBeFile && !f.isFile())) {
			return Errors.NOT_FOUND;
		}
		if (mustBeWritable && !f.canWrite()) {
			return Errors.ACCESS_DENIED;
		}
		return 0;
	}

	/** Checks that the directory exists; with create non-zero, missing directories are made first. */
	public static void checkOrCreateDirectory(String path, int create) throws ServiceException {
		File dir = new File(path);
		if (!dir.isDirectory() && create != 0) {
			dir.mkdirs();
		}
		if (!dir.isDirectory()) {
			throw new ServiceException(Errors.NOT_FOUND, LocaleUtils.encodeMessage("csDirectoryMissing", null, path));
		}
	}

	/** Makes the sub directory of the parent (and the parent) where missing. */
	public static void checkOrCreateSubDirectory(String parent, String sub) throws ServiceException {
		checkOrCreateDirectory(new File(parent, sub).getPath(), 1);
	}

	/** Closes a Closeable (or AutoCloseable), ignoring errors and null. */
	public static void closeObject(Object obj) {
		if (obj instanceof AutoCloseable) {
			try {
				((AutoCloseable) obj).close();
			} catch (Exception e) {
				Report.trace("system", "close failed", e);
			}
		}
	}

	public static void closeObjects(Object a, Object b) {
		closeObject(a);
		closeObject(b);
	}

	/** Deletes the directory; with recursive, its contents first. A missing directory is fine. */
	public static void deleteDirectory(File dir, boolean recursive) throws ServiceException {
		if (dir == null || !dir.exists()) {
			return;
		}
		if (recursive && dir.isDirectory()) {
			File[] children = dir.listFiles();
			if (children != null) {
				for (File child : children) {
					if (child.isDirectory() && !Files.isSymbolicLink(child.toPath())) {
						deleteDirectory(child, true);
					} else {
						child.delete();
					}
				}
			}
		}
		if (!dir.delete() && dir.exists()) {
			throw new ServiceException(Errors.CHANGE_REFUSED, LocaleUtils.encodeMessage("csUnableToDeleteFile", null, dir.getPath()));
		}
	}

	/** Deletes the file; a missing file is fine. */
	public static void deleteFile(String path) throws ServiceException {
		File f = new File(path);
		if (f.exists() && !f.delete()) {
			throw new ServiceException(Errors.CHANGE_REFUSED, LocaleUtils.encodeMessage("csUnableToDeleteFile", null, path));
		}
	}

	/** The name resolved against the directory (a name that is already absolute stays as it is). */
	public static String getAbsolutePath(String dir, String name) {
		if (name == null) {
			return dir;
		}
		File f = new File(name);
		if (f.isAbsolute() || dir == null) {
			return f.getAbsolutePath();
		}
		return new File(dir, name).getAbsolutePath();
	}

	/** Renames (moves) the file, replacing the target. */
	public static void renameFile(String from, String to) throws ServiceException {
		try {
			Files.move(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new ServiceException(LocaleUtils.encodeMessage("csUnableToRenameFile", null, from, to), e);
		}
	}

	/**
	 * Takes the lock of a directory (a file lock on its reserve.lock, so other processes wait too);
	 * waits while another thread of this process holds it. releaseDirectory gives it back.
	 */
	public static void reserveDirectory(String dir) throws ServiceException {
		String key = new File(dir).getAbsolutePath();
		synchronized (s_reserved) {
			while (s_reserved.containsKey(key)) {
				try {
					s_reserved.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new ServiceException(e);
				}
			}
			s_reserved.put(key, null);
		}
		FileLock lock = null;
		try {
			FileChannel ch = FileChannel.open(Paths.get(key, RESERVE_FILE), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
			lock = ch.lock();
		} catch (IOException e) {
			synchronized (s_reserved) {
				s_reserved.remove(key);
				s_reserved.notifyAll();
			}
			throw new ServiceException(LocaleUtils.encodeMessage("csUnableToReserveDirectory", null, dir), e);
		}
		synchronized (s_reserved) {
			s_reserved.put(key, lock);
		}
	}

	/** Gives back a directory taken with reserveDirectory (nothing when it is not reserved). */
	public static void releaseDirectory(String dir) {
		String key = new File(dir).getAbsolutePath();
		FileLock lock;
		synchronized (s_reserved) {
			if (!s_reserved.containsKey(key) || s_reserved.get(key) == null) {
				return;
			}
			lock = s_reserved.remove(key);
			s_reserved.notifyAll();
		}
		try {
			lock.release();
		} catch (IOException e) {
			Report.trace("system", "release of " + dir + " failed", e);
		}
		closeObject(lock.channel());
	}

	/** Writes the file (creating it) so the file system stamps it, and returns that modification time. */
	public static long touchFile(String path) {
		File f = new File(path);
		try (Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)) {
			w.write(String.valueOf(System.currentTimeMillis()));
		} catch (IOException e) {
			Report.trace("system", "touch of " + path + " failed", e);
		}
		return f.lastModified();
	}
}
