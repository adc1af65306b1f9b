/*
 * Adds CSRF tokens while HTML tags are lexed. For an a, iframe or frame tag, a matching href or
 * src name arms activeTagAttribute, and the following value is handed to the CSRFInjector, which
 * may inject a token into that URL for GET. For a form tag, action and method names and values are
 * collected in a FormTagAttributeStore. At the tag end, the injector may add a hidden input for
 * the recorded method. The active tag comes from the shared HtmlTagLexer, and the form store is
 * cleared at every tag end and on reset.
 */
package valvirel.core.lexer_new.html.consumer;

import sylara.unsafe.Inaccessible;

import valvirel.core.jaf.csrf.CSRFHttpMethod;
import valvirel.core.jaf.csrf.CSRFInjector;
import valvirel.core.lexer_new.DataWrapper;
import valvirel.core.lexer_new.Result;
import valvirel.core.lexer_new.html.HtmlTagLexer;
import valvirel.core.lexer_new.html.model.FormTagAttributeStore;
import valvirel.core.lexer_new.html.model.TagAttribute;
import valvirel.core.lexer_new.html.token.HtmlAttributeToken;
import valvirel.core.lexer_new.html.token.HtmlTagToken;

@Inaccessible
public class CsrfConsumer extends HtmlTagConsumer {

    /**
     * Marker attributes, one per handled kind; consumeAttributeValue switches on the name of
     * whichever one is armed. Only the method marker starts with a value, "GET".
     */
    private final TagAttribute srcTagAttribute = new TagAttribute(HtmlAttributeToken.SRC, "");
    private final TagAttribute hrefTagAttribute = new TagAttribute(HtmlAttributeToken.HREF, "");
    private final TagAttribute actionTagAttribute = new TagAttribute(HtmlAttributeToken.ACTION, "");
    private final TagAttribute methodTagAttribute = new TagAttribute(HtmlAttributeToken.METHOD, "GET");

    private final CSRFInjector csrfInjector;
    /**
     * Attribute whose value the next value callback acts on; null means that value is ignored. Set
     * only when an attribute name is matched, and cleared once a value is handled.
     */
    private TagAttribute activeTagAttribute;
    /**
     * Holds a form tag's action and method until consumeTagEnd or reset clears it.
     */
    private FormTagAttributeStore formTagStore = new FormTagAttributeStore();



    public CsrfConsumer(HtmlTagLexer lexer, CSRFInjector csrfInjector) {
        super(lexer);
        this.csrfInjector = csrfInjector;
    }

    void setActiveTagAttribute(TagAttribute tagAttribute) {
        this.activeTagAttribute = tagAttribute;
    }

    TagAttribute getActiveTagAttribute() {
        return activeTagAttribute;
    }

    void setFormTagAttributeStore(FormTagAttributeStore formTagAttributeStore) {
        this.formTagStore = formTagAttributeStore;
    }

    FormTagAttributeStore getFormTagAttributeStore() {
        return formTagStore;
    }

    /**
     * Every attribute name first disarms the previous one, so a value only counts if it directly
     * follows a matching name. Names are matched case-insensitively per tag. For FORM the found
     * flags are set when the name is seen, even if no value follows.
     */
    @Override
    public Result consumeAttributeName(DataWrapper input, int start, int end) {
        HtmlTagToken activeTagToken = lexer.getActiveTagToken();
        activeTagAttribute = null;

        if (activeTagToken != null) {
            switch (activeTagToken) {
                case A:
                    if (isAttributeName(input, start, end, "href")) {
                        activeTagAttribute = hrefTagAttribute;
                    }
                    break;
                case IFRAME:
                case FRAME:
                    if (isAttributeName(input, start, end, "src")) {
                        activeTagAttribute = srcTagAttribute;
                    }
                    break;
                case FORM:
                    String actionAttributeName = "action";
                    String methodAttributeName = "method";

                    if (isAttributeName(input, start, end, actionAttributeName)) {
                        formTagStore.setActionTagAttributeFound(true);
                        activeTagAttribute = actionTagAttribute;
                    }

                    if (isAttributeName(input, start, end, methodAttributeName)) {
                        formTagStore.setMethodTagAttributeFound(true);
                        activeTagAttribute = methodTagAttribute;
                    }
                    break;
                default:
                    activeTagAttribute = null;
                    break;
            }
        }
        return Result.PASS;
    }

    /**
     * Exact, case-insensitive match: the range length must equal the name's length and every char
     * must match, so "HREF" matches "href" but "hreflang" does not.
     */
    private static boolean isAttributeName(DataWrapper input, int start, int end, String name) {
        return end - start == name.length() && input.matchIgnoreCase(start, name) == name.length();
    }

    @Override
    public Result consumeUnquotedAttributeValue(DataWrapper input, int start, int end) {
        return consumeAttributeValue(input, start, end);
    }

    /**
     * The lexer's quoted range includes both quotes, so one char is trimmed at each end: a quoted
     * u at [4,7) becomes [5,6).
     */
    @Override
    public Result consumeQuotedAttributeValue(DataWrapper input, int start, int end) {
        return consumeAttributeValue(input, start + 1, end - 1);
    }

    /**
     * For href and src, the value text is checked as a GET URL and, if injectable, the token is
     * injected over [start, end); the marker is then reset and disarmed. Method and action values
     * are only stored for consumeTagEnd.
     */
    private Result consumeAttributeValue(DataWrapper input, int start, int end) {
        if (activeTagAttribute != null) {
            switch (activeTagAttribute.getAttributeName()) {
                case HREF:
                case SRC: {
                    String src = input.toString(start, end);
                    if (csrfInjector.isInjectableAttributeURL(CSRFHttpMethod.GET, src)) {
                        csrfInjector.injectCSRFTokenForGet(input, start, end);
                    }
                    activeTagAttribute.reset();
                    activeTagAttribute = null;
                    break;
                }
                case METHOD: {
                    formTagStore.setMethodTagAttributeValue(input.toString(start, end));
                    activeTagAttribute = null;
                    break;
                }
                case ACTION: {
                    formTagStore.setActionTagAttributeValue(input.toString(start, end));
                    activeTagAttribute = null;
                    break;
                }
            }
        }

        return Result.PASS;
    }

    /**
     * At the end of a form start tag, a hidden input is injected when isFormInjectable agrees,
     * using the stored method text. The store is cleared at every tag end, form or not, so values
     * don't carry into the next tag.
     */
    @Override
    public Result consumeTagEnd(DataWrapper input, int start, int end) {
        if (lexer.getActiveTagToken() == HtmlTagToken.FORM) {
            if (isFormInjectable(formTagStore)){
                String method = formTagStore.getMethodAttribute().getAttributeValue();
                csrfInjector.injectCSRFTokenAsHiddenInput(input, method);
            }
        }

        formTagStore.reset();
        return Result.PASS;
    }

    /**
     * Called on each lexer unload; it clears only the form store, not activeTagAttribute.
     */
    @Override
    public void reset() {
        formTagStore.reset();
    }


    /**
     * Both values must be non-null; the method text is resolved to a CSRFHttpMethod, and the
     * injector decides from it and the action URL.
     */
    private boolean isFormInjectable(FormTagAttributeStore formTagStore) {
        String methodAttributeValue = formTagStore.getMethodAttribute().getAttributeValue();
        String actionAttributeValue = formTagStore.getActionAttribute().getAttributeValue();

        if (methodAttributeValue != null && actionAttributeValue != null) {
            return csrfInjector.isInjectableFormUrl(CSRFHttpMethod.resolve(methodAttributeValue), actionAttributeValue);
        } else {
            return false;
        }

    }

}
