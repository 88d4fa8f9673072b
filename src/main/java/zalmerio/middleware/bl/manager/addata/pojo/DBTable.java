/*
 * Table model that adds no fields or behavior of its own to PlainModel.
 */
package zalmerio.middleware.bl.manager.addata.pojo;

import zalmerio.middleware.bl.commons.PlainModel;

/**
 * The Class DBTable.
 */
public class DBTable extends PlainModel {

  private static final long serialVersionUID = 8097323521211424933L;


}
