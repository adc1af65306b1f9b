/*
 * Builds one CEF event. The constructor fills defaults for missing header fields and adds standard
 * extensions, addExtension appends more in insertion order, and commit hands the event to the log
 * service. write(int) renders the headers and extensions as one escaped CEF line, and
 * getSyslogPriority derives a priority from the severity. The limit flag given at construction
 * decides whether the event reaches local services only or all services.
 */
package valvirel.core.logging;

import sylara.unsafe.Inaccessible;

import java.util.Date;

import valvirel.core.config.Flag;
import valvirel.core.recompiler.OSInfo;

/**
 * Represents the Common Event Format
 */
@Inaccessible
public class CefEvent {
    /**
     * Syslog facility 1 placed in the priority, which is facility times eight plus severity; the
     * value is 8.
     */
    private static final int SYSLOG_FACILITY_PART = 1 << 3;

    private final String deviceVendor;
    private final String deviceProduct;
    private final String deviceVersion;
    private final String deviceEventClassId;
    private final CefEventType cefEventType;
    private final CefSeverity severity;
    /**
     * Head of a circular list of extensions; the head is the newest node and its prev is the
     * oldest.
     */
    private CEFExtension extensions;
    /**
     * Cached hash, where zero means not yet computed.
     */
    private int hashCode;

    private final boolean isAboveLimit;

    public CefEvent(String deviceVendor, String deviceProduct,
            String deviceVersion, boolean isAboveLimit, String deviceEventClassId,
            CefEventType cefEventType, CefSeverity severity) {
        // When vendor and product are both null, both become "Unknown App"; when only one is null,
        // it takes the other's value.
        if (deviceProduct == null) {
            deviceProduct = (deviceVendor == null ? "Unknown App" : deviceVendor);
        }
        this.deviceVendor = deviceVendor == null ? deviceProduct : deviceVendor;
        this.deviceProduct = deviceProduct;
        this.deviceVersion = deviceVersion;
        this.isAboveLimit = isAboveLimit;
        this.deviceEventClassId = deviceEventClassId == null ? "Unknown Rule" : deviceEventClassId;
        this.cefEventType = cefEventType;
        this.severity = severity == null ? CefSeverity.UNKNOWN : severity;

        addMandatoryExtensions();
    }

    private void addMandatoryExtensions() {
        addExtension("rt", LogService.getThreadSafeDateFormatter("MMM dd yyyy HH:mm:ss.SSS Z").format(new Date()));
        if (!OSInfo.isUnknownHostName()) {
            addExtension("dvchost", OSInfo.getHostName());
        }
        addExtension("procid", OSInfo.getProcessID());
        if (Flag.isSpecifiedByUser("com.obnonex.NodeId")) {
            addExtension("nodeid", Flag.getValue("com.obnonex.NodeId"));
        }
        if (Flag.isSpecifiedByUser("com.obnonex.agent.name")) {
            addExtension("agentName", Flag.getValue("com.obnonex.agent.name"));
        }
    }

    public void addExtension(String name, String value) {
        CEFExtension ext = new CEFExtension(String.valueOf(name), String.valueOf(value));

        // keep track of insertion order by a double linked list:
        if (extensions != null) {
            // Splices the new node between the oldest node (head.prev) and the old head, then
            // makes it the head; after adding A, B and C, reading by next runs C, B, A.
            ext.next = extensions;
            ext.prev = extensions.prev;
            extensions.prev.next = ext;
            extensions.prev = ext;
        }

        // the new insert is the head of the list
        extensions = ext;
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            // The sum of the six header hashes is computed once and stored; a sum of zero is
            // recomputed on every call, and extensions take no part.
            hashCode = result =
                    result
                            + deviceVendor.hashCode()
                            + deviceProduct.hashCode()
                            + deviceVersion.hashCode()
                            + deviceEventClassId.hashCode()
                            + cefEventType.hashCode()
                            + severity.hashCode();
        }

        return result;
    }

    /**
     * An event over the limit goes only to local services; any other event goes to all services.
     */
    public void commit() {
        if (isAboveLimit) {
            LogService.sendEventToLocalServices(this);
        } else {
            LogService.sendEventToAllServices(this);
        }
    }

    private void write(StringBuilder sb) {
        sb.append("CEF:0|");
        // The ARMR: prefix shares the vendor field, so the first header reads ARMR: followed by
        // the vendor.
        sb.append("ARMR:");
        writeCEFHeader(sb, deviceVendor);
        writeCEFHeader(sb, deviceProduct);
        writeCEFHeader(sb, deviceVersion);
        writeCEFHeader(sb, deviceEventClassId);
        writeCEFHeader(sb, cefEventType.getName());
        writeCEFHeader(sb, severity.getLabel());
        String separator = "";
        if (extensions != null) {
            // Starting at the oldest node and walking prev writes extensions in insertion order,
            // space separated, with the mandatory ones first.
            CEFExtension node = extensions.prev;
            CEFExtension first = node;

            do {
                sb.append(separator);
                writeCEFExtName(sb, node.getName());
                writeCEFExtValue(sb, node.getValue());
                node = node.prev;
                separator = " ";
            } while (node != first);
        }
    }

    private void writeCEFHeader(StringBuilder sb, String part) {
        // Escapes backslash before pipe and ends each field with a pipe, so a|b becomes a\|b|.
        sb.append(part.replace("\\", "\\\\").replace("|", "\\|")).append('|');
    }

    private void writeCEFExtName(StringBuilder sb, Object extName) {
        final String str = String.valueOf(extName);
        for (int i = 0; i < str.length(); i++) {
            final char current = str.charAt(i);
            if (Character.isWhitespace(current))
                continue;
            if (current == '\\' || current == '=')
                sb.append('\\');
            sb.append(current);
        }
        sb.append('=');
    }

    private void writeCEFExtValue(StringBuilder sb, Object extValue) {
        final String origVal = String.valueOf(extValue);
        sb.append(origVal.replace("\\", "\\\\").replace("=", "\\=")
                .replace("\n", "\\n").replace("\r", "\\r"));
    }

    /**
     * Gets syslog priority constant corresponding to this event
     * @return syslog priority
     */
    public int getSyslogPriority() {
        // priority is the facility part plus the syslog severity
        switch (severity) {
            // A higher CEF severity maps to a lower syslog severity number; HIGH gives 2 + 8 = 10.
            case LOW:
                return 6 + SYSLOG_FACILITY_PART;
            case MEDIUM:
                return 4 + SYSLOG_FACILITY_PART;
            case HIGH:
                return 2 + SYSLOG_FACILITY_PART;
            case VERY_HIGH:
                return 1 + SYSLOG_FACILITY_PART;
            case UNKNOWN:
                return 5 + SYSLOG_FACILITY_PART;
        }
        // Reached only for a severity constant not listed above; the constructor never leaves
        // severity null.
        throw new IllegalStateException("unsupported severity " + severity.getLabel());
    }

    /**
     * Creates CEF event buffer
     * @param capacity buffer initial capacity
     * @return CEF event buffer
     */
    StringBuilder write(int capacity) {
        final StringBuilder result = new StringBuilder(capacity);
        write(result);
        return result;
    }
}
