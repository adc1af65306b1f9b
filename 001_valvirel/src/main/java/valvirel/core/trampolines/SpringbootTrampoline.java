/*
 * Hooks on Spring's FrameworkServlet.service and Jackson's ObjectMapper._readMapAndClose. Each
 * forwards to one registered subclass and returns its result. The first subclass constructed
 * becomes impl and must exist before either hook runs.
 */
package valvirel.core.trampolines;

import java.io.IOException;

import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.ExitHookFor;

public abstract class SpringbootTrampoline extends BootstrapTrampoline {

    private static SpringbootTrampoline impl=null;

    protected SpringbootTrampoline() {
        if (impl==null) {
            impl=this;
        }
    }

    protected abstract Object frameworkServlet_serviceImpl(final Object _this, final Object arg0, final Object arg1);

    /**
     * Of the four hook arguments, arg0 is dropped, and arg1 through arg3 become the
     * implementation's _this, request and response, in that order.
     */
    @EnterHookFor(method = "org/springframework/web/servlet/FrameworkServlet.service(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V", override = true)
    public static Object frameworkServlet_service(final Object arg0,
                                                  final Object arg1,
                                                  final Object arg2,
                                                  final Object arg3) {
        return impl.frameworkServlet_serviceImpl(arg1, arg2, arg3);
    }

    protected abstract Object objectMapper_readMapAndCloseImpl(final Object arg1, final Object arg2,
                                                               final Object result, final Object originalCallerFrame) throws IOException;

    /**
     * Runs on exit. Besides the two call arguments it receives the parsed result and the caller
     * frame, and whatever the implementation returns is returned from here. arg0 is not forwarded.
     */
    @ExitHookFor(method = "com/fasterxml/jackson/databind/ObjectMapper._readMapAndClose(Lcom/fasterxml/jackson/core/JsonParser;Lcom/fasterxml/jackson/databind/JavaType;)Ljava/lang/Object;", override = true)
    public static Object objectMapper_readMapAndClose(final Object arg0, final Object arg1, final Object arg2,
                                                      final Object result, final Object originalCallerFrame) throws IOException {
        return impl.objectMapper_readMapAndCloseImpl(arg1, arg2, result, originalCallerFrame);
    }
}
