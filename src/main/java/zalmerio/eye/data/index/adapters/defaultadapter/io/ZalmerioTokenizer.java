package zalmerio.eye.data.index.adapters.defaultadapter.io;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.util.AttributeSource;

import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Splits on whitespace and emits each configured special character as a token of its own, so "a=b"
 * gives "a", "=", "b" when "=" is configured.
 */
public class ZalmerioTokenizer extends Tokenizer {

    protected int offset = 0, bufferIndex = 0, dataLen = 0;
    protected static final int MAX_WORD_LEN = 1023;
    protected static final int IO_BUFFER_SIZE = 4096;

    protected final char[] ioBuffer = new char[IO_BUFFER_SIZE];

    protected CharTermAttribute termAtt;
    protected OffsetAttribute offsetAtt;
    protected String delimiters;

    public ZalmerioTokenizer(Reader input) {
        super(input);
        offsetAtt = addAttribute(OffsetAttribute.class);
        termAtt = addAttribute(CharTermAttribute.class);

        delimiters = SearchEngineManager.getInstance().getConfiguration().getIndexSpecialChars();
        // Spaces are removed from the delimiter set only in this constructor; the other two
        // constructors keep the configured set unchanged.
        delimiters = ZalmerioUtil.replaceAll(delimiters, " ", "");
    }

    public ZalmerioTokenizer(AttributeSource source, Reader input) {
        super(source, input);
        offsetAtt = addAttribute(OffsetAttribute.class);
        termAtt = addAttribute(CharTermAttribute.class);

        delimiters = SearchEngineManager.getInstance().getConfiguration().getIndexSpecialChars();
    }

    public ZalmerioTokenizer(AttributeSource.AttributeFactory factory, Reader input) {
        super(factory, input);
        offsetAtt = addAttribute(OffsetAttribute.class);
        termAtt = addAttribute(CharTermAttribute.class);

        delimiters = SearchEngineManager.getInstance().getConfiguration().getIndexSpecialChars();
    }

    /**
     * Returns true iff a character should be included in a token. This tokenizer generates as tokens adjacent sequences of characters which
     * satisfy this predicate. Characters for which this is false are used to define token boundaries and are not included in tokens.
     */
    protected boolean isTokenChar(char c) {
        return !Character.isWhitespace(c);
    }

    /**
     * Called on each token character to normalize it before it is added to the token. The default implementation does nothing. Subclasses may
     * use this to, e.g., lowercase tokens.
     */
    protected char normalize(char c) {
        return c;
    }

    /**
     * Set when a delimiter ended a word; the delimiter is re-read at the next call without
     * consuming new input.
     */
    boolean useLastChar = false;
    
    char lastChar;

    public final boolean incrementToken() throws IOException {
        clearAttributes();
        int length = 0;
        int start = bufferIndex;
        char[] buffer = termAtt.buffer();
        while (true) {

            if (bufferIndex >= dataLen && !useLastChar) {
                offset += dataLen;
                dataLen = input.read(ioBuffer);
                if (dataLen == -1) {
                    dataLen = 0; // so next offset += dataLen won't decrement offset
                    if (length > 0)
                        break;
                    else
                        return false;
                }
                bufferIndex = 0;
            }

            final char c = useLastChar ? lastChar : ioBuffer[bufferIndex++];
            boolean isZalmerioDelimiter = (delimiters.indexOf(c) != -1);

            if (isTokenChar(c) || isZalmerioDelimiter) { // if it's a token char
                if (length == 0) { // start of token
                    // Computed after bufferIndex has advanced, hence the -1. For a replayed
                    // delimiter the offset may be off by one.
                    start = offset + bufferIndex - 1;
                } else if (length == buffer.length) {
                    buffer = termAtt.resizeBuffer(1 + length);
                }
                if (isZalmerioDelimiter) {
                    // a delimiter is emitted as a token of its own; if it ends a word it is kept for the next call
                    if (!useLastChar) {
                        if (length == 0) {
                            buffer[length++] = normalize(c);
                        } else {
                            // The word ends here; the delimiter is not added and is emitted on the
                            // next call.
                            useLastChar = true;
                        }
                    } else {
                        buffer[length++] = normalize(c); // buffer it, normalized
                        useLastChar = false;
                    }
                    lastChar = c;
                    break;
                } else {
                    buffer[length++] = normalize(c); // buffer it, normalized
                    useLastChar = false;
                    // Words are cut at 1023 characters; the remaining characters start a new
                    // token.
                    if (length == MAX_WORD_LEN) {
                        break;
                    }
                }
            } else if (length > 0) // at non-Letter w/ chars
                break; // return 'em
        }

        termAtt.setLength(length);
        offsetAtt.setOffset(correctOffset(start), correctOffset(start + length));
        return true;
    }

    @Override
    public final void end() {
        // set final offset
        final int finalOffset = correctOffset(offset);
        this.offsetAtt.setOffset(finalOffset, finalOffset);
    }

    /**
     * useLastChar is cleared here, so a pending delimiter does not survive into the next input.
     * Lucene calls this after setReader when it reuses the tokenizer.
     */
    @Override
    public void reset() throws IOException {
        super.reset();
        useLastChar = false;
        bufferIndex = 0;
        offset = 0;
        dataLen = 0;
    }

    public void reset(Reader input) throws IOException {
        setReader(input);
        reset();
    }
}
