package zalmerio.eye.search.computation.function.transactions.repository.simple;

/**
 * Flags that control how much of a segment is read. Setters return this so calls can be chained,
 * except setReadBytesOnly.
 */
public class ReadTransactionRepositoryPolicy implements Cloneable {

    protected boolean basicTransactionOnly = false;
    protected boolean basicCloseTransactionOnly = false;
    protected boolean basicDataSourceOnly = false;
    protected boolean convertToFullDataSource = false;
    protected boolean readBytesOnly = false;

    public boolean isBasicTransactionOnly() {
        return basicTransactionOnly;
    }

    public ReadTransactionRepositoryPolicy setBasicTransactionOnly(boolean basicTransactionOnly) {
        this.basicTransactionOnly = basicTransactionOnly;
        return this;
    }

    public boolean isBasicDataSourceOnly() {
        return basicDataSourceOnly;
    }

    public ReadTransactionRepositoryPolicy setBasicDataSourceOnly(boolean basicDataSourceOnly) {
        this.basicDataSourceOnly = basicDataSourceOnly;
        return this;
    }

    public boolean isConvertToFullDataSource() {
        return convertToFullDataSource;
    }

    public ReadTransactionRepositoryPolicy setConvertToFullDataSource(boolean convertToFullDataSource) {
        this.convertToFullDataSource = convertToFullDataSource;
        return this;
    }

    public boolean isBasicCloseTransactionOnly() {
        return basicCloseTransactionOnly;
    }

    public ReadTransactionRepositoryPolicy setBasicCloseTransactionOnly(boolean basicCloseTransactionOnly) {
        this.basicCloseTransactionOnly = basicCloseTransactionOnly;
        return this;
    }

    public boolean isReadBytesOnly() {
        return readBytesOnly;
    }

    public void setReadBytesOnly(boolean readBytesOnly) {
        this.readBytesOnly = readBytesOnly;
    }

    /**
     * A shallow copy is enough because all fields are primitive. If cloning fails, the same
     * instance is returned, so changes to the result would then affect the original.
     */
    @Override
    public ReadTransactionRepositoryPolicy clone() {
        try {
            return (ReadTransactionRepositoryPolicy) super.clone();
        } catch (CloneNotSupportedException e) {
            return this;
        }
    }
}
