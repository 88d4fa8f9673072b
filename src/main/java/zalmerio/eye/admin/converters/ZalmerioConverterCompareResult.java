/*
 * Holds four independent boolean flags: doNothing, verify, recollect and rerunConsumers. They are
 * filled in by a converter comparison. Each flag starts false and has its own getter and setter,
 * so the base ZalmerioConverter.compareToConverter returns a result with all four unset.
 */
package zalmerio.eye.admin.converters;

public class ZalmerioConverterCompareResult {
    protected boolean doNothing;

    protected boolean verify;
    protected boolean recollect;
    protected boolean rerunConsumers;

    public boolean isDoNothing() {
        return doNothing;
    }

    public void setDoNothing(boolean doNothing) {
        this.doNothing = doNothing;
    }

    public boolean isVerify() {
        return verify;
    }

    public void setVerify(boolean verify) {
        this.verify = verify;
    }

    public boolean isRecollect() {
        return recollect;
    }

    public void setRecollect(boolean recollect) {
        this.recollect = recollect;
    }

    public boolean isRerunConsumers() {
        return rerunConsumers;
    }

    public void setRerunConsumers(boolean rerunConsumers) {
        this.rerunConsumers = rerunConsumers;
    }
}
