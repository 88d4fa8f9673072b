/*
 * Holds four independent flags that control how much of a transaction is built when it is read.
 * Setters return this, so a caller can clone a shared policy and change one flag in a single
 * expression without touching the original.
 */
package zalmerio.eye.search.computation.function.transactions.repository.simple;

public class ReadTransactionRepositoryPolicy  implements Cloneable {
    protected boolean basicTransactionOnly = false; //just timestamp information
    protected boolean basicCloseTransactionOnly = false; //just timestamp information
    protected boolean basicDataSourceOnly = false; //create an empty datasource with just time information
    protected boolean convertToFullDataSource = false; //create a full datasource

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

    /**
     * Every field is a primitive boolean, so the shallow copy from Object.clone is fully
     * independent of the source. If cloning fails, the same instance is returned, and changes then
     * reach the original.
     */
    public ReadTransactionRepositoryPolicy clone() {
        try {
            return (ReadTransactionRepositoryPolicy) super.clone();
        } catch(CloneNotSupportedException e) {
            return this;
        }
    }
}
