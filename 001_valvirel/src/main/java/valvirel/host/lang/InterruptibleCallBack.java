/*
 * Declares one no-argument callback method that implementations supply.
 */
package valvirel.host.lang;

import sylara.unsafe.Inaccessible;

@Inaccessible
public interface InterruptibleCallBack {

    void callback();
}
