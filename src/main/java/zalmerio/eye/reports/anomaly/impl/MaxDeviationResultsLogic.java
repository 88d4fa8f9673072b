/*
 * Merges two anomaly results into one that keeps the larger delta and percent. When either input
 * is null, the other is returned as it is. When both are dimensional results, the merge goes
 * context by context: contexts present in both take the maxima, and contexts only in the second
 * result are added to a clone of the first. Any other pairing is merged as plain results.
 */
package zalmerio.eye.reports.anomaly.impl;

import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Element;

import zalmerio.eye.reports.anomaly.admin.AnomalyResultsLogic;
import zalmerio.eye.reports.anomaly.result.AnomalyContextResult;
import zalmerio.eye.reports.anomaly.result.AnomalyDimTimeUnitResult;
import zalmerio.eye.reports.anomaly.result.AnomalyTimeUnitResult;

public class MaxDeviationResultsLogic extends AnomalyResultsLogic {

	public AnomalyTimeUnitResult mergeResults(AnomalyTimeUnitResult r1,
			AnomalyTimeUnitResult r2) {
		if (r1 == null && r2 == null)
			return null;

		if (r1 == null) {
			return r2;
		}

		if (r2 == null)
			return r1;

		// A mixed pair, one dimensional result and one plain, falls to the plain branch.
		if (r1 instanceof AnomalyDimTimeUnitResult
				&& r2 instanceof AnomalyDimTimeUnitResult) {
			AnomalyDimTimeUnitResult dr1 = (AnomalyDimTimeUnitResult) r1;
			AnomalyDimTimeUnitResult dr2 = (AnomalyDimTimeUnitResult) r2;

			AnomalyDimTimeUnitResult result = (AnomalyDimTimeUnitResult) dr1
					.clone();
			HashMap contextResults1 = result.getContextResults();

			Iterator it = contextResults1.keySet().iterator();
			while (it.hasNext()) {
				String context = (String) it.next();
				AnomalyContextResult acr1 = result
						.getResultByContext(context);
				AnomalyContextResult acr2 = dr2
						.getResultByContext(context);
				if (acr2 != null) {
					// The maximum of signed deltas: deltas of -30 and 5 give 5, not the larger
					// deviation in size.
					acr1.setDelta(Math.max(acr1.getDelta(), acr2.getDelta()));
					acr1.setPercent(Math.max(acr1.getPercent(), acr2.getPercent()));
				}
			}

			HashMap contextResults2 = dr2.getContextResults();

			it = contextResults2.keySet().iterator();
			while (it.hasNext()) {
				String context = (String) it.next();
				// Adds contexts found only in the second result, so the merged result covers the
				// union of both sets of contexts.
				if (!contextResults1.containsKey(context)) {
					AnomalyContextResult acr2 = dr2
							.getResultByContext(context);
					result.addAnomalyContextResult(acr2);
				}
			}

			return result;
		} else {
			// For plain results the merged value is a clone of the first result, so the over flag and
			// other fields are kept, with delta and percent taken as the larger of both.
			AnomalyTimeUnitResult result = (AnomalyTimeUnitResult) r1.clone();
			result.setDelta( Math.max(r1.getDelta(), r2.getDelta()) );
			result.setPercent( Math.max(r1.getPercent(), r2.getPercent() ) );
			
			return result;
		} 
	}

	protected void updateElementWithClassKey(Element elem) {
		// Writes a fixed class name instead of the runtime class, unlike
		// DefaultAnomalyTimeUnitResultLogic.
		elem.setAttribute("classKey",
				"zalmerio.eye.reports.anomaly.impl.MaxDeviationResultsLogic");
	}
}
