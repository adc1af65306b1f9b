/*
 * Wraps a javax.print PrintService that, on a Windows host, is built reflectively from
 * sun.print.Win32PrintService, and forwards a fixed set of printer queries to that class's
 * declared methods. The class initializer runs once. It looks up the class, its String constructor
 * and each method, and marks them accessible. These handles live in static fields shared by all
 * instances. newBackend creates the underlying service, and each query method then calls
 * Method.invoke with that service as receiver and casts the result back. On other hosts nothing is
 * looked up, and each entry point reports through VMLog.__assert and returns a fallback value
 * instead.
 */
package valvirel.host.print;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.print.PrintService;

import valvirel.host.io.FileBackend;

/**
 * {@link PrintService} delegate
 *  
 */
@Inaccessible
public class PrintServiceBackend {

    /**
     * Receiver for every reflective call. It is null only when newBackend took the non-Windows
     * path, and in that case each query method returns before touching it.
     */
    private PrintService printService;

    private static Class<?> windowsPrintServiceClass;
    
    /**
     * Raw type, so newInstance returns Object and newBackend must cast the result to PrintService.
     */
    private static Constructor windowsPrintServiceConstructor;
    
    /**
     * Each Method below is found by its exact parameter types, so a mismatch fails class
     * initialization rather than a later call. getDeclaredMethod only finds methods declared on
     * Win32PrintService itself, not inherited ones.
     */
    private static Method methodGetAllMediaIDs;
    private static Method methodGetAllMediaSizes;
    private static Method methodGetAllMediaTrays;
    private static Method methodGetMediaPrintableArea;
    private static Method methodGetAllMediaNames;
    private static Method methodGetAllMediaTrayNames;
    private static Method methodGetCopiesSupported;
    private static Method methodGetAllResolutions;
    private static Method methodGetCapabilities;
    private static Method methodGetDefaultSettings;
    private static Method methodGetJobStatus;
    private static Method methodGetPrinterPort;

    /**
     * Must stay above the static block. Static initializers run in source order, so if this field
     * moved below the block it would still hold its default false while the block runs, and every
     * lookup would be skipped.
     */
    private static boolean isWindows = FileBackend.isWinNTFileSystem() || FileBackend.isWin32FileSystem();

    static {

        // On non-Windows hosts all reflective fields stay null; every method checks isWindows
        // before using them.
        if(isWindows) {

            try {
                // A missing class or method is rethrown as ExceptionInInitializerError. The class
                // then fails to initialize, and any later use of it throws NoClassDefFoundError
                // instead of reaching a null handle.
                windowsPrintServiceClass = Class.forName("sun.print.Win32PrintService");
            } catch(ClassNotFoundException e) {
                throw new ExceptionInInitializerError(e);
            }

            try {

                windowsPrintServiceConstructor = windowsPrintServiceClass.getDeclaredConstructor(String.class);
                // setAccessible(true) makes the non-public constructor callable through
                // reflection. A SecurityException from it or from the lookups lands in the catch
                // below.
                windowsPrintServiceConstructor.setAccessible(true);
                
                methodGetAllMediaIDs = windowsPrintServiceClass.getDeclaredMethod("getAllMediaIDs", String.class, String.class);
                methodGetAllMediaIDs.setAccessible(true);
                
                methodGetAllMediaSizes = windowsPrintServiceClass.getDeclaredMethod("getAllMediaSizes", String.class, String.class);
                methodGetAllMediaSizes.setAccessible(true);
                
                methodGetAllMediaTrays = windowsPrintServiceClass.getDeclaredMethod("getAllMediaTrays", String.class, String.class);
                methodGetAllMediaTrays.setAccessible(true);
                
                // Unlike the String/String lookups, this one and getJobStatus take an int second
                // parameter. invoke boxes the caller's int to Integer and unboxes it again for the
                // target.
                methodGetMediaPrintableArea = windowsPrintServiceClass.getDeclaredMethod("getMediaPrintableArea", String.class, int.class);
                methodGetMediaPrintableArea.setAccessible(true);
                
                methodGetAllMediaNames = windowsPrintServiceClass.getDeclaredMethod("getAllMediaNames", String.class, String.class);
                methodGetAllMediaNames.setAccessible(true);
                
                methodGetAllMediaTrayNames = windowsPrintServiceClass.getDeclaredMethod("getAllMediaTrayNames", String.class, String.class);
                methodGetAllMediaTrayNames.setAccessible(true);
                
                methodGetCopiesSupported = windowsPrintServiceClass.getDeclaredMethod("getCopiesSupported", String.class, String.class);
                methodGetCopiesSupported.setAccessible(true);
                
                methodGetAllResolutions = windowsPrintServiceClass.getDeclaredMethod("getAllResolutions", String.class, String.class);
                methodGetAllResolutions.setAccessible(true);
                
                methodGetCapabilities = windowsPrintServiceClass.getDeclaredMethod("getCapabilities", String.class, String.class);
                methodGetCapabilities.setAccessible(true);
                
                methodGetDefaultSettings = windowsPrintServiceClass.getDeclaredMethod("getDefaultSettings", String.class, String.class);
                methodGetDefaultSettings.setAccessible(true);
                
                methodGetJobStatus = windowsPrintServiceClass.getDeclaredMethod("getJobStatus", String.class, int.class);
                methodGetJobStatus.setAccessible(true);
                
                methodGetPrinterPort = windowsPrintServiceClass.getDeclaredMethod("getPrinterPort", String.class);
                methodGetPrinterPort.setAccessible(true);
                
            } catch(NoSuchMethodException | SecurityException e) {
                throw new ExceptionInInitializerError(e);
            }
        }
    }

