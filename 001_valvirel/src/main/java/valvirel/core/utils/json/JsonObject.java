/*
 * Builds JSON text incrementally in a StringBuilder: the opening delimiter is written at
 * construction, and each add writes a comma when needed, a quoted name and the value. The closing
 * delimiter is added only inside toString and removed again, so the object stays open for more
 * entries. Subclasses change the delimiters by overriding getTypeStart and getTypeEnd.
 */
package valvirel.core.utils.json;

/**
 * Materialized representation of a JSON object.
 *
 */
public class JsonObject {
   //=================================================================================================================
   // Members
   //-----------------------------------------------------------------------------------------------------------------

   protected final StringBuilder buffer;
   /**
    * Number of entries written so far; appendComma uses it so only the second and later entries
    * get a leading comma.
    */
   protected int values;

   //=================================================================================================================
   // Constructors
   //-----------------------------------------------------------------------------------------------------------------

   public JsonObject() {
      buffer = new StringBuilder();
      // getTypeStart dispatches to the subclass during construction, which is how JsonArray starts
      // with "[".
      buffer.append(getTypeStart());
   }

   //=================================================================================================================
   // Generators
   //-----------------------------------------------------------------------------------------------------------------

   protected String getTypeStart() {
      return "{";
   }

   protected String getTypeEnd() {
      return "}";
   }

   public JsonObject add(String name, boolean value) {
      appendComma();
      appendName(name);
      appendValue(value);

      return this;
   }

   public JsonObject add(String name, long value) {
      appendComma();
      appendName(name);
      appendValue(value);

      return this;
   }

   public JsonObject add(String name, double value) {
      appendComma();
      appendName(name);
      appendValue(value);

      return this;
   }

   public JsonObject add(String name, String value) {
      appendComma();
      appendName(name);
      appendValue(value);

      return this;
   }

   public JsonObject add(String name, JsonObject object) {
      appendComma();
      appendName(name);
      appendValue(object);

      return this;
   }

   @Override
   public String toString() {
      int length = buffer.length();

      // The closing delimiter is appended only for the snapshot; setLength below removes it, so
      // calling toString twice on one entry gives {"a":1} both times, and adds may follow.
      buffer.append(getTypeEnd());

      String result = buffer.toString();

      buffer.setLength(length);

      return result;
   }

   protected void appendComma() {
      // The first entry gets no leading comma; every later one does.
      if (values > 0) {
         buffer.append(",");
      }

      values++;
   }

   protected void appendValue(boolean value) {
      buffer.append(value);
   }

   protected void appendValue(long value) {
      buffer.append(value);
   }

   protected void appendValue(double value) {
      // Written in Java's decimal form, e.g. 0.5 becomes 0.5 and 2.0 stays 2.0.
      buffer.append(value);
   }

   protected void appendValue(String value) {
      if (value == null) {
         buffer.append("null");
      } else {
         // Backslashes are doubled before quotes are escaped, so the backslash added for a quote
         // is not doubled again: a"b becomes a\"b.
         value = value.replace("\\", "\\\\").replace("\"", "\\\"");

         buffer.append('"');
         for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < 0x20) {
               buffer.append(String.format("\\u%04x", (int) c));
            } else {
               buffer.append(c);
            }
         }
         buffer.append('"');
      }
   }

   protected void appendName(String name) {
      if (name == null) {
         // Names must not be null, whereas null values are written as null.
         throw new NullPointerException();
      }

      appendValue(name);

      buffer.append(":");
   }

   protected void appendValue(JsonObject object) {
      if (object == null) {
         buffer.append("null");
      } else {
         // Copies the nested object's text and adds its closing delimiter, because its own buffer
         // is kept open.
         buffer.append(object.buffer, 0, object.buffer.length());
         buffer.append(object.getTypeEnd());
      }
   }
}
