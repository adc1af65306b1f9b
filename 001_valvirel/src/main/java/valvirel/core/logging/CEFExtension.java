/*
 * Holds one CEF extension name-value pair as a node of a circular doubly linked list, with helpers
 * that escape a name or a value for CEF output.
 */
package valvirel.core.logging;

/**
 * Represents an extension for a CEF event.
 */
public final class CEFExtension {
    private final String extName;
    private final String extValue;
    CEFExtension next;
    CEFExtension prev;

    public CEFExtension(String name, String value) {
        this.extName = name;
        this.extValue = value;
        // A new node links to itself, forming a ring of one that the owning list later splices in.
        this.next = this.prev = this;
    }

    String getName() {
        return this.extName;
    }

    String getValue() {
        return this.extValue;
    }

    CEFExtension getNext() {
        return this.next;
    }

    @Override
    public int hashCode() {
        // A null name throws here, while a null value adds nothing to the name's hash.
        int result = this.extName.hashCode();
        if (this.extValue != null) {
            result += this.extValue.hashCode();
        }
        return result;
    }

    private void writeCEFExtName(StringBuilder sb, Object name) {
        final String extName = String.valueOf(name);
        // Whitespace is dropped and backslash or equals gets a leading backslash, so "a b=c" is
        // written as ab\=c=.
        for (int i = 0; i < extName.length(); i++) {
            final char current = extName.charAt(i);
            if (Character.isWhitespace(current))
                continue;
            if (current == '\\' || current == '=')
                sb.append('\\');
            sb.append(current);
        }
        sb.append('=');
    }

    private void writeCEFExtValue(StringBuilder sb, Object value) {
        final String extValue = String.valueOf(value);
        // Backslashes are escaped first, so the backslashes added for equals, newline and carriage
        // return are not doubled.
        sb.append(extValue.replace("\\", "\\\\").replace("=", "\\=")
                .replace("\n", "\\n").replace("\r", "\\r"));
    }
}
