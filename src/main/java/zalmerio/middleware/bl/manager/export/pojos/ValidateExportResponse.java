/*
 * Answers whether an export should proceed, along with the total number of matching results and
 * the maximum number that may be exported.
 */
package zalmerio.middleware.bl.manager.export.pojos;

public class ValidateExportResponse {

    private int maxResultsToExport;
    private long totalNumberOfResults;
    private boolean doExport;

    public ValidateExportResponse() {
    }

    /**
     * The argument order is doExport, totalNumberOfResults, maxResultsToExport, which differs from
     * the field order. Positional calls must follow the parameters, not the fields.
     */
    public ValidateExportResponse(boolean doExport, long totalNumberOfResults, int maxResultsToExport) {
        this.maxResultsToExport = maxResultsToExport;
        this.totalNumberOfResults = totalNumberOfResults;
        this.doExport = doExport;
    }

    public int getMaxResultsToExport() {
        return maxResultsToExport;
    }

    public void setMaxResultsToExport(int maxResultsToExport) {
        this.maxResultsToExport = maxResultsToExport;
    }

    public long getTotalNumberOfResults() {
        return totalNumberOfResults;
    }

    public void setTotalNumberOfResults(long totalNumberOfResults) {
        this.totalNumberOfResults = totalNumberOfResults;
    }

    public boolean isDoExport() {
        return doExport;
    }

    public void setDoExport(boolean doExport) {
        this.doExport = doExport;
    }
}
