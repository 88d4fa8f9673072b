/*
 * Outcome of one comparison; each constant carries the text written to the status cell, with
 * NoChange shown as "No Change".
 */
package zalmerio.eye.search.computation.function.compare;

public enum CompareStatus {
    New ("New"),
    Gone ("Gone"),
    Increased ("Increased"),
    Decreased ("Decreased"),
    NoChange ("No Change");

    private final String desc;

    CompareStatus(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return this.desc;
    }
}
