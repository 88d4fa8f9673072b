package zalmerio.eye.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;

/**
 * Special class to print to a file and to the
 * default system console
 */
public class DoublePrintStream extends PrintStream {

    private PrintStream console;

    /**
     * Constructor
     *
     * @param external File to output to
     * @param console  Default system console
     * @throws FileNotFoundException
     */
    public DoublePrintStream(File external, PrintStream console) throws FileNotFoundException {
        super(external);
        this.console = console;

    }

    /**
     * Override method println() to output to 2 streams
     *
     * @param x String to output
     */
    public void println(String x) {
        // Only println(String) goes to both streams. Every other print or write call reaches the
        // file alone.
        super.println(x);
        console.println(x);
    }
}
