/*
 * Holds the ordered handlers registered under one inventory key; each addition copies the array
 * one slot larger, keeping duplicates.
 */
package zalmerio.eye.knowledge.syntax;

public class SyntaxInventoryField {
  protected SyntaxHandler[] handlers = new SyntaxHandler[0];
  
  public void addSyntaxHandler(SyntaxHandler handler) {
    SyntaxHandler[] tmpHandlers = new SyntaxHandler[handlers.length + 1];
    if (handlers.length > 0)
      System.arraycopy(handlers, 0, tmpHandlers, 0, handlers.length); 
    tmpHandlers[tmpHandlers.length - 1] = handler;
    handlers = tmpHandlers;
  }

  public SyntaxHandler[] getHandlers() {
    return handlers;
  }
}
