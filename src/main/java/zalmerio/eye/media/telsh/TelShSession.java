/*
 * Defines the contract for a terminal or shell session: subclasses supply the open check, closing,
 * pseudo-terminal requests, command execution, shell start and the byte streams. This base class
 * only stores identity, capability flags, pooling and reuse flags and two timestamps, and issues
 * ids from a static generator shared by every session.
 */
package zalmerio.eye.media.telsh;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class TelShSession {
    /**
     * Shared across all sessions and changed only by getNextSessionIdSuffix, which cycles it
     * through 1 to 999 and then 0.
     */
    public static int SESSION_ID_SUFFIX = 0;

    protected String id;
    protected boolean hasPseudoTerminal = false;
    protected boolean hasShell = false;
    protected String exitCommand;
    protected TelShPseudoTerminal pseudoTerminal;

    /**
     * Both flags start true and change only through their setters; this class never reads them
     * itself.
     */
    protected boolean canBePooled = true;
    protected boolean canBeReused = true;

    /**
     * Neither timestamp is assigned by this class; callers set them through the setters.
     */
    protected long timestamp;
    protected long openedTimestamp;

    public abstract boolean isOpen();

    public abstract void close()
            throws IOException;

    public abstract boolean requestPseudoTerminal(String term, int columns, int rows, int width, int height, String modes)
            throws IOException;

    public abstract void executeCommand(String command)
            throws IOException;

    public abstract OutputStream getOutputStream()
            throws IOException;

    public abstract InputStream getInputStream()
            throws IOException;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean hasPseudoTerminal() {
        return this.hasPseudoTerminal;
    }

    public boolean hasShell() {
        return this.hasShell;
    }

    public abstract boolean startShell()
            throws IOException;

    public void setExitCommand(String exitCommand) {
        this.exitCommand = exitCommand;
    }

    public TelShPseudoTerminal getPseudoTerminal() {
        return pseudoTerminal;
    }

    public void setPseudoTerminal(TelShPseudoTerminal pseudoTerminal) {
        this.pseudoTerminal = pseudoTerminal;
    }

    public boolean canBePooled() {
        return canBePooled;
    }

    public void setCanBePooled(boolean canBePooled) {
        this.canBePooled = canBePooled;
    }

    public boolean canBeReused() {
        return canBeReused;
    }

    public void setCanBeReused(boolean canBeReused) {
        this.canBeReused = canBeReused;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getOpenedTimestamp() {
        return openedTimestamp;
    }

    public void setOpenedTimestamp(long openedTimestamp) {
        this.openedTimestamp = openedTimestamp;
    }

    public static String getNextSessionId() {
        // The time in milliseconds and the suffix are joined as text with no separator, so a time
        // of 123456 and a suffix of 7 give the id 1234567.
        return String.valueOf(System.currentTimeMillis()) + getNextSessionIdSuffix();
    }

    private static String getNextSessionIdSuffix() {
        // Incrementing before the check means the first id uses suffix 1; stepping from 999 to
        // 1000 resets the counter, so that call returns 0.
        TelShSession.SESSION_ID_SUFFIX++;
        if (TelShSession.SESSION_ID_SUFFIX % 1000 == 0) {
            TelShSession.SESSION_ID_SUFFIX = 0;
        }
        return String.valueOf(TelShSession.SESSION_ID_SUFFIX);
    }
}