    /**
     * Private: instances come only from newBackend, which decides whether a real service is
     * attached.
     */
    private PrintServiceBackend(PrintService printService) {
        this.printService = printService;
    }

    /**
     * Creates the Win32 service for the given printer name through the cached constructor. Any
     * reflective failure is rethrown as an unchecked RuntimeException with the original as its
     * cause. This includes an exception thrown by the constructor itself, which arrives wrapped in
     * InvocationTargetException.
     */
    public static PrintServiceBackend newBackend(String name) {
        
        PrintService printService;
        
        // Fallback path: the backend holds a null service, and its query methods return null or -1
        // afterwards.
        if(!isWindows) {
            VMLog.__assert(false, "shouldn't be here");
            return new PrintServiceBackend(null);
        }
        
        try {
            printService = (PrintService)windowsPrintServiceConstructor.newInstance(name);
        } catch(InstantiationException | IllegalAccessException | IllegalArgumentException 
                        | InvocationTargetException | SecurityException e) {
            throw new RuntimeException(e);                    
        }
        
        return new PrintServiceBackend(printService);
    }
    
    /**
     * Forwards name and type unchanged to the target and casts its result to int[], and a null
     * result passes through as null. The other array and String queries below follow the same
     * pattern, each with its own handle.
     */
    public int[] getAllMediaIDs(String name, String type) {

        // Checked before invoke so the null handle and null service from the non-Windows path are
        // never used.
        if(!isWindows) {
            VMLog.__assert(false, "shouldn't be here");
            return null;
        }
        
        int[] result;
        
        try {
            result = (int[])methodGetAllMediaIDs.invoke(printService, name, type);
        } catch(IllegalAccessException | IllegalArgumentException | InvocationTargetException  e) {
            // Exceptions thrown by the target arrive as InvocationTargetException. Wrapping keeps
            // this method free of checked exceptions, and the real error sits two levels down the
            // cause chain.
            throw new RuntimeException(e);
        }
        
        return result;
    }

    public int[] getAllMediaSizes(String name, String type) {
        
        if(!isWindows) {
            VMLog.__assert(false, "shouldn't be here");
            return null;
        }
        
        int[] result;
        
        try {
            result = (int[])methodGetAllMediaSizes.invoke(printService, name, type);
        } catch(IllegalAccessException | IllegalArgumentException | InvocationTargetException  e) {
            throw new RuntimeException(e);
        }
        
        return result;
    }

    public int[] getAllMediaTrays(String name, String type) {
        
        if(!isWindows) {
            VMLog.__assert(false, "shouldn't be here");
            return null;
        }
        
        int[] result;
        
        try {
            result = (int[])methodGetAllMediaTrays.invoke(printService, name, type);
        } catch(IllegalAccessException | IllegalArgumentException | InvocationTargetException  e) {
            throw new RuntimeException(e);
        }
        
        return result;
    }

