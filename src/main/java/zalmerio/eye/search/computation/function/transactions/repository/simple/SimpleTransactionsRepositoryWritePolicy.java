/*
 * Holds two write settings, the count kept in numberOfEventsForInnerPersistency and the
 * writeDataSourceBasic flag, each first read from the shared configuration when an instance is
 * built and then changeable through setters.
 */
package zalmerio.eye.search.computation.function.transactions.repository.simple;

import java.io.Serializable;

import zalmerio.config.Configuration;

public class SimpleTransactionsRepositoryWritePolicy implements Serializable,Cloneable {
	
	private static final long serialVersionUID = -8091073668786838718L;

	public SimpleTransactionsRepositoryWritePolicy() {
		
		// Field initializers run before this body, so the -1 and false defaults are replaced here:
		// the count falls back to 100 when the property is absent, and the flag falls back to its
		// initializer value, false.
		numberOfEventsForInnerPersistency=Configuration.getInstance().getPropertiesManager().getPropertyAsInt("complexQuery.computation.search.transaction.repository.writer.numberOfEventsForInnerPersistency", 100);

		writeDataSourceBasic=Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.search.transaction.repository.writer.writeDataSourceBasic", writeDataSourceBasic);
	}
	
	/**
	 * Object.clone copies both primitive fields, so changing the copy leaves the original as it
	 * was.
	 */
	public SimpleTransactionsRepositoryWritePolicy clone(){
		
		try{
			
			return (SimpleTransactionsRepositoryWritePolicy)super.clone();
		}catch(CloneNotSupportedException e){}
		
		return this;
	}

	protected boolean writeDataSourceBasic=false;

	protected int numberOfEventsForInnerPersistency=-1;

	public boolean isWriteDataSourceBasic() {
		return writeDataSourceBasic;
	}

	public void setWriteDataSourceBasic(boolean writeDataSourceBasic) {
		this.writeDataSourceBasic = writeDataSourceBasic;
	}
	

	public int getNumberOfEventsForInnerPersistency() {
		return numberOfEventsForInnerPersistency;
	}

	public void setNumberOfEventsForInnerPersistency(int numberOfEventsForInnerPersistency) {
		this.numberOfEventsForInnerPersistency = numberOfEventsForInnerPersistency;
	}
	
	
}
