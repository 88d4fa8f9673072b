package zalmerio.eye.media.telsh;

import java.util.Objects;

/**
 * The pseudo terminal requested for a TelSh session: its type, its dimensions in
 * characters and in pixels, and its modes. Two equal terminals need no change of
 * dimensions.
 */
public class TelShPseudoTerminal {

	protected int cols;
	protected int rows;
	protected int width;
	protected int height;
	protected String term;
	protected String terminalModes;

	public TelShPseudoTerminal(int cols, int rows, int width, int height, String term, String terminalModes) {
		this.cols = cols;
		this.rows = rows;
		this.width = width;
		this.height = height;
		this.term = term;
		this.terminalModes = terminalModes;
	}

	public int getCols() {
		return cols;
	}

	public int getRows() {
		return rows;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String getTerm() {
		return term;
	}

	public String getTerminalModes() {
		return terminalModes;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof TelShPseudoTerminal)) {
			return false;
		}
		TelShPseudoTerminal other = (TelShPseudoTerminal) obj;
		return cols == other.cols && rows == other.rows && width == other.width && height == other.height
				&& Objects.equals(term, other.term) && Objects.equals(terminalModes, other.terminalModes);
	}

	@Override
	public int hashCode() {
		return Objects.hash(cols, rows, width, height, term, terminalModes);
	}
}
