/*
 * Serializable base for log filters whose id and type accessors do nothing here: getters return
 * null and setters ignore their argument.
 */
package com.zalmerio.sdk.client.log.filter;

import java.io.Serializable;

public abstract class FilterClient implements Serializable {

   private static final long serialVersionUID = -8273325562147828352L;
   
   public String getId() {
      return null;
   }
   public void setId(String id) {
   }
   public String getType() {
      return null;
   }
   public void setType(String type) {
   }

}
