/*
 * Holds a named, serializable list of filters, temporary by default. Callers add filters, remove
 * them by id, and read them back as a newly allocated array.
 */
package com.zalmerio.sdk.client.log.filter;

import java.io.Serializable;
import java.util.ArrayList;

public class FilterCollectionClient implements Serializable {
   
   static final long serialVersionUID = -3175704121002778383L;
   protected String id;
   protected String name;
   protected ArrayList filters;
   protected boolean isTemp = true;
   public String getId() {
      return id;
   }
   public void setId(String id) {
      this.id = id;
   }
   public String getName() {
      return name;
   }
   public void setName(String name) {
      this.name = name;
   }
   
   /**
    * Adds a filter client to filter collection
    */
   public void addFilter(FilterClient filter){
      filters.add(filter);
   }
   
   /**
    * Removes  filter from this collections
    * @param  filterId
    */
   public void removeFilter(String filterId){
      // A null id removes nothing.
      if (filterId == null) return;
      // The loop runs over an array snapshot, so removing entries from the list during the loop
      // does not disturb it. Every filter with a matching non-null id is removed, not only the
      // first; a FilterClient whose getId keeps the base behaviour returns null and can never be
      // removed this way.
      FilterClient filtersArr[] = getFilters();
      if (filtersArr != null)
         for(int i=0; i < filtersArr.length; i++)
            if (filtersArr[i].getId() != null && filtersArr[i].getId().equals(filterId))
               filters.remove(filtersArr[i]);
   }
   
   public FilterClient[] getFilters() {
      // The null check guards getFilters, although the constructor and clearFilters always leave a
      // list in place.
      if (filters == null) return new FilterClient[0];
      FilterClient [] result = new FilterClient[filters.size()];
      return (FilterClient[])filters.toArray(result);
   }
   public boolean isTemp() {
      return isTemp;
   }
   public void setTemp(boolean isTemp) {
      this.isTemp = isTemp;
   }
   
   public void clearFilters(){
      this.filters = new ArrayList();
   }
   
   public FilterCollectionClient(){
      id = null;
      name = "";
      filters = new ArrayList();
      isTemp = true;
   }
   
}
