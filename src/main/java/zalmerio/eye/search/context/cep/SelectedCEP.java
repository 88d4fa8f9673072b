/*
 * Plain mutable holder that identifies a selected complex event by its id, source index and source
 * row id; unset strings stay null and sourceIndex starts at 0.
 */
package zalmerio.eye.search.context.cep;

public class SelectedCEP {
    protected String cepId;
    protected int sourceIndex;
    protected String sourceRowId;

    public String getCepId() {
        return cepId;
    }

    public void setCepId(String cepId) {
        this.cepId = cepId;
    }

    public int getSourceIndex() {
        return sourceIndex;
    }

    public void setSourceIndex(int sourceIndex) {
        this.sourceIndex = sourceIndex;
    }

    public String getSourceRowId() {
        return sourceRowId;
    }

    public void setSourceRowId(String sourceRowId) {
        this.sourceRowId = sourceRowId;
    }
}
