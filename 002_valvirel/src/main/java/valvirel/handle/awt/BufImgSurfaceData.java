/*
 * Registers empty replacements, through MethodHookFor, for three native methods of the image
 * surface data class on Linux, Solaris and Windows under the listed Oracle JRE releases. Each hook
 * takes a Tag first, then the class or receiver, then the native's own arguments in order.
 */
package valvirel.handle.awt;

import sylara.unsafe.Inaccessible;

import java.awt.image.IndexColorModel;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;

/** Noop stubs for BufImgSurfaceData native methods. **/
@Inaccessible
public class BufImgSurfaceData {

    /**
     * The descriptor (J)V means one long argument and a void return, which icmDataPointer takes
     * after the Tag and the isStaticTag class.
     */
    @MethodHookFor(
        override=false,
        method="java/awt/image/BufImgSurfaceData.freeNativeICMData(J)V",
        os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
        jre={JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}
    )
    public static void freeNativeICMData(Tag tag, Class<?> isStaticTag, long icmDataPointer) {
    }

    /**
     * The two Class parameters in the descriptor become rasterClass and colorModelClass.
     */
    @MethodHookFor(
        override=false,
        method="java/awt/image/BufImgSurfaceData.initIDs(Ljava/lang/Class;Ljava/lang/Class;)V",
        os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
        jre={JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}
    )
    public static void initIDs(Tag tag, Class<?> isStaticTag, Class rasterClass, Class colorModelClass) {
    }

    /**
     * The descriptor lists an Object, six ints and an IndexColorModel, which match arr, offset,
     * width, height, pixeliStride, scanlineStride, bands and icm after the receiver h.
     */
    @MethodHookFor(
        override=false,
        method="java/awt/image/BufImgSurfaceData.initRaster(Ljava/lang/Object;IIIIIILjava/awt/image/IndexColorModel;)V",
        os={OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS},
        jre={JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8}
    )
    public static void initRaster(Tag tag, sun.awt.image.BufImgSurfaceData h, Object arr, int offset, int width,
                                  int height, int pixeliStride, int scanlineStride, int bands, IndexColorModel icm) {
    }
}
