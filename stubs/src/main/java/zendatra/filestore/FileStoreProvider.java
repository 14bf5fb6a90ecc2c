/* Stand-in for the host's zendatra.filestore.FileStoreProvider: written from the project's calls (the host itself can't be had). */
package zendatra.filestore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.server.DirectoryLocator;

/**
 * The host's file store: checked-in files live under
 * DirectoryLocator.getAppDataDirectory() + "vault/<dID>/<original file name>".
 */
public class FileStoreProvider {
	/** A descriptor for the revision named by the binder's dID (and dOriginalName, RenditionId). */
	public IdcFileDescriptor createDescriptor(DataBinder binder, Map args, ExecutionContext cxt) throws DataException {
		String id = binder.getAllowMissing("dID");
		if (id == null || id.trim().length() == 0) {
			throw new DataException("Unable to find the file: dID is missing.");
		}
		IdcFileDescriptor d = new IdcFileDescriptor();
		d.m_id = id.trim();
		d.m_originalName = binder.getAllowMissing("dOriginalName");
		String rendition = binder.getLocal("RenditionId");
		d.m_rendition = rendition == null || rendition.length() == 0 ? "primaryFile" : rendition;
		return d;
	}
	/** Copies the stored file to 'target' (its directory is created when missing). */
	public void copyToLocalFile(IdcFileDescriptor d, File target, Map args) throws IOException, DataException, ServiceException {
		File source = locate(d);
		File parent = target.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
			throw new IOException("Unable to create the directory " + parent);
		}
		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	private static File locate(IdcFileDescriptor d) throws IOException {
		String root = DirectoryLocator.getAppDataDirectory();
		if (root == null) {
			throw new IOException("The data directory is not known.");
		}
		File dir = new File(new File(root, "vault"), d.m_id);
		if (d.m_originalName != null && d.m_originalName.length() > 0) {
			File f = new File(dir, new File(d.m_originalName).getName());
			if (f.isFile()) {
				return f;
			}
		}
		File[] files = dir.listFiles(File::isFile);
		if (files != null && files.length == 1) {
			return files[0];
		}
		throw new IOException("No stored file for " + d + " in " + dir);
	}
}
