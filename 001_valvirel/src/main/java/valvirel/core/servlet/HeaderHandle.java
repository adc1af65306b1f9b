package valvirel.core.servlet;

import sylara.unsafe.Inaccessible;

import java.util.HashSet;
import java.util.Set;

import valvirel.core.access.ServletResponseAccess;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.jaf.HeaderRule;
import valvirel.core.jaf.header.HeaderBackend;

/**
 * Sets the headers of the header rules on each HTTP response, and lets the application's own
 * header of the same name replace an injected one.
 */
@Inaccessible
public class HeaderHandle {
    private final HeaderBackend attachedBackend = new HeaderBackend();

    public boolean isRuleEnabled() {
        return attachedBackend.isRuleEnabled();
    }

    /**
     * The lower-cased names of the injected headers are kept on the event, so removeInjectedHeader
     * can tell them apart from headers the application set itself.
     */
    void setHttpResponseHeaders(Object response, ThreadEvent event) {
        if (!isRuleEnabled()) {
            return;
        }
        Set<String> injected = new HashSet<String>();
        for (HeaderRule rule : attachedBackend.getRulesArray()) {
            ServletResponseAccess.get().setHeader(response, rule.getHeaderName(), rule.getHeaderValue());
            injected.add(rule.getHeaderNameInLowerCase());
        }
        event.setState(ServletServiceEventKeys.INJECTED_HTTP_RESPONSE_HEADERS, injected);
    }

    /**
     * Returns true, and forgets the header, when a header of this name was injected into the
     * current response and not yet replaced.
     */
    @SuppressWarnings("unchecked")
    boolean removeInjectedHeader(String name) {
        Set<String> injected = (Set<String>) ServletServiceEvent.getCurrentStateValue(
                ServletServiceEventKeys.INJECTED_HTTP_RESPONSE_HEADERS);
        return injected != null && name != null && injected.remove(name.trim().toLowerCase());
    }
}
