/*
 * Zips a folder tree into one archive. zipFolder opens the output streams, while addDirectory and
 * addEntry recurse into each other, prefixing entry names with the top folder's name and copying
 * files in 1 KB chunks.
 */
package app.maps.tiles;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

    /**
     * Writes the contents of the source folder into a zip file at the output path.
     */
    public static void zipFolder(String sourcePath, String outputFilePath) throws IOException {
        FileOutputStream fos = new FileOutputStream(outputFilePath);
        ZipOutputStream zipOut = new ZipOutputStream(fos);

        // Starting with an empty prefix makes addDirectory put the source folder's own name first:
        // /data/maps holding a.png and sub/b.png yields "maps/a.png" and "maps/sub/b.png".
        addDirectory("", sourcePath, zipOut);

        // Closing the zip stream writes the archive's central directory, so it must happen before
        // the file stream closes.
        zipOut.close();
        fos.close();
    }

    private static void addDirectory(String tempPath, String sourcePath, ZipOutputStream zipOut) throws IOException {
        File folder = new File(sourcePath);
        // An empty folder becomes one directory entry ending in "/": an empty sub folder e under
        // maps gives "maps/e/".
        if (folder.list().length == 0){
            addEntry(tempPath, sourcePath, zipOut, true);
        } else {
            for (String fileName : folder.list()) {
                if (tempPath.equals("")) {
                    addEntry(folder.getName(), sourcePath + File.separatorChar + fileName, zipOut, false);
                } else {
                    addEntry(tempPath + File.separatorChar + folder.getName(), sourcePath + File.separatorChar + fileName, zipOut, false);
                }
            }
        }
    }

    private static void addEntry(String tempPath, String filePath, ZipOutputStream zipOut, boolean isEmpty) throws IOException {
        File file = new File(filePath);
        if (isEmpty) {
            zipOut.putNextEntry(new ZipEntry(tempPath + "/" + file.getName() + "/"));
        } else if (file.isDirectory()) {
            addDirectory(tempPath, filePath, zipOut);
        } else {
            byte[] buffer = new byte[1024];
            FileInputStream fis = new FileInputStream(filePath);
            zipOut.putNextEntry(new ZipEntry(tempPath + "/" + file.getName()));
            int length;
            // read returns -1 at end of file, which ends the copy.
            while((length = fis.read(buffer)) > 0) {
                zipOut.write(buffer, 0, length);
            }
            fis.close();
        }
    }
    
}
