/*
 * Pairs a data model with a query; its nested Runnable does nothing when run.
 */
package zalmerio.eye.search.ui.model;

public class SearchUIDataModelRunner {
	
	protected SearchUIDataModel model = null;

	protected SearchUIQuery query = null;
	
	class SearchUIDataModelUpdater implements Runnable{

		@Override
		public void run(){
			
		}
		
	}
}
