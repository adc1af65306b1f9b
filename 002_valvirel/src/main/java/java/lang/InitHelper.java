package java.lang;

import sylara.unsafe.Inaccessible;

import java.util.Properties;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.handle.lang.SystemHooks;
import valvirel.host.BootstrapClassLoader;

/**
 * VALVIREL:
 *
 * Init helpers for classes in java.lang if the default implementation is not
 * possible.
 *
 */
@Inaccessible
class InitHelper {

    static void init() {
        sun.misc.VM.booted();
    }

    static void completeRIClassInit() {
        // Filled by SystemHooks and passed to saveAndRemoveProperties below only when the class
        // library provides that method.
        final Properties properties = new Properties();
        // let the system hooks fill in the properties
        SystemHooks.initProperties(properties);

        SystemHooks.goLive();

        // reset sun.misc.VM#savedProps to an empty property set
        new FieldAccess(BuiltInSelfTest.REFLECTION, BootstrapClassLoader.getBootstrapClassLoader(),
        		"sun/misc/VM.savedProps").setObjectOrReturn(null, new Properties());
        /*
         * Hand the properties to sun.misc.VM.saveAndRemoveProperties, if the
         * class library provides it.
         */
        final MethodAccess saveAndRemoveProperties = new MethodAccess(
        		BootstrapClassLoader.getBootstrapClassLoader(),
                "sun/misc/VM.saveAndRemoveProperties(Ljava/util/Properties;)V");
        // Without this method, savedProps keeps the empty set assigned above and booted is left
        // unchanged.
        if (saveAndRemoveProperties.isSupported()) {

            /*
             * The booted field is cleared around the saveAndRemoveProperties
             * call and set again afterwards.
             */
            final FieldAccess bootedField = new FieldAccess(BuiltInSelfTest.REFLECTION,
            		BootstrapClassLoader.getBootstrapClassLoader(), "sun/misc/VM.booted");
            // booted is false only around the call. If invoke throws, nothing sets it back to
            // true.
            bootedField.setBoolean(null, false);

            saveAndRemoveProperties.invoke(null, new Object[] { properties });

            bootedField.setBoolean(null, true);
        }
    }

}
