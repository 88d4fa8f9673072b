/*
 * Reads saved searches from an attached serialized file and from the message's own properties,
 * then adds each one to the saved search store or, if asked, overwrites a match. An attachment is
 * read only when its name carries the saved searches suffix, and deserialization goes through a
 * class filter, isSavedSearchClass. The attachment step runs first. Its failures are logged and do
 * not stop the step that builds one search from the properties.
 */
package zalmerio.eye.messaging.consumers.admin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.List;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.SearchHistoryManager;
import zalmerio.eye.search.savedsearch.SavedSearchManager;

public class AddSavedSearchConsumerHandler extends ZalmerioMessageConsumerHandler 
{	
	public void messageArrived(ZalmeRioMessage message) 
	{
		// Stops without changing anything when verify rejects the message for "SaveSearches".
		if(!verify(message,"SaveSearches"))
		{
			return;
		}
		
		SearchHistoryManager.getInstance();
		
		File[] files = message.getAttachedFiles();
		
		// Defaults to false and applies to both the attached file and the property-built search,
		// so an existing match is left untouched unless this is set.
		boolean overwrite = message.getProperty("overwrite", false);
		
		File file = null;
		
		if(files != null && files.length > 0)
		{
			try
			{
				// Only the first attached file is read; any further attachments are ignored.
				File f = files[0];
				
				List<SavedSearch> list = null;
				
				FileInputStream is = null;
				
				ObjectInputStream in = null;
				
				if(f.exists())
				{
					try
					{
						String id = null;
						
						String name = null;
						
						String tmpName = f.getName();
						
						// the file is only loaded when its name carries the saved searches suffix
						int idx = tmpName.indexOf("_saved_searches.ser");
						
						if(idx > -1)
						{
							// The prefix before the suffix is taken, so "42_saved_searches.ser"
							// gives "42". It only gates the load, because the loop below
							// overwrites id from each search.
							id = tmpName.substring(0,idx);
						}									

						if(id != null)
						{
							is = new FileInputStream(f);
							
							in = new ObjectInputStream(is)
							{
								@Override
								protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
								{
									if(!isSavedSearchClass(desc.getName()))
									{
										throw new InvalidClassException(desc.getName(), "Unsupported class in saved searches file");
									}
									return super.resolveClass(desc);
								}
							};
							
							list = (List)in.readObject();
							
							if(list != null && list.size() > 0)
							{
								for(int i=0; i<list.size(); i++)
								{
									SavedSearch s = list.get(i);
									
									if(s != null)
									{
										id = s.getId();
										
										name = s.getName();
										
										// A match by id and name is updated only when overwrite is
										// set and is otherwise skipped, while a search with no
										// match is added.
										SavedSearch tmp = SavedSearchManager.getInstance().getSavedSearch(null, id , name);
										
										if(tmp != null)
										{
											if(overwrite)
											{
												SavedSearchManager.getInstance().updateSavedSearch(null, s);
											}
										}
										else
										{
											SavedSearchManager.getInstance().addSavedSearch(null, s);
										}
									}
								}
							}
						}
					}
					catch(Exception e)
					{
						// A bad or unreadable file is logged here, and the method still goes on to
						// the property-based search below.
						log.error("Failed to load saved searches from " + f,e);
					}
					finally
					{
						// Closing the ObjectInputStream also closes the FileInputStream it wraps.
						// The raw stream is closed alone only when the wrapper was never built.
						if(in != null)
						{
							try{in.close();}catch(IOException e){}
						}
						else if(is != null)
						{
							try{is.close();}catch(IOException e){}
						}
					}
				}
				
			}
			catch(Exception e)
			{
				log.error("Failed to add predefined gadget from file " + file,e);
				responseMessage.setError("Failed to add predefined gadget from file " + file,e);
			}
		}
		
		String id = message.getPropertyStr("id",null);
		
		String name = message.getPropertyStr("name",null);
		
		String searchTerm = message.getPropertyStr("searchTerm",null);
		
		String description = message.getPropertyStr("description",null);
		
		String fixedInterval = message.getPropertyStr("fixedInterval",null);
		
		// A search is built only with a searchTerm plus an id or a name. When the id is missing it
		// is generated from the name.
		if((id != null || name != null) && searchTerm != null)
		{						
			if(id == null)
			{
				id = SavedSearchManager.getInstance().generateSavedSearchId(name);
			}
			
			SavedSearch s = new SavedSearch();
			
			s.setId(id);
			
			s.setName(name);
			
			s.setSearchTerm(searchTerm);
			
			// A missing description or fixedInterval is stored as an empty string, not null.
			s.setDescription(description != null ? description : "");
			
			s.setFixedInterval(fixedInterval != null ? fixedInterval : "" );
									
			SavedSearch tmp = SavedSearchManager.getInstance().getSavedSearch(null, id , name);
			
			if(tmp != null)
			{
				if(overwrite)
				{
					SavedSearchManager.getInstance().updateSavedSearch(null, s);
				}
			}
			else
			{
				SavedSearchManager.getInstance().addSavedSearch(null, s);
			}	
		}
	}	
	
	/**
	 * Allow-list for deserialized class names. Leading "[" marks are stripped, and a one-character
	 * remainder such as "[I" → "I" is a primitive array, which is accepted.
	 * "[Ljava.util.ArrayList;" unwraps to "java.util.ArrayList", which is accepted by prefix.
	 * Under java.lang only direct members pass: "java.lang.String" passes, while
	 * "java.lang.reflect.Proxy" has a further dot after the prefix and is rejected.
	 */
	private static boolean isSavedSearchClass(String className)
	{
		String name = className;
		
		boolean array = false;
		
		while(name.startsWith("["))
		{
			name = name.substring(1);
			array = true;
		}
		
		if(array)
		{
			if(name.length() == 1)
			{
				return true;
			}
			
			if(name.startsWith("L") && name.endsWith(";"))
			{
				name = name.substring(1, name.length() - 1);
			}
		}
		
		if(name.startsWith("java.lang."))
		{
			return name.indexOf('.', "java.lang.".length()) < 0;
		}
		
		return name.startsWith("zalmerio.") || name.startsWith("java.util.") || name.startsWith("java.math.");
	}
}
