/*
 * Limits a location wrapper to file kinds. The getters return null unless the stored objects are
 * FileLocations or FileLocationInfo, and the setters ignore any other kind. merge either adopts
 * the other wrapper's file locations or adds its file names and files to its own.
 */
package com.zalmerio.logcollection.locations;

import com.zalmerio.logcollection.data.Locations;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.locations.files.FileLocations;

import java.io.File;

public class FileLocationInfoWrapper extends LocationInfoWrapper{
	public FileLocations getFileLocations(){
		Locations locs = super.getLocations();
		// A non-file Locations stored through the base class still reads as null here.
		if (locs != null && locs instanceof FileLocations){
			return (FileLocations)locs;
		}
		return null;
	}
	
	public FileLocationInfo getFileLocationInfo(){
		LocationInfo locInfo = super.getLocationInfo();
		if (locInfo != null && locInfo instanceof FileLocationInfo){
			return (FileLocationInfo)locInfo;
		}
		return null;
	}
	
	@Override
	public LocationInfo getLocationInfo() {        
        return getFileLocationInfo();
    }
    
    @Override
    public Locations getLocations() {        
    	return getFileLocations();
    }
    
    @Override
    public void setLocationInfo(LocationInfo locationInfo) {
        // A non-file LocationInfo is ignored, and the previous value stays in place.
        if (locationInfo instanceof FileLocationInfo){
        	super.setLocationInfo(locationInfo);
        }
    }
    
    @Override
    public void setLocations(Locations locations) {
    	if (locations instanceof FileLocations){
    		super.setLocations(locations);
    	}
	}
    
	@Override
	public String getType(){
		return "File";
	}

	@Override
	public void merge(LocationInfoWrapper wrapper) {
		// Wrappers of any other type, or null, leave this one unchanged.
		if (wrapper != null && wrapper instanceof FileLocationInfoWrapper){
			FileLocationInfoWrapper w = (FileLocationInfoWrapper)wrapper;		
			FileLocations locs = w.getFileLocations();					
		    if (locs != null){			    	
		    	if (getFileLocations() == null){
		    		// Takes the other wrapper's object itself, so the two wrappers then share it.
		    		setLocations(locs);
		    	} else{
		    		FileLocations localLocations = getFileLocations();
		    		
		    		// Names and files are added separately, and both arrays are skipped when null.
		    		String[] fNames = locs.getFileNamesArr();
		    		if (fNames != null){
		    			for(int i = 0; i < fNames.length; i++){
		    				localLocations.addFileName(fNames[i]);
		    			}
		    		}
		    		
		    		File[] fs = locs.getFilesArr();
		    		if (fs != null){
		    			for(int i = 0; i < fs.length; i++){
		    				localLocations.addFile(fs[i]);
		    			}
		    		}
		    	}
		    }				
		}
	}	
}
