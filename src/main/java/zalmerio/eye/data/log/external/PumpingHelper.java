/*
 * Creates the target directory if needed and then a file inside it: a temporary "data…tbl" file
 * when no name is given, or the name plus ".ids" otherwise. Errors are logged; the result is null
 * if the failure came before the file object was built.
 */
package zalmerio.eye.data.log.external;

import java.io.File;

import org.apache.log4j.Logger;

public class PumpingHelper {
    protected static Logger log = Logger.getLogger(PumpingHelper.class);

    public static File buildTargetFile(String fileName, String targetDir) {
        final String ON_PROCESS = ".ids";
        File targetFile = null;
        try {
            File t = new File(targetDir);
            t.mkdirs();
            if (fileName == null || fileName.equals("")) {
                targetFile = File.createTempFile("data", ".tbl", new File(targetDir));
                return targetFile;
            }
            targetFile = new File(targetDir, fileName + ON_PROCESS);
            targetFile.createNewFile();
        }
        catch (Exception e) {
            log.error("Failed to build target file", e);
        }
        return targetFile;
    }
}
