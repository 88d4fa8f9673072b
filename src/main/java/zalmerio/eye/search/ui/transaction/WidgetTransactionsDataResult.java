package zalmerio.eye.search.ui.transaction;

import java.util.List;

import zalmerio.eye.search.ui.model.UISearchDataModelEventWrapper;

/**
 * Transactions result for a widget: the transaction events to draw and the base directory that
 * replaces [BASE_DIRECTORY] in the image and link paths of the gadget.
 */
public class WidgetTransactionsDataResult {
    protected List<UISearchDataModelEventWrapper> transactionEventWrappers = null;
    /**
     * Starts as an empty string, not null.
     */
    protected String baseDirectory = "";

    public List<UISearchDataModelEventWrapper> getTransactionEventWrappers() {
        return transactionEventWrappers;
    }

    public void setTransactionEventWrappers(List<UISearchDataModelEventWrapper> transactionEventWrappers) {
        this.transactionEventWrappers = transactionEventWrappers;
    }

    public String getBaseDirectory() {
        return baseDirectory;
    }

    public void setBaseDirectory(String baseDirectory) {
        this.baseDirectory = baseDirectory;
    }
}
