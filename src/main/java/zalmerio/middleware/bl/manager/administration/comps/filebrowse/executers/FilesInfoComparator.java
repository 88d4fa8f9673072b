/*
 * Orders FileInfo entries for listing. A null sorts before a non-null entry. Directories come
 * ahead of files when dirsFirst is set, then newer modification times come first when sortByTime
 * is set, and case-insensitive names break any remaining tie.
 */
package zalmerio.middleware.bl.manager.administration.comps.filebrowse.executers;

import java.util.Comparator;

import zalmerio.middleware.bl.manager.administration.comps.filebrowse.pojo.FileInfo;

public class FilesInfoComparator implements Comparator<FileInfo> {

    protected boolean dirsFirst = true;
    protected boolean sortByTime = false;
    protected boolean ascending = true;

    public FilesInfoComparator() {
    }

    public FilesInfoComparator(boolean dirsFirst, boolean sortByTime, boolean ascending) {
        this.dirsFirst = dirsFirst;
        this.sortByTime = sortByTime;
        this.ascending = ascending;
    }

    @Override
    public int compare(FileInfo o1, FileInfo o2) {
        // The same reference, including two nulls, compares equal.
        if (o1 == o2) {
            return 0;
        }
        if (o1 == null) {
            return -1;
        }
        if (o2 == null) {
            return 1;
        }
        // The directory split is returned before the ascending flag is applied, so directories
        // stay first even when ascending is false.
        int result = compareDirectory(o1, o2);
        if (result != 0) {
            return result;
        }
        result = compareFilesDate(o1, o2);
        if (result == 0) {
            result = compareFilesNames(o1, o2);
        }
        // Only the date or name result is negated when ascending is false.
        return !ascending && result != 0 ? -result : result;
    }

    protected int compareFilesNames(FileInfo info1, FileInfo info2) {
        return info1.getName().toLowerCase().compareTo(info2.getName().toLowerCase());
    }

    protected int compareFilesDate(FileInfo info1, FileInfo info2) {
        if (!isSortByTime()) {
            return 0;
        }
        long time1 = info1.getLastModified();
        long time2 = info2.getLastModified();
        // The larger lastModified value returns -1, so newer entries come first in ascending mode.
        // The longs are compared directly rather than subtracted, which keeps large differences
        // from overflowing an int.
        return time1 == time2 ? 0 : time1 > time2 ? -1 : 1;
    }

    protected int compareDirectory(FileInfo info1, FileInfo info2) {
        if (!isDirsFirst()) {
            return 0;
        }
        if (info1.isDirectory()) {
            if (!info2.isDirectory()) {
                return -1;
            }
            return 0;
        } else if (info2.isDirectory()) {
            return 1;
        }
        return 0;
    }

    public boolean isDirsFirst() {
        return dirsFirst;
    }

    public void setDirsFirst(boolean dirsFirst) {
        this.dirsFirst = dirsFirst;
    }

    public boolean isSortByTime() {
        return sortByTime;
    }

    public void setSortByTime(boolean sortByTime) {
        this.sortByTime = sortByTime;
    }

    public boolean isAscending() {
        return ascending;
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }
}
