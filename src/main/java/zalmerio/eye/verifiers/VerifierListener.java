/*
 * Verifier.fireEvent calls the two-argument handler, fireFinalEvent calls the one-argument one,
 * and setVerifier gives the listener a back-reference.
 */
package zalmerio.eye.verifiers;

import zalmerio.config.XmlCofingFile;

public interface VerifierListener extends XmlCofingFile {
	final static String LISTENER_TAG = "Listener";

	void handleVerifierEvent(VerifierEvent evt);

	void handleVerifierEvent(VerifierEvent evt, boolean handleFailure);

	void update(VerifierListener listener);

	void setVerifier(Verifier verifier);
}
