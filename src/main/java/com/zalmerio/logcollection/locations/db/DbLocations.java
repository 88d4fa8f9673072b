/*
 * Marks a location collection as the database kind by reporting the type "DbLocations".
 * setConfiguration ignores its element and does not call the base class, and getConfiguration
 * writes only what the base class writes.
 */
package com.zalmerio.logcollection.locations.db;

import com.zalmerio.logcollection.data.Locations;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DbLocations extends Locations {
    
    public static final String DB_LOCATIONS_TYPE = "DbLocations";

    public DbLocations() {
        
    }
    
    @Override
    public String getType() {
        return DB_LOCATIONS_TYPE;
    }
    
    @Override
    public void setConfiguration(Element elem) {
        
    }

    @Override
    public Element getConfiguration(Document doc) {
        return super.getConfiguration(doc);
    }

}
