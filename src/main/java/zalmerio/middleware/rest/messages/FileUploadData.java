/*
 * Carries the stored file's path, relative or absolute, back in the upload response.
 */
package zalmerio.middleware.rest.messages;

public class FileUploadData {

	/**
	 * @uml.property  name="filePath"
	 */
	public String filePath;
	
}
