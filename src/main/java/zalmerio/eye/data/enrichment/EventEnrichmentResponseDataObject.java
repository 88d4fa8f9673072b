/*
 * Holds one enriched value: the output ftype, its text and the CSV column index it came from.
 */
package zalmerio.eye.data.enrichment;

public class EventEnrichmentResponseDataObject {

    String ftype;
    String output;
    /**
     * Stays -1 until the executor sets it.
     */
    int place=-1;

    public String getFtype() {
        return ftype;
    }

    public void setFtype(String ftype) {
        this.ftype = ftype;
    }

    public String getOutput() {
        return output;
    }

    public void setOutput(String output) {
        this.output = output;
    }

    public int getPlace() {
        return place;
    }

    public void setPlace(int place) {
        this.place = place;
    }
}
