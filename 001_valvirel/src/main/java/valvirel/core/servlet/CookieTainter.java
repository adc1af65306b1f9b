/*
 * Makes tainted copies of cookie objects, marked with the HTTP_COOKIE source. Array slots are
 * replaced in place, so the caller's array then holds the new cookies. Each copy's name, value and
 * any present domain, path and comment pass through the inherited string setTainted.
 */
package valvirel.core.servlet;

import sylara.unsafe.Inaccessible;

import valvirel.core.access.CookieAccess;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.Tainter;

@Inaccessible
class CookieTainter extends Tainter {

    public CookieTainter() {
        super(TaintData.Source.HTTP_COOKIE, false);
    }

    /**
     * Leaves the array untouched when it is null or tainting is disabled.
     */
    void setTainted(Object[] cookies) {
        if (cookies != null && isTaintingEnabled()) {
            taintCookies(cookies);
        }
    }

    void taintCookies(Object[] cookies) {
        for (int i = 0; i < cookies.length; i++) {
            cookies[i] = taintCookie(cookies[i]);
        }
    }

    /**
     * A null entry is returned as is, so a null slot stays null; optional attributes that are
     * absent are not set on the copy.
     */
    Object taintCookie(Object cookie) {
        if (cookie == null) {
            return cookie;
        }

        Object newCookie = CookieAccess.get().newCookie(cookie, setTainted(CookieAccess.get().getName(cookie)),
                setTainted(CookieAccess.get().getValue(cookie)));

        // Domain is optional...
        String domain = CookieAccess.get().getDomain(cookie);
        if (domain != null) {
            CookieAccess.get().setDomain(newCookie, setTainted(domain));
        }

        // Path is optional...
        String path = CookieAccess.get().getPath(cookie);
        if (path != null) {
            CookieAccess.get().setPath(newCookie, setTainted(path));
        }

        // Comment is optional...
        String comment = CookieAccess.get().getComment(cookie);
        if (comment != null) {
            CookieAccess.get().setComment(newCookie, setTainted(comment));
        }

        return newCookie;
    }
}
