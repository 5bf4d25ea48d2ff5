// Stand-in for the data server's client library (telnebex.api.utils.FileUtils).
package telnebex.api.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * File helpers.
 */
public class FileUtils {

	/**
	 * The whole content of a text file (UTF-8).
	 */
	public static String readAll(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
