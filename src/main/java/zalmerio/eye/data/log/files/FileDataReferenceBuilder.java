/*
 * Turns the entered value into a FileDataReference that marks a row by line number, or the start
 * of the file when the value is empty.
 */
package zalmerio.eye.data.log.files;

import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataReferenceBuilder;

public class FileDataReferenceBuilder extends DataReferenceBuilder {

	private static final long serialVersionUID = -1952669239478707134L;

	protected boolean isUpdateLines = true;
	
	/**
	 * @see zalmerio.eye.data.source.DataReferenceBuilder#getDataReference()
	 */
	@Override
	public DataReference getDataReference() {
		
		FileDataReference ref = new FileDataReference();
		
		// When line updating is off, line -1 and pointer 0 are returned whatever the value.
		if(!isUpdateLines())
		{
			ref.setLineNumber(-1);
			ref.setPointer(0);
			
			return ref;
		}
		
		if(value != null && value.trim().length() > 0)
		{
			try {
				int val = Integer.parseInt(value);
				// no sense to start from 0, line number starts from 1
				if(val == 0) 
					val = 1;
				ref.setLineNumber(val);
			} catch (NumberFormatException e) {
				
				return null;
			}
			ref.setPointer(-1);
		}
		else
		{
			ref.setPointer( 0 );
			ref.setLineNumber(0);
		}		
		
		return ref;
	}
	
	/**
	 * @see zalmerio.eye.data.source.DataReferenceBuilder#getTitle()
	 */
	@Override
	public String getTitle() {
		return "Line";
	}

	public boolean isUpdateLines() {
		return isUpdateLines;
	}

	public void setUpdateLines(boolean isUpdateLines) {
		this.isUpdateLines = isUpdateLines;
	}
	
}
