/*
 * Adds the mouse-info peer to the guest toolkit. Outside headless mode, one MouseInfoPeerHandle is
 * created lazily and shared by every caller; headless requests throw
 * UnsupportedOperationException. The volatile field is read unlocked, and creation rechecks it
 * under the class lock.
 */
package valvirel.handle.awt;

import java.awt.peer.MouseInfoPeer;

import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;

@KeepClass public abstract class GuestToolkitJava5Plus extends GuestToolkitJava4 {

    private static volatile MouseInfoPeerHandle mouseInfoPeer;

    @Override @KeepClassMember public MouseInfoPeer getMouseInfoPeer() {
        if (headless){ throw new UnsupportedOperationException("Not implemented"); }

        if( mouseInfoPeer != null ) {
            return mouseInfoPeer;
        }

        synchronized( GuestToolkitJava5Plus.class ) {
            if( mouseInfoPeer == null ) {
                mouseInfoPeer = new MouseInfoPeerHandle();
            }
        } // lock
        return mouseInfoPeer;
    }


}
