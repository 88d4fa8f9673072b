/*
 * Picks the directories to hand to parallel scanners. Starting from a root, it keeps descending
 * through directories that hold only sub directories until it has at least as many paths as
 * requested threads, or until going deeper gives no more.
 */
package zalmerio.eye.admin.wizards.common.scanner;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.media.Account;

public class WizardScannerHelper {

    public static WizardScannerViewControl[] createWizardScannerViewControls(String scanPath, Account account) {
        return null;
    }

    /**
     * Wraps the single path for the list version. When nothing usable comes back, such as for a
     * path that does not exist, it returns the path itself.
     */
    public static String[] getPathsByThreads(String scanPath, int numberOfThreads) {

        List scanPaths = new ArrayList();
        scanPaths.add(scanPath);
        List list = WizardScannerHelper.getPathsByThreads(scanPaths, numberOfThreads);
        if (list != null && list.size() > 0)
            return (String[]) list.toArray(new String[list.size()]);
        return new String[] { scanPath };
    }

    /**
     * Descends into directories that hold only sub directories until at least numberOfThreads paths are found.
     */
    public static List getPathsByThreads(List scanPaths, int numberOfThreads) {
        List result = new ArrayList();
        List newScanPaths = new ArrayList();
        List keptPaths = new ArrayList();

        for (int i = 0; i < scanPaths.size(); i++) {
            String scanPath = (String) scanPaths.get(i);
            File dir = new File(scanPath);
            if (!dir.exists())
                continue;
            // Comparing the full listing with the directory-only listing shows whether any
            // non-directory entry exists. listFiles returns null when the path is not a directory
            // or an I/O error occurs, and such a path is dropped.
            File[] children = dir.listFiles();

            File[] subDirectories = dir.listFiles(new FileFilter() {

                @Override
                public boolean accept(File pathname) {
                    return pathname.isDirectory();
                }

            });

            boolean hasFiles = false;
            if (subDirectories != null) {
                hasFiles = (children != null) && (children.length > subDirectories.length);
                // A directory holding only sub directories is replaced by them, and they are
                // queued for the next level. An empty directory adds nothing, and a directory
                // holding files is kept as a leaf.
                if (!hasFiles) {
                    for (int j = 0; j < subDirectories.length; j++) {
                        String path = subDirectories[j].getAbsolutePath();
                        result.add(path);
                        newScanPaths.add(path);
                    }
                } else {
                    result.add(scanPath);
                    keptPaths.add(scanPath);
                }
            }
        }

        if (result.size() >= numberOfThreads)
            return result;

        // Recurses on the queued sub directories and adds back the kept leaves. The deeper list
        // wins when it reaches the target or is longer than this level's list. For example, a root
        // holding only directories a, b and c, asked for 6 paths, stays [a, b, c] unless going
        // deeper finds more.
        if (newScanPaths.size() > 0) {
            List result0 = WizardScannerHelper.getPathsByThreads(newScanPaths, numberOfThreads);
            result0.addAll(keptPaths);
            if (result0.size() >= numberOfThreads)
                return result0;
            else if (result0.size() > result.size())
                result = result0;
        }
        return result;
    }

    /**
     * this is a debug method
     * 
     * @param args
     */
    public static void main(String[] args) {
        String path = "C:\\xplgshare\\customers\\sample customer\\injector\\logs";

        String[] paths = WizardScannerHelper.getPathsByThreads(path, 6);
        if (paths != null) {
            for (int i = 0; i < paths.length; i++) {
                System.out.println(paths[i]);
            }
        }
    }

}
