/*
 * Turns a ColorModelStruct into a java.awt.image ColorModel and stores the result back on the
 * struct so later calls reuse it. fromStruct dispatches on the struct's runtime subtype to one of
 * three private factories. Each factory copies the struct's fields straight into the matching
 * IndexColorModel, ComponentColorModel or DirectColorModel constructor, with color spaces resolved
 * through GuestImageConverters.
 */
package valvirel.handle.awt;

import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.math.BigInteger;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.host.awt.ColorModelStruct;

public final class ColorModelSupport {
    
    public static ColorModel fromStruct(ColorModelStruct struct) {
        
        ColorModel cm;
        
        // A cached model skips construction, so repeated calls with the same struct return the
        // identical object.
        if(struct.hasGuestColorModel()) {
            // reuse cached guest value
            cm = (ColorModel)struct.getGuestColorModel();
        } else {
            // initialize guest value
            if(struct instanceof ColorModelStruct.IndexColorModelStruct) {
                cm = makeIndexColorModel((ColorModelStruct.IndexColorModelStruct)struct);
            } else if(struct instanceof ColorModelStruct.ComponentColorModelStruct) {
                cm = makeComponentColorModel((ColorModelStruct.ComponentColorModelStruct)struct);
            } else if(struct instanceof ColorModelStruct.DirectColorModelStruct) {
                cm = makeDirectColorModel((ColorModelStruct.DirectColorModelStruct)struct);
            } else {
                // Unknown subtypes go through the self-test hook; when that returns, the default
                // RGB model is used and is cached like any other result.
                BuiltInSelfTest.AWT.failIfEnabled("ColorModelStruct type is not supported ");
                cm = ColorModel.getRGBdefault();
            }
            
            // set guest object to the struct cache
            struct.setGuestColorModel(cm);
        }

        return cm;
    }

    private static ColorModel makeDirectColorModel(ColorModelStruct.DirectColorModelStruct struct) {
        return new DirectColorModel(GuestImageConverters.getGuestColorSpace(struct.colorSpaceType),  
                struct.bits, struct.rmask, struct.gmask, struct.bmask, struct.amask,
                struct.isAlphaPremultiplied, struct.transferType);
    }  
    
    private static ColorModel makeComponentColorModel(ColorModelStruct.ComponentColorModelStruct struct) {
        return new ComponentColorModel(GuestImageConverters.getGuestColorSpace(struct.colorSpaceType),
                struct.bits, struct.hasAlpha, struct.isAlphaPremultiplied, struct.transparency, struct.transferType);
    }
    
    private static ColorModel makeIndexColorModel(ColorModelStruct.IndexColorModelStruct struct) {
        // A null validBits stays null, which IndexColorModel reads as every palette entry being
        // valid; otherwise the bits are wrapped in a BigInteger.
        return new IndexColorModel(struct.bits, struct.size, struct.cmap, 
                struct.start, struct.transferType, struct.validBits != null ? new BigInteger(struct.validBits) : null);
    }
}
