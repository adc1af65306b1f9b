package valvirel.core.servlet;

import sylara.unsafe.Inaccessible;

import valvirel.core.jaf.redirect.RedirectBackend;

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
     * Returns true when the location must not be sent.
     */
    boolean isRedirectAttack(Object response, String location) {
        return attachedBackend.isRedirectAttack(location,
                ServletServiceEvent.getCurrentRequestLocalAddress(),
                ServletServiceEvent.getCurrentLocalName(),
                ServletServiceEvent.getCurrentServerName());
    }
}
