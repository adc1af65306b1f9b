/*
 * Finds the jar holding this class from the URL of its own .class resource, reads that jar's
 * manifest once during class initialisation and keeps the results in static finals returned by the
 * getters. Three main attributes, whose names are stored as int arrays and turned into strings by
 * ProductTypeHelper.asciiArrayToString, must each be present, and two of them may not repeat. The
 * timestamp is parsed with a pattern also stored as an int array, in the time zone the manifest
 * names. Any missing, duplicated or unparsable entry fails initialisation with
 * ExceptionInInitializerError.
 */
package valvirel.core.env;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipException;

/**
 * Reads the creation date/time, implementation version and changeset hash from the MANIFEST.MF
 * of the jar file containing this class.
 */
public final class JarManifestHelper {

    public static final String MANIFEST_ATTRIBUTE_IMPLEMENTATION_VERSION =
            "Implementation-Version";

    private static final int[] CREATION_TIMESTAMP_ASCII_ARRAY = new int[] {
            67, 114, 101, 97, 116, 105, 111, 110, 45, 84,
            105, 109, 101, 115, 116, 97, 109, 112 };

    private static final int[] OBNONEX_VERSION_ASCII_ARRAY = new int[] {
            87, 97, 114, 97, 116, 101, 107, 45, 86, 101,
            114, 115, 105, 111, 110 };

    private static final int[] TIME_ZONE_ASCII_ARRAY = new int[] {
            84, 105, 109, 101, 45, 90, 111, 110, 101 };

    private static final int[] CREATION_TIMESTAMP_FORMATTER_ASCII_ARRAY = new int[] {
            121, 121, 121, 121, 45, 77, 77, 45, 100, 100,
            95, 72, 72, 45, 109, 109, 45, 115, 115 };

    private static final Date CREATION_DATE;

    private static final long CREATION_DATE_MILLIS;

    private static final String CHANGESET_HASH;

    private static final String IMPLEMENTATION_VERSION;

