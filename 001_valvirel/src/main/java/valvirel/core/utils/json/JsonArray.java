/*
 * Builds a JSON array on JsonObject's buffer, swapping the braces for brackets and appending
 * unnamed values separated by the inherited comma logic. The named add methods that override
 * JsonObject's throw, so these overloads are the intended way to fill an array.
 */
package valvirel.core.utils.json;

/**
 * Materialized representation of a JSON array.
 *
 */
public class JsonArray extends JsonObject {
   //=================================================================================================================
   // Overridden Methods
   //-----------------------------------------------------------------------------------------------------------------

   @Override
   protected String getTypeStart() {
      // Called from JsonObject's constructor, so the buffer opens with a bracket.
      return "[";
   }

   @Override
   protected String getTypeEnd() {
      return "]";
   }

   //=================================================================================================================
   // Array Methods
   //-----------------------------------------------------------------------------------------------------------------

   public JsonArray add(boolean value) {
      appendComma();
      // Comma first, then value: add(1).add(true) renders as [1,true].
      appendValue(value);

      return this;
   }

   public JsonArray add(long value) {
      appendComma();
      appendValue(value);

      return this;
   }

   public JsonArray add(double value) {
      appendComma();
      appendValue(value);

      return this;
   }

   public JsonArray add(String value) {
      appendComma();
      appendValue(value);

      return this;
   }

   public JsonArray add(JsonObject object) {
      appendComma();
      // The nested object's current text is copied, so entries added to it later do not show up
      // here.
      appendValue(object);

      return this;
   }

   @Override
   public JsonObject add(String name, boolean value) {
      // Arrays hold no names, so the named forms are rejected.
      throw new UnsupportedOperationException();
   }

   @Override
   public JsonObject add(String name, long value) {
      throw new UnsupportedOperationException();
   }

   @Override
   public JsonObject add(String name, double value) {
      throw new UnsupportedOperationException();
   }

   @Override
   public JsonObject add(String name, String value) {
      throw new UnsupportedOperationException();
   }

   public JsonObject add(String name, JsonArray array) {
      throw new UnsupportedOperationException();
   }
}
