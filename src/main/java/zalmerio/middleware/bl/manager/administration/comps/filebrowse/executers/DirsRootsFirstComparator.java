package zalmerio.middleware.bl.manager.administration.comps.filebrowse.executers;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files (the file system roots) by name, case-insensitively; files of equal names (roots
 * have empty names) by path.
 */
public class DirsRootsFirstComparator implements Comparator<File> {

    public DirsRootsFirstComparator() {
    }

    @Override
    public int compare(File o1, File o2) {
        if (o1 == o2) {
            return 0;
        }
        if (o1 == null) {
            return -1;
        }
        if (o2 == null) {
            return 1;
        }
        int result = o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
        if (result == 0) {
            result = o1.getPath().toLowerCase().compareTo(o2.getPath().toLowerCase());
        }
        return result;
    }
}
