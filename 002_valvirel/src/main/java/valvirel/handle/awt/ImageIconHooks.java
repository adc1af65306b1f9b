package valvirel.handle.awt;

import java.awt.Image;
import java.awt.MediaTracker;

import javax.swing.ImageIcon;

import valvirel.core.env.KeepClass;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.host.awt.ImageIconBackend;

/**
 * Handling of javax.swing.ImageIcon: images are loaded by a host ImageIcon instead of the guest's
 * MediaTracker, which needs a toolkit the guest does not have.
 */
@KeepClass
public final class ImageIconHooks {

    /**
     * The host loads the host form of the image and reports its load status and size, which are
     * stored in the icon as the guest's loadImage would. An image with no host form (only exact
     * BufferedImages have one) is reported as ERRORED, with width and height -1.
     */
    @MethodHookFor(override=false, method="javax/swing/ImageIcon.loadImage(Ljava/awt/Image;)V")
    public static void loadImage(Tag tag, ImageIcon icon, Image image) {
        Object hostImage = GuestImageConverters.lookupImage(image);
        if (hostImage == null) {
            PrivilegedAccessor.setLoaded(icon, MediaTracker.ERRORED, -1, -1);
            return;
        }
        ImageIconBackend backend = ImageIconBackend.loadImage(hostImage);
        PrivilegedAccessor.setLoaded(icon, backend.getImageLoadStatus(), backend.getIconWidth(), backend.getIconHeight());
    }

    static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {
        static void setLoaded(ImageIcon icon, int loadStatus, int width, int height) {
            icon.loadStatus = loadStatus;
            icon.width = width;
            icon.height = height;
        }
    }
}
