package valvirel.core.jaf.xss;

import sylara.unsafe.Inaccessible;

import valvirel.core.lexer_new.Result;
import valvirel.core.utils.ObjectsUtils;

@Inaccessible
public class XssException extends Exception {
    private final Result result;

    /**
     * Stores the verification result for the lexer.
     * 
     * @param result the result, must not be null
     */
    XssException(Result result) {
        this.result = ObjectsUtils.requireNonNull(result);
    }

    public Result getResult() {
        return result;
    }
}
