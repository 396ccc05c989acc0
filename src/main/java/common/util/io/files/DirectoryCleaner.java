/*
 * Empties each subdirectory before deleting it, since File.delete removes only empty directories;
 * a null listing goes straight to the last delete.
 */
package common.util.io.files;

import java.io.File;

/**
 * Deletes a directory with everything in it.
 */
public class DirectoryCleaner {

	public static void deleteDirectory(File directory) {
		File[] children = directory.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					deleteDirectory(child);
				} else {
					child.delete();
				}
			}
		}
		directory.delete();
	}
}
