/*
 * Result of an events export: the path of the produced attachment and how many results went into
 * it. It is filled either by the two-argument constructor or by the no-argument constructor
 * followed by the setters.
 */
package zalmerio.middleware.bl.manager.export.pojos;

public class ExportEventsResponse {

    private String attachmentPath;
    private int numberOfResultsExported;

    public ExportEventsResponse() {
    }

    public ExportEventsResponse(String attachmentPath, int numberOfResultsExported) {
        this.attachmentPath = attachmentPath;
        this.numberOfResultsExported = numberOfResultsExported;
    }

    public String getAttachmentPath() {
        return attachmentPath;
    }

    public void setAttachmentPath(String path) {
        this.attachmentPath = path;
    }

    public int getNumberOfResultsExported() {
        return numberOfResultsExported;
    }

    public void setNumberOfResultsExported(int numberOfResultsExported) {
        this.numberOfResultsExported = numberOfResultsExported;
    }
}
