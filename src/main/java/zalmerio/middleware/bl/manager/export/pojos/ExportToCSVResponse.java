/*
 * Result of a CSV export, pairing the attachment path with two counts: the total number of
 * matching results and the number actually exported.
 */
package zalmerio.middleware.bl.manager.export.pojos;

public class ExportToCSVResponse {

    private String attachmentPath;
    /**
     * The total is a long and the exported count an int, so a total above Integer.MAX_VALUE fits
     * here but would not fit in the exported count.
     */
    private long totalNumberOfResults;
    private int numberOfResultsExported;

    public ExportToCSVResponse() {
    }

    public ExportToCSVResponse(String attachmentPath, long totalNumberOfResults, int numberOfResultsExported) {
        this.attachmentPath = attachmentPath;
        this.totalNumberOfResults = totalNumberOfResults;
        this.numberOfResultsExported = numberOfResultsExported;
    }

    public String getAttachmentPath() {
        return attachmentPath;
    }

    public void setAttachmentPath(String path) {
        this.attachmentPath = path;
    }

    public long getTotalNumberOfResults() {
        return totalNumberOfResults;
    }

    public void setTotalNumberOfResults(long totalNumberOfResults) {
        this.totalNumberOfResults = totalNumberOfResults;
    }

    public int getNumberOfResultsExported() {
        return numberOfResultsExported;
    }

    public void setNumberOfResultsExported(int numberOfResultsExported) {
        this.numberOfResultsExported = numberOfResultsExported;
    }
}
