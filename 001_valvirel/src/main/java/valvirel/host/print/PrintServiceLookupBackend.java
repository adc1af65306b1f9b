/*
 * Wraps a javax.print PrintServiceLookup that, on a Windows host, is an instance of
 * sun.print.Win32PrintServiceLookup, and forwards printer-name and change-notification queries to
 * its declared methods through reflection. As in PrintServiceBackend, the static initializer
 * resolves the class and method handles once, newBackend builds the instance, and each query
 * invokes a cached Method on it. On other hosts no lookup happens, and every entry point reports
 * through VMLog.__assert and then returns null, -1 or nothing.
 */
package valvirel.host.print;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.print.PrintServiceLookup;

import valvirel.host.io.FileBackend;

@Inaccessible
public class PrintServiceLookupBackend {
    
    /**
     * Package-private, unlike the other fields. It is the receiver for every invoke and is null
     * only after the non-Windows branch of newBackend.
     */
    PrintServiceLookup printServiceLookup;
    
    private static Class<?> windowsPrintServiceLookupClass;

    private static Method methodGetDefaultPrinterName;
    private static Method methodGetAllPrinterNames;
    private static Method methodNotifyFirstPrinterChange;
    private static Method methodNotifyClosePrinterChange;
    private static Method methodNotifyPrinterChange;

    /**
     * Declared before the static block because static initializers run in source order. If it were
     * placed after the block, the block would see false and skip every lookup.
     */
    private static boolean isWindows = FileBackend.isWinNTFileSystem() || FileBackend.isWin32FileSystem();

    static {
        if(isWindows) {
            
            try {
                windowsPrintServiceLookupClass = Class.forName("sun.print.Win32PrintServiceLookup");
            } catch(ClassNotFoundException e) {
                // A missing class or method fails class initialization, so later use throws
                // NoClassDefFoundError instead of reaching null handles.
                throw new ExceptionInInitializerError(e);
            }

            try {
                methodGetDefaultPrinterName = windowsPrintServiceLookupClass.getDeclaredMethod("getDefaultPrinterName");
                methodGetDefaultPrinterName.setAccessible(true);
                
                methodGetAllPrinterNames = windowsPrintServiceLookupClass.getDeclaredMethod("getAllPrinterNames");
                methodGetAllPrinterNames.setAccessible(true);
                
                // The two notify methods after this one take a primitive long handle, the same
                // type this one returns; invoke boxes and unboxes the value.
                methodNotifyFirstPrinterChange = windowsPrintServiceLookupClass.getDeclaredMethod("notifyFirstPrinterChange", String.class);
                methodNotifyFirstPrinterChange.setAccessible(true);
                
                methodNotifyClosePrinterChange = windowsPrintServiceLookupClass.getDeclaredMethod("notifyClosePrinterChange", long.class);
                methodNotifyClosePrinterChange.setAccessible(true);
                
                methodNotifyPrinterChange = windowsPrintServiceLookupClass.getDeclaredMethod("notifyPrinterChange", long.class);
                methodNotifyPrinterChange.setAccessible(true);
            } catch(NoSuchMethodException | SecurityException e) {
                throw new ExceptionInInitializerError(e);
            }
        }
    }
    
    private PrintServiceLookupBackend(PrintServiceLookup printServiceBackend) {
        this.printServiceLookup = printServiceBackend;
    }
    
    public static PrintServiceLookupBackend newBackend() {
        
        PrintServiceLookup serviceLookup;

        if(!isWindows) {
            VMLog.__assert(false, "shouldn't be here");
            return new PrintServiceLookupBackend(null);
        }

        try {
            // Class.newInstance runs the no-argument constructor. Unlike Constructor.newInstance,
            // it does not wrap exceptions the constructor throws, so those propagate unchanged and
            // never reach this catch.
            serviceLookup = (PrintServiceLookup) windowsPrintServiceLookupClass.newInstance();
        } catch(InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }

        return new PrintServiceLookupBackend(serviceLookup);
    }
    
    public String getDefaultPrinterName() {

        if(!isWindows) {
            VMLog.__assert(false, "shouldn't be here");
            return null;
        }
        
        String result;
        
        try {
            result = (String)methodGetDefaultPrinterName.invoke(printServiceLookup);
        } catch(IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
        
        return result;
    }
    
    public String[] getAllPrinterNames() {
        
        if(!isWindows) {
            VMLog.__assert(false, "shouldn't be here");
            return null;
        }
        
        String[] result;
        
        try {
            result = (String[])methodGetAllPrinterNames.invoke(printServiceLookup);
        } catch(IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
        
        return result;
    }

    /**
     * The cast unboxes the returned Long. The value is handed back unchecked, and this backend
     * keeps no record of it.
     */
    public long notifyFirstPrinterChange(String name) {

        if(!isWindows) {
            VMLog.__assert(false, "shouldn't be here");
            return -1;
        }
        
        long result;
        
        try {
            result = (long)methodNotifyFirstPrinterChange.invoke(printServiceLookup, name);
        } catch(IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
        
        return result;
    }
    
    /**
     * Any return value from the target is discarded. The handle is forwarded as given and is not
     * validated here.
     */
    public void notifyClosePrinterChange(long handle) {

        if(!isWindows) {
            VMLog.__assert(false, "shouldn't be here");
            return;
        }
        
        try {
            methodNotifyClosePrinterChange.invoke(printServiceLookup, handle);
        } catch(IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The target's Integer result is unboxed; -1 is also what the non-Windows fallback returns.
     */
    public int notifyPrinterChange(long handle) {

        if(!isWindows) {
            VMLog.__assert(false, "shouldn't be here");
            return -1;
        }
        
        int result;
        
        try {
            result = (int)methodNotifyPrinterChange.invoke(printServiceLookup, handle);
        } catch(IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
        
        return result;
    }
}
