package zalmerio.eye.util.hosts;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of HostsManager.verifyHost: one element per internal measurement type of the
 * host, telling whether the measurement ran correctly and, if not, why.
 */
public class VerifyHostResult {

	protected List<VerifyHostResultElement> verifyHostResultElements = new ArrayList<VerifyHostResultElement>();

	public void addVerifyHostResultElement(VerifyHostResultElement element) {
		if (element != null) {
			verifyHostResultElements.add(element);
		}
	}

	public List<VerifyHostResultElement> getVerifyHostResultElements() {
		return verifyHostResultElements;
	}

	/**
	 * true when every measurement of the host was verified (and there was at least one)
	 */
	public boolean isVerified() {
		if (verifyHostResultElements.isEmpty()) {
			return false;
		}
		for (VerifyHostResultElement element : verifyHostResultElements) {
			if (!element.isVerified()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The verification outcome of one measurement type.
	 */
	public class VerifyHostResultElement {

		protected String measurementType;
		protected String displayName;
		protected boolean verified = false;
		protected String errorMessage;

		public String getMeasurementType() {
			return measurementType;
		}

		public void setMeasurementType(String measurementType) {
			this.measurementType = measurementType;
		}

		public String getDisplayName() {
			return displayName;
		}

		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}

		public boolean isVerified() {
			return verified;
		}

		public void setVerified(boolean verified) {
			this.verified = verified;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		public void setErrorMessage(String errorMessage) {
			this.errorMessage = errorMessage;
		}
	}
}
