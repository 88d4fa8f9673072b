/*
 * Combines other data references, through the parent multi-reference, with a file name that is
 * written into the reference key after the parent's parameters and read back from a tokenizer in
 * that same order. The static factories build one from a key or an existing reference. A file
 * reference given with a length is moved forward by that length and wrapped, and an existing
 * multi-file reference given without a length is returned as it is.
 */
package zalmerio.eye.data.log.files;

import java.util.StringTokenizer;

import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.MultiDataReference;

public class MultiFilesDataReference extends MultiDataReference
{
	private static final long serialVersionUID = -8416182495144319384L;
	
	protected String fileName; 
	
	public MultiFilesDataReference() 
	{
		super();
	}

	protected String getInstanceKey() 
	{
		return "LogMultiFileDataRef";
	}

	protected String getInstanceName() 
	{
		return getInstanceKey();
	}

	public MultiFilesDataReference(String fileName) 
	{
		super();
		setFileName(fileName);
	}
	
	public MultiFilesDataReference(DataReference[] references, String fileName) 
	{
		super(references);
		setFileName(fileName);
	}

	public void initLocalParameters(StringTokenizer tokens) 
	{
		super.initLocalParameters(tokens);
		// Must read tokens in the order getLocalParameters writes them, parent parameters first
		// and then the file name; if the file-name token is missing, nextToken throws
		// NoSuchElementException.
		setFileName(tokens.nextToken());
	}

	protected String getLocalParameters() 
	{
		StringBuffer result = new StringBuffer(super.getLocalParameters());
		addParameterToKey(result,getFileName());
		return result.toString();
	}

	public static MultiFilesDataReference createFileDataReference(String refKey, String file, int len)
	{
		if ((refKey != null) && (file != null))
		{
			DataReference sourceRef = DataReference.createInstanceFromKey(refKey);
			return createFileDataReference(sourceRef, file, len);
		}
		else
		{
			return null;
		}
	}
	
	public static MultiFilesDataReference createFileDataReference(DataReference sourceRef, String file, int len)
	{
		if ((sourceRef != null) && (file != null))
		{
			MultiFilesDataReference ref = null;
		
			// Changes the caller's reference in place: with pointer 100 and len 20 the pointer
			// becomes 120, and the line number is reset to -1 before the reference is wrapped.
			if ((len != -1) && (sourceRef instanceof FileDataReference))
			{
				FileDataReference fdRef = (FileDataReference)sourceRef;
				fdRef.setLineNumber(-1);
				fdRef.setPointer(fdRef.getPointer() + len);
			}
			else
			{
				if (sourceRef instanceof MultiFilesDataReference)
				{	
					// Returned unchanged, so the file argument is ignored in this case.
					return (MultiFilesDataReference)sourceRef;
				}
			}
			
			if (sourceRef != null)
			{
				ref = new MultiFilesDataReference(file);
				ref.addDataReference(sourceRef);
			}
			
			return ref;
		}
		else
		{
			return null;
		}
	}

	public void setFileName(String fileName) 
	{
		this.fileName = fileName;
	}

	public String getFileName() 
	{
		return fileName;
	}
}
