package valvirel.core.servlet;

import sylara.unsafe.Inaccessible;

import valvirel.core.access.ServletResponseAccess;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.jaf.redirect.RedirectBackend;
import valvirel.core.jaf.redirect.RedirectRule;

/**
 * Checks a redirect location against the open redirect rule, with the addresses of the current
 * request.
 */
@Inaccessible
public class RedirectHandle {
    private final RedirectBackend attachedBackend = new RedirectBackend();

    public boolean isRuleEnabled() {
        return attachedBackend.isRuleEnabled();
    }

    /**
     * Returns true when the location must not be sent; the response then gets the rule's error
     * status and message.
     */
    boolean isRedirectAttack(Object response, String location) {
        boolean attack = attachedBackend.isRedirectAttack(location,
                ServletServiceEvent.getCurrentRequestLocalAddress(),
                ServletServiceEvent.getCurrentLocalName(),
                ServletServiceEvent.getCurrentServerName());
        if (attack) {
            try {
                ServletResponseAccess.get().sendError(response, RedirectRule.getHttpErrorCode(), RedirectRule.getHttpErrorMessage());
            } catch (Throwable t) {
                if (BuiltInSelfTest.SERVLET.isEnabled()) {
                    BuiltInSelfTest.SERVLET.fail(t);
                }
            }
        }
        return attack;
    }
}
