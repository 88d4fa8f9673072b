/*
 * Status info subtype naming the keys used for life-cycle timing detail; its update hook does
 * nothing.
 */
package zalmerio.logic.transaction.status;

public class TransactionTimeStatusInfo extends TransactionStatusInfo {

static final long serialVersionUID = 6714560977813208396L;

//KEY
public static final String LIFE_CYCLE = "LIFE_CYCLE";
public static final String NORMAL_LIFE_CYCLE = "NORMAL_LIFE_CYCLE";
public static final String LIFE_CYCLE_ACTUAL_TIME = "LIFE_CYCLE_ACTUAL_TIME";
public static final String LIFE_CYCLE_CREATED_TIME = "LIFE_CYCLE_CREATED_TIME";

public TransactionTimeStatusInfo() {}
@Override
public void updateTransactionStatusInfo() {
}
}
