/*
 * Serializable holder of one read option flag, off by default, with equalsInfo comparing two
 * instances by that flag alone.
 */
package zalmerio.eye.shredder.impl.repository;

import java.io.Serializable;

public class LogShredderReadInfo implements Serializable {

    private static final long serialVersionUID = -75640171266329280L;

    protected boolean keepTopIndexResultsOnly = false;

    public boolean isKeepTopIndexResultsOnly() {
        return keepTopIndexResultsOnly;
    }

    public void setKeepTopIndexResultsOnly(boolean keepTopIndexResultsOnly) {
        this.keepTopIndexResultsOnly = keepTopIndexResultsOnly;
    }


    /**
     * Returns false for null or a differing flag and true otherwise; it does not override equals,
     * so hashing and collections ignore this comparison.
     */
    public boolean equalsInfo(LogShredderReadInfo readInfo) {

        if (readInfo == null) {

            return false;
        }

        if (readInfo.isKeepTopIndexResultsOnly() != this.isKeepTopIndexResultsOnly()) {

            return false;
        }

        return true;
    }
}
