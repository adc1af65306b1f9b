/*
 * Base for chunked lexers: a subclass lexes one wrapped range in lex(DataWrapper), and the final
 * lex(String, ...) drives it and carries an unfinished tail from one call into the next. When a
 * subclass returns an incomplete result, the unparsed range from the wrapper's offset to its end
 * is copied, with its taint entries, into a buffer. The next call prepends that buffer to the new
 * chunk and lexes the joined text, marked modified. Any other outcome clears the buffer, and a
 * throwable is reported to the lexing self test when it is enabled and then passed to
 * UnsafeUtils.throwException.
 */
package valvirel.core.lexer_new;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.jaf.TaintSources;
import valvirel.core.tainting.TaintData;
import valvirel.core.utils.ArraysUtils;
import valvirel.core.utils.UnsafeUtils;

public abstract class StreamingLexer {

    private StringDataWrapper stringWrapper = DataWrapper.newStringDataWrapper();

    private DataWrapper bufferDataWrapper;

    public abstract Result lex(DataWrapper wrapper);

    public abstract Result loaded(LexerStack stack, DataWrapper wrapper);

    public abstract Result unloaded(LexerStack stack, DataWrapper wrapper);

    /**
     * Returns PASS without lexing when the chunk is empty or offset + length runs past the data's
     * end. One wrapper instance is reused for every call, so an instance lexes one chunk at a time.
     */
    public final Result lex(String data, int offset, int length, TaintData[] taintData, TaintSources taintSources) {
        int end = offset + length;
        int dataLength = data.length();
        return length <= 0 || end > dataLength ? Result.PASS :
                consumeResult(this.stringWrapper.wrap(data, offset, end, taintData, taintSources));
    }

    private Result consumeResult(DataWrapper wrapper) {
        try {
            if (bufferDataWrapper == null) {
                Result r = lex(wrapper);
                // The subclass result is returned untouched only when it passed and the text was
                // not rewritten; incomplete, non-passing or modified outcomes go through
                // checkResult.
                return r.pass && !wrapper.modified ? r : checkResult(wrapper, r);
            }
            return lexWithBufferedData(wrapper);

        } catch (Throwable cause) {
            return lexFailed(wrapper, cause);
        }
    }

    private Result lexFailed(DataWrapper wrapper, Throwable cause) {
        if (BuiltInSelfTest.LEXING.isEnabled()) {
            BuiltInSelfTest.LEXING.fail(cause);
        }
        throw UnsafeUtils.throwException(cause);
    }

    private Result checkResult(DataWrapper wrapper, Result r) {
        if (r.incomplete) {
            bufferData(wrapper);
            // Only the consumed prefix [start, offset) is reported as completed; e.g. chunk
            // "ab<!-" stopped at offset 2 buffers "<!-" and reports [0, 2), while a stop at the
            // start returns the incomplete result itself.
            return getCompletedData(wrapper, r);
        }
        if (r.pass && wrapper.modified) {
            // A passing result is swapped for one built from the wrapper, because its text differs
            // from the caller's chunk, either through replace() or through joining with a buffered
            // tail.
            r = Result.makeModified(wrapper);
        }
        clearBuffer();
        return r;
    }

    private Result getCompletedData(DataWrapper wrapper, Result r) {
        if ((wrapper.offset - wrapper.start) > 0) {
            r = Result.getPartialCompleted(wrapper, wrapper.start, wrapper.offset);
        }
        return r;
    }

    private Result lexWithBufferedData(DataWrapper wrapper) {
        wrapper = appendToBufferedData(wrapper);
        return checkResult(wrapper, lex(wrapper));
    }

    /**
     * Creates new DataWrapper for caching data.
     * Unparsed data starts from dataWrapper.offset and ends at dataWrapper.end.
     * The associated taint data of that range is copied along with it.
     * @param dataWrapper data whose unparsed part is to be buffered
     */
    protected void bufferData(DataWrapper dataWrapper) {
        String rawData = dataWrapper.toString(dataWrapper.offset, dataWrapper.end);
        TaintData[] taintData = dataWrapper.getTaintData();
        if (taintData != null) {
            taintData = ArraysUtils.copyOfRange(taintData, dataWrapper.offset, dataWrapper.end);
        }
        this.bufferDataWrapper = DataWrapper
                .newStringDataWrapper()
                .wrap(rawData, 0, rawData.length(), taintData, dataWrapper.getSources());
    }

    private DataWrapper appendToBufferedData(DataWrapper dataWrapper) {
        if (bufferDataWrapper != null) {
            String bufferedData = bufferDataWrapper.toString(bufferDataWrapper.offset, bufferDataWrapper.end);
            // Joined text is the buffered tail followed by the chunk's unparsed range; e.g. tail
            // "<!-" and chunk "->x" give "<!-->x", with the chunk's taint copied from index 3.
            String rawData = bufferedData.concat(dataWrapper.toString(dataWrapper.offset, dataWrapper.end));
            TaintData[] taintData = null;

            if (bufferDataWrapper.getTaintData() != null || dataWrapper.getTaintData() != null) {
                taintData = new TaintData[rawData.length()];
                TaintData[] bufferedTaintData = bufferDataWrapper.getTaintData();
                if (bufferedTaintData != null) {
                    System.arraycopy(bufferedTaintData, bufferDataWrapper.offset, taintData, 0, bufferDataWrapper.end - bufferDataWrapper.offset);
                }
                TaintData[] currentTaintData = dataWrapper.getTaintData();
                if (currentTaintData != null) {
                    System.arraycopy(currentTaintData, dataWrapper.offset, taintData, bufferedData.length(), dataWrapper.end - dataWrapper.offset);
                }
            }

            dataWrapper = DataWrapper.newStringDataWrapper()
                    .wrap(rawData, 0, rawData.length(), taintData, dataWrapper.getSources());
            // Marked modified because the lexed string is no longer the caller's chunk, which
            // makes checkResult turn a passing result into a modified one.
            dataWrapper.modified = true;
        }

        return dataWrapper;
    }

    protected String matchDelimiter(String delimiter, DataWrapper dataWrapper, int start) {
        // A non-zero count means a full match or, when the range ends inside the delimiter, a
        // prefix count; callers compare the room left with the delimiter length to tell these
        // apart.
        if (dataWrapper.matchIgnoreCase(start, delimiter) > 0) {
            return delimiter;
        }

        return null;
    }

    private void clearBuffer() {
        this.bufferDataWrapper = null;
    }

}
