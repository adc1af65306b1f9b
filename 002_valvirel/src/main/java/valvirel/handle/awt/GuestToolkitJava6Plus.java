package valvirel.handle.awt;

import sylara.misc.VMLog;

import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.HeadlessException;
import java.awt.peer.DesktopPeer;

import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;

/**
 * The guest toolkit from Java 6 on (VC names it as awt.toolkit): adds the modality queries and
 * the desktop peer factory that the Java 6 toolkit declares abstract.
 */
@KeepClass public class GuestToolkitJava6Plus extends GuestToolkitJava5Plus {

    /**
     * Headless, no modality type or exclusion type is supported.
     */
    @Override @KeepClassMember public boolean isModalityTypeSupported(Dialog.ModalityType modalityType) {
        if (headless){return false;}
        VMLog.__assert( false, "not implemented yet" );
        return false;
    }

    @Override @KeepClassMember public boolean isModalExclusionTypeSupported(Dialog.ModalExclusionType modalExclusionType) {
        if (headless){return false;}
        VMLog.__assert( false, "not implemented yet" );
        return false;
    }

    @Override @KeepClassMember public DesktopPeer createDesktopPeer(Desktop target) throws HeadlessException {
        if (headless){throw new HeadlessException();}
        VMLog.__assert( false, "not implemented yet" );
        return null;
    }
}
