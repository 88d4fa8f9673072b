/*
 * Imports saved searches for an admin message from an attached serialized list, and can also add
 * one search described by the message properties. The file is read through an ObjectInputStream
 * that accepts only classes passing isSavedSearchClass. Each loaded search is added when no match
 * exists by id and name, and replaces the match only when overwrite is set. The inline search
 * follows the same add-or-overwrite rule.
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

public class AddSavedSearchConsumerHandler extends ZalmerioMessageConsumerHandler {
  
  public void messageArrived(ZalmeRioMessage message) {
    if(!verify(message,"SaveSearches")) return;
    
    SearchHistoryManager searchHistoryManager = SearchHistoryManager.getInstance();
    
    File[] files = message.getAttachedFiles();
    boolean overwrite = message.getProperty("overwrite",false);
    
    File file = null;
    if(files != null && files.length > 0) {
      try {
        // Only the first attached file is read.
        File savedSearchesFile = files[0];
        
        List<SavedSearch> savedSearchesList = null;

        FileInputStream fis = null;
        ObjectInputStream ois = null;
        
        if(savedSearchesFile.exists()) {
          try {
            String id = null;
            String name = null;
            String fileName = savedSearchesFile.getName();
            // Only names with this suffix are read; for example, "abc_saved_searches.ser" gives id
            // "abc". The id only gates the read and is reassigned inside the loop.
            int index = fileName.indexOf("_saved_searches.ser");
            if(index > -1) {
              id = fileName.substring(0, index);
            }
            if(id != null) {
              fis = new FileInputStream(savedSearchesFile);
              // Each class named in the stream is checked before it is resolved, and any rejected
              // class aborts the read with InvalidClassException.
              ois = new ObjectInputStream(fis) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                  if(!isSavedSearchClass(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in saved searches file");
                  }
                  return super.resolveClass(desc);
                }
              };
              
              savedSearchesList = (List<SavedSearch>)ois.readObject();
              
              if(savedSearchesList != null && savedSearchesList.size() > 0) {
                for(int i=0; i<savedSearchesList.size(); i++) {
                  SavedSearch savedSearch = savedSearchesList.get(i);
                  if(savedSearch != null) {
                    id = savedSearch.getId();
                    name = savedSearch.getName();
                    // Lookups and writes pass a null user context, and a match on id and name is
                    // replaced only when overwrite is set.
                    SavedSearch currSavedSearch = searchHistoryManager.getSavedSearch(null, id, name);
                    if(currSavedSearch != null) {
                      if(overwrite) {
                        searchHistoryManager.editSavedSearch(null, savedSearch);
                      }
                    } else {
                      searchHistoryManager.addSavedSearch(null, savedSearch);
                    }
                  }
                }
              }
            }  
          } catch (Exception e) {
            log.error("Failed to load saved searches from "+savedSearchesFile, e);
          } finally {
            // Closing the ObjectInputStream also closes the file stream, so the file stream is
            // closed directly only when the object stream was never created.
            if(ois != null) {
              try {
                ois.close();
              } catch (IOException ey) {}
            } else if(fis != null) {
              try {
                fis.close();
              } catch (IOException ey) {}
            }
          }
        }
      }  catch (Exception e) {
        log.error("Failed to add predefined gadget from file "+file, e);
        responseMessage.setError("Failed to add predefined gadget from file "+file, e);
      }
    } 
    String id         = message.getPropertyStr("id", null);
    String name       = message.getPropertyStr("name", null);
    String searchTerm = message.getPropertyStr("searchTerm", null);
    String description = message.getPropertyStr("description", null);
    String fixedInterval = message.getPropertyStr("fixedInterval", null);
    
    // An inline search needs a searchTerm plus an id or a name; a missing id is generated.
    if((id != null || name != null) && searchTerm != null) {
      if(id == null) {
        id = SearchHistoryManager.generateSavedSearchId();
      }
      
      SavedSearch savedSearch = new SavedSearch();
      savedSearch.setId(id);
      savedSearch.setName(name);
      savedSearch.setSearchTerm(searchTerm);
      // Missing description and fixedInterval are stored as empty strings.
      savedSearch.setDescription(description != null ? description : "" );
      savedSearch.setFixedInterval(fixedInterval != null ? fixedInterval : "" );
      SavedSearch currSavedSearch = searchHistoryManager.getSavedSearch(null, id, name);
      if(currSavedSearch != null) {
        if(overwrite) {
          searchHistoryManager.editSavedSearch(null, savedSearch);
        }
      } else {
        searchHistoryManager.addSavedSearch(null, savedSearch);
      }
    }
  }
  
  /**
   * Strips array brackets and the object type wrapper before checking the prefix. For example,
   * "[Ljava.util.ArrayList;" becomes "java.util.ArrayList" and is accepted.
   */
  private static boolean isSavedSearchClass(String className) {
    String name = className;
    boolean isArray = false;
    while(name.startsWith("[")) {
      name = name.substring(1);
      isArray = true;
    }
    if(isArray) {
      // After the brackets are removed, one remaining character marks a primitive array such as
      // "[I", which is accepted.
      if(name.length() == 1) return true;
      if(name.startsWith("L") && name.endsWith(";")) {
        name = name.substring(1, name.length() - 1);
      }
    }
    // Non-array names and unwrapped element names pass only with these three package prefixes.
    return name.startsWith("java.lang.") || name.startsWith("java.util.") || name.startsWith("zalmerio.");
  }
}
