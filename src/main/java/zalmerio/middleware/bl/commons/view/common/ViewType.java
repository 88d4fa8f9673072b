/*
 * Lists the view kinds; table representations report Table.
 */
package zalmerio.middleware.bl.commons.view.common;

public enum ViewType {
    None, Table, Tree, TableTree, SlidingTree, List, Simple, Form, Multitable, Events, Transactions, CEP, CEPDetails, ChipsGraph
}
