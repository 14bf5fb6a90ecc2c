/* Stand-in for the host's zendatra.resource.ResourceUtils: written from the project's calls (the host itself can't be had). */
package zendatra.resource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;

public class ResourceUtils {
	/**
	 * Writes (isWrite) the binder to dir/file in the binder text form, or reads the file into the
	 * binder. Returns true on success; reading a missing file gives false, or an error when
	 * mustExist is set.
	 */
	public static boolean serializeDataBinder(String dir, String file, DataBinder binder, boolean isWrite, boolean mustExist) throws DataException, ServiceException {
		File f = new File(dir, file);
		if (isWrite) {
			File parent = f.getAbsoluteFile().getParentFile();
			if (!parent.isDirectory() && !parent.mkdirs()) {
				throw new ServiceException("Unable to create the directory " + parent);
			}
			File tmp = new File(parent, f.getName() + ".tmp");
			try (Writer w = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
				binder.send(w);
			} catch (IOException e) {
				tmp.delete();
				throw new ServiceException("Unable to write " + f + ": " + e.getMessage(), e);
			}
			try {
				Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				throw new ServiceException("Unable to write " + f + ": " + e.getMessage(), e);
			}
			return true;
		}
		if (!f.isFile()) {
			if (mustExist) {
				throw new ServiceException("The file " + f + " does not exist.");
			}
			return false;
		}
		try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
			binder.receive(r);
		} catch (IOException e) {
			throw new ServiceException("Unable to read " + f + ": " + e.getMessage(), e);
		}
		return true;
	}
}