    /**
     * The second argument is a primitive int media size code, boxed by invoke; the result is cast
     * to float[].
     */
    public float[] getMediaPrintableArea(String name, int mediaSize) {
        
        if(!isWindows) {
            VMLog.__assert(false, "shouldn't be here");
            return null;
        }
        
        float[] result;
        
        try {
            result = (float[])methodGetMediaPrintableArea.invoke(printService, name, mediaSize);
        } catch(IllegalAccessException | IllegalArgumentException | InvocationTargetException  e) {
            throw new RuntimeException(e);
        }
        
        return result;
    }

    public String[] getAllMediaNames(String name, String type) {
        
        if(!isWindows) {
            VMLog.__assert(false, "shouldn't be here");
            return null;
        }
        
        String[] result;
        
        try {
            result = (String[])methodGetAllMediaNames.invoke(printService, name, type);
        } catch(IllegalAccessException | IllegalArgumentException | InvocationTargetException  e) {
            throw new RuntimeException(e);
        }
        
        return result;
    }

    public String[] getAllMediaTrayNames(String name, String type) {
        
        if(!isWindows) {
            VMLog.__assert(false, "shouldn't be here");
            return null;
        }
        
        String[] result;
        
        try {
            result = (String[])methodGetAllMediaTrayNames.invoke(printService, name, type);
        } catch(IllegalAccessException | IllegalArgumentException | InvocationTargetException  e) {
            throw new RuntimeException(e);
        }
        
        return result;
    }

    /**
     * The target's result comes back as a boxed Integer, and the (int) cast unboxes it. A null or
     * non-Integer return throws NullPointerException or ClassCastException, which the catch does
     * not handle.
     */
    public int getCopiesSupported(String name, String type) {
        
        if(!isWindows) {
            VMLog.__assert(false, "shouldn't be here");
            // -1 is the non-Windows fallback; the method itself does not tell it apart from a -1
            // returned by the target.
            return -1;
        }
        
        int result;
        
        try {
            result = (int)methodGetCopiesSupported.invoke(printService, name, type);
        } catch(IllegalAccessException | IllegalArgumentException | InvocationTargetException  e) {
            throw new RuntimeException(e);
        }
        
        return result;
    }

    public int[] getAllResolutions(String name, String type) {
        
        if(!isWindows) {
            VMLog.__assert(false, "shouldn't be here");
            return null;
        }
        
        int[] result;
        
        try {
            result = (int[])methodGetAllResolutions.invoke(printService, name, type);
        } catch(IllegalAccessException | IllegalArgumentException | InvocationTargetException  e) {
            throw new RuntimeException(e);
        }
        
        return result;
    }

    public int getCapabilities(String name, String type) {
        
        if(!isWindows) {
            VMLog.__assert(false, "shouldn't be here");
            return -1;
        }
        
        int result;
        
        try {
            result = (int)methodGetCapabilities.invoke(printService, name, type);
        } catch(IllegalAccessException | IllegalArgumentException | InvocationTargetException  e) {
            throw new RuntimeException(e);
        }
        
        return result;
    }

    public int[] getDefaultSettings(String name, String type) {
        
        if(!isWindows) {
            VMLog.__assert(false, "shouldn't be here");
            return null;
        }
        
        int[] result;
        
        try {
            result = (int[])methodGetDefaultSettings.invoke(printService, name, type);
        } catch(IllegalAccessException | IllegalArgumentException | InvocationTargetException  e) {
            throw new RuntimeException(e);
        }
        
        return result;
    }

    /**
     * jobID is boxed to Integer for invoke, and the int result is unboxed as in
     * getCopiesSupported.
     */
    public int getJobStatus(String name, int jobID) {
        
        if(!isWindows) {
            VMLog.__assert(false, "shouldn't be here");
            return -1;
        }
        
        int result;
        
        try {
            result = (int)methodGetJobStatus.invoke(printService, name, jobID);
        } catch(IllegalAccessException | IllegalArgumentException | InvocationTargetException  e) {
            throw new RuntimeException(e);
        }
        
        return result;
    }

    /**
     * The only query with a single String parameter, matching the one-argument lookup in the
     * static block.
     */
    public String getPrinterPort(String name) {
        
        if(!isWindows) {
            VMLog.__assert(false, "shouldn't be here");
            return null;
        }
        
        String result;
        
        try {
            result = (String)methodGetPrinterPort.invoke(printService, name);
        } catch(IllegalAccessException | IllegalArgumentException | InvocationTargetException  e) {
            throw new RuntimeException(e);
        }
        
        return result;
    }
}
