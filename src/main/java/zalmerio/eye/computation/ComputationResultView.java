package zalmerio.eye.computation;

/**
 * The computation result a log view shows, kept in the view's context (LogViewContext).
 */
public class ComputationResultView {

}
