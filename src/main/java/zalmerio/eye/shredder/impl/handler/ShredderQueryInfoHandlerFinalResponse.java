package zalmerio.eye.shredder.impl.handler;

import zalmerio.eye.shredder.impl.handler.models.ShredderDataModel;

/**
 * Shredder finalize response object
 * @see ShredderQueryInfoHandler#finiliazeModel(ShredderQueryInfoHandlerFiniliazeRequest)
 */
public class ShredderQueryInfoHandlerFinalResponse {

	/**
	 * Response type of the finalize step. It is left null by the no-argument constructor, unlike
	 * the merge response, which defaults to NO_RESULT.
	 */
	protected ShredderHandlerResponseType type;
	protected ShredderDataModel dataModel;
	
	/**
	 * Both repository fields start as null. A null key means the result goes to the default
	 * repository, as described on setRepositoryKey.
	 */
	protected String repositoryKey = null;
	protected String repositoryType = null;
	
	public ShredderQueryInfoHandlerFinalResponse() {
	}
	
	/**
	 * Only the type is set here; the data model and repository fields stay null until their
	 * setters are called.
	 */
	public ShredderQueryInfoHandlerFinalResponse( ShredderHandlerResponseType type ) {
		this.type = type;
	}

	/**
	 * Get finalize response type
	 * @return Response type
	 */
	public ShredderHandlerResponseType getType() {
		return type;
	}

	/**
	 * Set finalize response type
	 *
	 * @param type Response type
	 */
	public void setType(ShredderHandlerResponseType type) {
		this.type = type;
	}

	/**
	 * Get data model
	 * @return Data model
	 */
	public ShredderDataModel getDataModel() {
		return dataModel;
	}

	/**
	 * Set data model
	 * @param dataModel Data model
	 */
	public void setDataModel(ShredderDataModel dataModel) {
		this.dataModel = dataModel;
	}

	/**
	 * Get final response repository key
	 * @return Response repository key
	 * @see ShredderQueryInfoResult#result
	 */
	public String getRepositoryKey() {
		return repositoryKey;
	}

	/**
	 * Set final response repository key
	 *
	 * @param repositoryKey Response repository key. Could be null, to use default repository 
	 *        (see {@link ShredderQueryInfoHandlerInitRequest#getGlobalRepository()} )
	 * @see ShredderQueryInfoResult#result
	 */
	public void setRepositoryKey(String repositoryKey) {
		this.repositoryKey = repositoryKey;
	}

	public String getRepositoryType() {
		return repositoryType;
	}

	public void setRepositoryType(String repositoryType) {
		this.repositoryType = repositoryType;
	}

}
