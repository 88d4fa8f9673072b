/*
 * Abstract named source with a size, a rewind, saving and jumping to DataReference positions, and
 * stepwise retrieval of DataSourceResult values.
 */
package com.zalmerio.logcollection.data;

public abstract class DataSource {

    public abstract void update();
    public abstract void goStart();

    public abstract long getSize();

    public abstract void goToByRef(DataReference ref);

    public abstract DataReference getRef();

    public abstract DataSourceResult nextResult();

    public abstract String getName();

}
