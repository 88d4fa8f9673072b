/*
 * Issue subtype that reports the files-order type code and keeps no state beyond the base class
 * fields.
 */
package zalmerio.eye.data.store.log.issues;

public class FilesOrderLogDataInfoIssue extends LogDataInfoIssue {

    private static final long serialVersionUID = 7919107647761489324L;

    public FilesOrderLogDataInfoIssue(){
    }

    @Override
    public int getType() {
        return FILES_ORDER_TYPE;
    }

}
