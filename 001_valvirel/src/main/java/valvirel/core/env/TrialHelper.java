package valvirel.core.env;

import java.util.Calendar;
import java.util.Date;

/**
 * Utility class to compute the product trial validity information.
 * The parameters used to construct the product are retrieved from ProductTypeHelper. 
 */
final class TrialHelper {

    private static final int[] PRODUCT_TYPE_STRING_AS_ASCII_ARRAY = new int[] {
        0x32, 0x37, 0x30, 0x31, 0x30, 0x30, 0x62, 0x63, 0x33, 0x31, 0x33, 0x37, 0x34,
        0x33, 0x32, 0x32, 0x64, 0x38, 0x39, 0x35 };

    /**
     * Must run in the first static block: the next block reads the fields set here, and static
     * initializers run in textual order.
     */
    private static void initProductTypeHelperFields () {
        ProductTypeHelper.productTypeString = ProductTypeHelper.asciiArrayToString(PRODUCT_TYPE_STRING_AS_ASCII_ARRAY);
        ProductTypeHelper.creationDateMillis = JarManifestHelper.getCreationDateMillis();
        ProductTypeHelper.changesetHash = JarManifestHelper.getChangesetHash();
    }

    static {
        initProductTypeHelperFields();
    }

    private static Date expiryDate;

    private static final boolean isTrial;

    static {
        // A day count equal to KEY marks a non-trial build. Otherwise expiry is the jar creation
        // date plus that many days.
        long days = ProductTypeHelper.extractDaysFromProductType();
        isTrial = days != ProductTypeHelper.KEY;
        if (isTrial) {
            // We set the expiry date from the jar release date
            Calendar cal = Calendar.getInstance();
            cal.setTime(JarManifestHelper.getCreationDate());
            cal.add(Calendar.DATE, (int) days);
            expiryDate = cal.getTime();
        } else {
            expiryDate = null;
        }

    }

    /**
     * This method returns true if this is a trial and the expiry date has passed. 
     * @return true or false
     */
    static boolean isTrialPeriodExceeded () {
        // Always false for non-trial builds, where expiryDate stays null and is never read.
        Date now = new Date();
        return isTrial && now.after(expiryDate);
    }
}
