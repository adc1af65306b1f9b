/*
 * Filters request cookies and query-string parameters through HttpRuleBackend validation, keeping
 * only entries that get a non-null verdict. Both methods return their input unchanged if anything
 * throws, reporting the failure to the servlet self-test when it is enabled.
 */
package valvirel.core.servlet;

import sylara.unsafe.Inaccessible;

import java.util.List;
import java.util.Map;
import java.util.Set;

import valvirel.core.access.CookieAccess;
import valvirel.core.armr.http.HttpRuleBackend;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ArraysUtils;
import valvirel.core.utils.HttpUtils;
import valvirel.core.utils.StringUtils;

@Inaccessible
public final class InputValidationHandle {

    public static Object[] getValidatedCookies(Object[] cookies) {
        try {
            Object[] tmp = ArraysUtils.copyOf(cookies, cookies.length);
            // index counts kept cookies and is the next free slot in tmp, so kept cookies keep
            // their original order and null cookies are dropped.
            int index = 0;
            for (Object cookie : cookies) {
                if (cookie != null) {
                    String name = CookieAccess.get().getName(cookie);
                    String value = CookieAccess.get().getValue(cookie);
                    String verdict = HttpRuleBackend.validateRequestCookie(name, value);
                    if (verdict != null) {
                        tmp[index++] = cookie;
                    }
                }
            }
            // Shrinks only when something was rejected: three cookies with the middle one rejected
            // give index 2 and a two-element array, while keeping all of them returns the original
            // array.
            if (cookies.length != index) {
                cookies = ArraysUtils.copyOf(tmp, index);
            }
        } catch (Throwable t) {
            if(BuiltInSelfTest.SERVLET.isEnabled()) {
                BuiltInSelfTest.SERVLET.fail(t);
            }
        }
        return cookies;
    }

    public static String getValidatedQueryString(String queryString) {
        try {
            Map parameters = HttpUtils.getParameters(queryString);
            // No parsed parameters means nothing to validate, so the query string passes through
            // as is.
            if (parameters == null) {
                return queryString;
            }

            StringBuilder sb = new StringBuilder();

            for (Map.Entry entry : (Set<Map.Entry>) parameters.entrySet()) {
                List<String> parameterValues = (List<String>) entry.getValue();
                String name = (String) entry.getKey();

                for (String value : parameterValues) {
                    String verdict = HttpRuleBackend.validateParameter(name, value);
                    if (verdict != null) {
                        // Append the validated parameter back into the query string
                        sb.append(name);
                        sb.append("=");
                        // The verdict, not the original value, is written back.
                        sb.append(verdict);
                        sb.append("&");
                    }
                }
            }
            // Removes the '&' left after the last pair: a=1&b=2 with b rejected builds "a=V&" and
            // returns "a=V", where V is a's verdict.
            return StringUtils.trimCharacter(sb.toString(), '&');
        } catch (Throwable t) {
            if(BuiltInSelfTest.SERVLET.isEnabled()) {
                BuiltInSelfTest.SERVLET.fail(t);
            }
        }
        // Reached only after a throw, so a validation failure leaves the query string untouched.
        return queryString;
    }

}