    static {
        Class c = JarManifestHelper.class;
        String resourceName = "/" + c.getName().replace('.', '/') + ".class";
        URL resourceUrl = c.getResource(resourceName);
        String url = resourceUrl.toString();
        // The class must come from a "jar:file:" URL; the path is the text between that prefix and
        // the last '!', so "jar:file:/a/b.jar!/x/Y.class" gives "/a/b.jar".
        String jarPathName = url.substring("jar:file:".length(), url.lastIndexOf((int)'!'));

        File jarFile = new File(jarPathName);

        Manifest manifest;
        try {
            // Both exception types end initialisation with the same message.
            manifest = getManifest(jarFile);
        } catch (ZipException e) {
            throw new ExceptionInInitializerError("Cannot retrieve manifest");
        } catch (IOException e) {
            throw new ExceptionInInitializerError("Cannot retrieve manifest");
        }

        boolean obnonexOk = false;
        boolean creationTimestampOk = false;
        boolean timeZoneOk = false;

        String creationTimestamp = null;
        String timeZone = null;
        String changesetHash = null;
        Attributes attributes = manifest.getMainAttributes();
        // Null when the manifest has no such attribute, since Attributes.getValue returns null for
        // absent names.
        IMPLEMENTATION_VERSION = attributes.getValue(MANIFEST_ATTRIBUTE_IMPLEMENTATION_VERSION);

        // On each entry, the name is compared as an exact string against each converted array.
        for (Map.Entry<Object, Object> entry: attributes.entrySet()) {
            String name = entry.getKey().toString();
            String value = entry.getValue().toString();
            if (name.equals(ProductTypeHelper.asciiArrayToString(CREATION_TIMESTAMP_ASCII_ARRAY))) {
                // A second entry with this name throws rather than overwriting the first.
                if (!creationTimestampOk) {
                    creationTimestamp = value;
                    creationTimestampOk = true;
                } else {
                    throw new ExceptionInInitializerError(
                            "Duplicate '" +
                                    ProductTypeHelper.asciiArrayToString(CREATION_TIMESTAMP_ASCII_ARRAY) +
                                    "' entry in manifest");
                }
            }
            // Because of the !obnonexOk test in this condition, later entries with this name are
            // skipped and the first one wins.
            if (name.equals(ProductTypeHelper.asciiArrayToString(OBNONEX_VERSION_ASCII_ARRAY)) && !obnonexOk) {
                // use the first one, the other one should be the same, anyway
                if (!obnonexOk) {
                    // The hash is the text after the last '-', without one trailing '+':
                    // "1.0-abc+" and "1.0-abc" both give "abc". When there is no '-', the text
                    // starts at the beginning of the value.
                    int end = value.charAt(value.length() - 1) == (int) '+' ? value.lastIndexOf("+") : value.length();
                    changesetHash = value.substring(value.lastIndexOf("-") + 1, end);
                    obnonexOk = true;
                } else {
                    throw new ExceptionInInitializerError(
                            "Duplicate '" +
                                    ProductTypeHelper.asciiArrayToString(OBNONEX_VERSION_ASCII_ARRAY) +
                                    "' entry in manifest");
                }
            }
            if (name.equals(ProductTypeHelper.asciiArrayToString(TIME_ZONE_ASCII_ARRAY))) {
                // As with the timestamp, a repeated time-zone entry throws.
                if (!timeZoneOk) {
                    timeZone = value;
                    timeZoneOk = true;
                } else {
                    throw new ExceptionInInitializerError(
                            "Duplicate '" +
                                    ProductTypeHelper.asciiArrayToString(TIME_ZONE_ASCII_ARRAY) +
                                    "' entry in manifest");
                }
            }
        }
        // Attributes are checked in this order, so only the first missing one is named in the
        // error.
        if (!creationTimestampOk) {
            throw new ExceptionInInitializerError(
                    "Cannot find '" +
                            ProductTypeHelper.asciiArrayToString(CREATION_TIMESTAMP_ASCII_ARRAY) +
                            "' entry in manifest");
        } else if (!obnonexOk) {
            throw new ExceptionInInitializerError(
                    "Cannot find '" +
                            ProductTypeHelper.asciiArrayToString(OBNONEX_VERSION_ASCII_ARRAY) +
                            "' entry in manifest");
        } else if (!timeZoneOk) {
            throw new ExceptionInInitializerError(
                    "Cannot find '" +
                            ProductTypeHelper.asciiArrayToString(TIME_ZONE_ASCII_ARRAY) +
                            "' entry in manifest");
        }

        Date date;
        try {
            DateFormat format = new SimpleDateFormat(ProductTypeHelper.asciiArrayToString(CREATION_TIMESTAMP_FORMATTER_ASCII_ARRAY));
            // The first parse uses the JVM's default time zone.
            date = format.parse(creationTimestamp);
            TimeZone tz = TimeZone.getTimeZone(timeZone);
            // The timestamp is parsed again only when the default zone differs from the manifest
            // zone; TimeZone.getTimeZone falls back to GMT for an unknown ID.
            if (!Calendar.getInstance().getTimeZone().equals(tz)) {
                format.setTimeZone(tz);
                date = format.parse(creationTimestamp);
            }
        } catch (ParseException e) {
            throw new ExceptionInInitializerError(
                    "Unexpected formating in '" +
                    ProductTypeHelper.asciiArrayToString(CREATION_TIMESTAMP_ASCII_ARRAY) +
                    "' entry in manifest");
        }

        CREATION_DATE = date;
        // Milliseconds are cached so getCreationDateMillis needs no call on the Date.
        CREATION_DATE_MILLIS = CREATION_DATE.getTime();

        CHANGESET_HASH = changesetHash;
    }

    public static Date getCreationDate() {
        return CREATION_DATE;
    }

    public static long getCreationDateMillis() {
        return CREATION_DATE_MILLIS;
    }

    public static String getChangesetHash() {
        return CHANGESET_HASH;
    }

    public static String getImplementationVersion() {
        return IMPLEMENTATION_VERSION;
    }

    private static Manifest getManifest(File jarFile)
            throws ZipException, IOException {
        JarFile jar = null;
        try {
            jar = new JarFile(jarFile);
            // The jar is closed in finally, whether or not reading the manifest succeeds.
            return jar.getManifest();
        } finally {
            if (jar != null) {
                jar.close();
            }
        }
    }
}
