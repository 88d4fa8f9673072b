/*
 * Restricts a LocationInfoWrapper to the database type. The getters return the stored locations
 * and location info only when they are DbLocations and DbLocationInfo, and null otherwise. The
 * setters silently drop values of any other type, null included. merge does nothing, and the
 * reported type is DbLocationInfo.DB_TYPE.
 */
package com.zalmerio.logcollection.locations.db;

import com.zalmerio.logcollection.data.Locations;
import com.zalmerio.logcollection.locations.LocationInfo;
import com.zalmerio.logcollection.locations.LocationInfoWrapper;

public class DbLocationInfoWrapper extends LocationInfoWrapper {

    public DbLocationInfoWrapper() {

    }
    
    /**
     * Since getLocations is overridden to call this, base-class code that calls getLocations also
     * goes through this type check.
     */
    public DbLocations getDbLocations() {
        Locations locs = super.getLocations();
        if(locs != null && locs instanceof DbLocations)
            return (DbLocations) locs;
        return null;
    }
    
    public DbLocationInfo getDbLocationInfo() {
        LocationInfo locInfo = super.getLocationInfo();
        if(locInfo != null && locInfo instanceof DbLocationInfo) 
            return (DbLocationInfo) locInfo;
        return null;
    }
    
    public LocationInfo getLocationInfo() {
        return getDbLocationInfo();
    }
    
    public Locations getLocations() {
        return getDbLocations();
    }
    
    public void setLocationInfo(LocationInfo locationInfo) {
        if(locationInfo instanceof DbLocationInfo)
            super.setLocationInfo(locationInfo);
    }
    
    public void setLocations(Locations locations) {
        if(locations instanceof DbLocations)
            super.setLocations(locations);
    }

    @Override
    public String getType() {
        return DbLocationInfo.DB_TYPE;
    }

    @Override
    public void merge(LocationInfoWrapper wrapper) {

    }

}
