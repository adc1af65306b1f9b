/*
 * Regenerates the HTTP session of an authenticated request. It copies the old session's attributes
 * out, invalidates that session, creates a new one, restores the attributes and sets a marker
 * attribute so that later checks refuse another regeneration. regenerateSessionID is the gated
 * entry point: it checks the backend rule and then isSessionIDRegenerationAllowed before calling
 * regenerateSessionId. Both public regeneration methods are synchronized on the handle, so
 * regenerations through one handle never overlap. Requests and sessions are Objects reached
 * through ServletRequestAccess and HttpSessionAccess.
 */
package valvirel.core.servlet;

import sylara.unsafe.Inaccessible;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import valvirel.core.access.HttpSessionAccess;
import valvirel.core.access.ServletRequestAccess;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.jaf.session.SessionBackend;

@Inaccessible
public class SessionHandle {
    /**
     * The backend is fetched once at construction, so a handle keeps consulting the backend it
     * started with.
     */
    private  SessionBackend attachedBackend;
    public SessionHandle() {
        this.attachedBackend = SessionBackend.getBackend();
    }

    public boolean isRuleEnabled() {
        return this.attachedBackend.isRuleEnabled();
    }

    public synchronized void regenerateSessionID(Object request){
        if (this.isRuleEnabled()) {
            if (this.isSessionIDRegenerationAllowed(request))
                regenerateSessionId(request);
        }
    }

    /**
     * Returns true only when a session already exists (none is created here), a user principal is
     * present, and the session lacks the marker attribute or holds a different value for it; any
     * failed lookup yields false.
     */
    boolean isSessionIDRegenerationAllowed(Object request) {
        Object curSession = null;
        try {
            curSession = ServletRequestAccess.get().getSession(request,false);
        } catch (Throwable tr) {
            if (BuiltInSelfTest.SERVLET.isEnabled())
                BuiltInSelfTest.SERVLET.fail(tr);
            return false;
        }
        if (curSession == null) {
            return false;
        } else if (ServletRequestAccess.get().getUserPrincipal(request) == null) {
            return false;
        } else {
            String spfaValue=null;
            try{
                spfaValue = (String)HttpSessionAccess.get().getAttribute(curSession, SessionBackend.getSessionIdRegeneratedAttributeName());
            }
            catch (java.lang.IllegalStateException e){
                return false;
            }
            if (spfaValue == null)
                return true;
            return  !spfaValue.equals(SessionBackend.getSessionIdRegeneratedAttributeValue());
        }
    }

    /**
     * Can be called directly, which bypasses the rule and marker checks done in
     * regenerateSessionID.
     */
    public synchronized void regenerateSessionId(Object request){
        Object oldSession = null;
        try {
            oldSession = ServletRequestAccess.get().getSession(request,false);
        } catch (Throwable e) {
            if (BuiltInSelfTest.SERVLET.isEnabled())
                BuiltInSelfTest.SERVLET.fail(e);
            return;
        }
        if (oldSession == null) {
            return;
        }
        // Attributes are copied before invalidate because an invalidated session can no longer be
        // read.
        HashMap sessionMap = copySessionAttributesToNewMap(oldSession);
        HttpSessionAccess.get().invalidate(oldSession);
        Object newSession = null;
        try {
            newSession = ServletRequestAccess.get().getSession(request, true);
        } catch (Throwable e) {
            if (BuiltInSelfTest.SERVLET.isEnabled())
                BuiltInSelfTest.SERVLET.fail(e);
            return;
        }
        addMapToSession(sessionMap,newSession);
        // Set after restoring attributes so that any marker copied from the old session is
        // overwritten with the current value, which makes the next isSessionIDRegenerationAllowed
        // return false.
        setSessionFixationAttributeFlag(newSession);
    }

    void setSessionFixationAttributeFlag(Object newSession) {
        HttpSessionAccess.get().setAttribute(newSession, SessionBackend.getSessionIdRegeneratedAttributeName(),SessionBackend.getSessionIdRegeneratedAttributeValue());
    }

    HashMap<String,Object> copySessionAttributesToNewMap(Object oldSession) {
        HashMap<String, Object> newSessionMap = new HashMap<String, Object>();
        if (oldSession == null)
            return newSessionMap;
        Enumeration attributeNames = HttpSessionAccess.get().getAttributeNames(oldSession);
        while (attributeNames.hasMoreElements()) {
            String attributeName = (String) attributeNames.nextElement();
            Object attributeValue = HttpSessionAccess.get().getAttribute(oldSession, attributeName);
            newSessionMap.put(attributeName, attributeValue);
        }
        return newSessionMap;
    }

    void addMapToSession(Map<String, Object> attributesMap, Object newSession) {
        if (attributesMap == null|| attributesMap.isEmpty() || newSession == null)
            return;

        for (Map.Entry<String, Object> entry : attributesMap.entrySet()) {
            HttpSessionAccess.get().setAttribute(newSession, entry.getKey(), entry.getValue());

        }
    }

}
