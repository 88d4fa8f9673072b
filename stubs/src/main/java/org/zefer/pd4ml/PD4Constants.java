// Stand-in for org.zefer.pd4ml.PD4Constants (PD4ML, which no registry serves), written from its callers in this tree.
package org.zefer.pd4ml;

import java.awt.Dimension;

/**
 * Page formats, in points (1/72 inch).
 */
public interface PD4Constants {

	/**
	 * ISO A4, 210 x 297 mm, portrait.
	 */
	Dimension A4 = new Dimension(595, 842);
}
