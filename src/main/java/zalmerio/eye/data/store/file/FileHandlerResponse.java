/*
 * Reports the outcome of a file handler operation: a status code, creation timestamp, source data
 * lengths, bytes written, an error message and post-commit info. updateFromResponse folds another
 * response into this one, so a single response can sum up several operations.
 */
package zalmerio.eye.data.store.file;

import zalmerio.eye.data.store.data.PostCommitInfo;

public class FileHandlerResponse
{
	public static final int STATUS_NA			= 0;
	public static final int STATUS_OK			= 1;
	public static final int STATUS_ERROR		= 2;
	
	protected long responseTimestamp = System.currentTimeMillis();
	/**
	 * Starts at STATUS_NA, so isOk and isError both return false until a status is set.
	 */
	protected int status;
	protected long sourceDataLength;
	protected long newSourceDataLength;
	protected int  numberOfBytesWritten;
	protected String errorMessage;
	
	protected PostCommitInfo postCommitInfo;
	
	public FileHandlerResponse()
	{
		super();
	}
	
	public FileHandlerResponse(long sourceDataLength, long newSourceDataLength, int numberOfBytesWritten, long idOfBlockWritten)
	{
		this();
		
		this.sourceDataLength = sourceDataLength;
		this.newSourceDataLength = newSourceDataLength;
		this.numberOfBytesWritten = numberOfBytesWritten;
	}
	/**
	 * This method copies response information
	 * @param response
	 */
	public void updateFromResponse(FileHandlerResponse response)
	{
		// Keeps the later of the two timestamps and takes the other message when it has one. It
		// marks this response an error if the other one is, and never turns an error back to OK.
		// Lengths add up, so 100 and 40 give 140, while numberOfBytesWritten stays as it was.
		if(response != null)
		{
			if(response.getResponseTimestamp() > this.getResponseTimestamp())
				this.setResponseTimestamp(response.getResponseTimestamp());
			
			// Error message;
			String responseErrorMessage = response.getErrorMessage();
			if(responseErrorMessage != null)
				this.setErrorMessage(responseErrorMessage);
			
			// Status;
			if(response.isError())
				this.setError();
			
			// data length;
			this.setSourceDataLength(this.getSourceDataLength() + response.getSourceDataLength());
			this.setNewSourceDataLength(this.getNewSourceDataLength() + response.getNewSourceDataLength());
			
			PostCommitInfo responsePostCommitInfo = response.getPostCommitInfo();
			if(responsePostCommitInfo != null)
			{
				// Adopts the other response's object by reference, so later merges into it also
				// change that response's info.
				if(this.postCommitInfo == null)
					this.setPostCommitInfo(responsePostCommitInfo);
				else
					this.postCommitInfo.updateFromCommitInfo(responsePostCommitInfo);
			}
		}
	}
	public boolean isOk()
	{
		return status == STATUS_OK;
	}
	
	public void setOk()
	{
		setStatus(STATUS_OK);
	}
	
	public boolean isError()
	{
		return status == STATUS_ERROR;
	}
	
	public void setError()
	{
		setStatus(STATUS_ERROR);
	}
	public long getResponseTimestamp()
	{
		return responseTimestamp;
	}

	public void setResponseTimestamp(long responseTimestamp)
	{
		this.responseTimestamp = responseTimestamp;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public long getSourceDataLength() {
		return sourceDataLength;
	}
	public void setSourceDataLength(long sourceDataLength) {
		this.sourceDataLength = sourceDataLength;
	}
	public long getNewSourceDataLength() {
		return newSourceDataLength;
	}
	public void setNewSourceDataLength(long newSourceDataLength) {
		this.newSourceDataLength = newSourceDataLength;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	/**
	 * Every call, even with null, marks the response as an error.
	 */
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
		
		setError();
	}
	public int getNumberOfBytesWritten() {
		return numberOfBytesWritten;
	}
	public void setNumberOfBytesWritten(int numberOfBytesWritten) {
		this.numberOfBytesWritten = numberOfBytesWritten;
	}

	public PostCommitInfo getPostCommitInfo()
	{
		return postCommitInfo;
	}

	public void setPostCommitInfo(PostCommitInfo postCommitInfo)
	{
		this.postCommitInfo = postCommitInfo;
	}
}
