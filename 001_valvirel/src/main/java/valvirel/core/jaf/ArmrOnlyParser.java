/*
 * Parses rule files that may hold only ARMR-format content: any legacy rule line is a syntax
 * error, and app names are tracked across files in a static map so each name loads once. init must
 * run before parsing, since verifyArmrApp reads the map, and reset drops it.
 */
package valvirel.core.jaf;

import renlera.api.core.ArmrApp;

import sylara.unsafe.Inaccessible;

import java.io.File;
import java.util.HashMap;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.logging.CefEvent;

@Inaccessible
public class ArmrOnlyParser extends Parser {

   /**
    * Maps each accepted app name to the file that first declared it; shared by every parser
    * instance between init and reset.
    */
   private static HashMap<String,File> parsedAppNamesPerFile;

   public static void init() {
      parsedAppNamesPerFile =  new HashMap<String,File>();
   }

   public static void reset() {
      parsedAppNamesPerFile= null;
   }

   ArmrOnlyParser(File file) {
      super(file);
      this.versionParser = RulesVersionParser.NO_VERSION;
   }

   /**
    * Rejects every legacy line, reporting the file name and the reader's current line number.
    */
   @Override
   protected void parseLegacyRule(String line) throws InvalidRuleException {
      throw new InvalidRuleException("Syntax error while parsing " + file.getName()
         + ". Parsing of this file stopped at unexpected line " + reader.getLineNumber() + ": " + line);
   }

   /**
    * The first file to declare a name keeps it and later declarations return false. E.g. app "x"
    * in a.rules then again in b.rules warns naming a.rules; a second "x" inside a.rules is skipped
    * silently, as files are compared by reference.
    */
   @Override
   protected boolean verifyArmrApp(ArmrApp armrApp) {
      String name = armrApp.getAppName().toString();

      // Only warn when the duplicate was first seen in a different file.

      final File previous = parsedAppNamesPerFile.get(name);

      if (previous != null) {
         if (previous != this.file) {
            logParsingProblem(this.file, "Duplicate app name detected. App name: \"" + name + "\". It was first seen in \"" + previous.getName() + "\"");
         }

         // Duplicate app name, not loaded
         return false;
      }

      parsedAppNamesPerFile.put(name, this.file);

      // No duplicate, good to go
      return true;
   }

   /**
    * Records the problem as a committed failure-outcome event, then also prints it as a warning
    * line.
    */
   static void logParsingProblem(File file, String message) {
      CefEvent cevt = ArmrLogger.syntaxErrorEngineEvent(message, "ARMR file name: " + file.getName());
      ArmrLogger.outcomeFailure(cevt);
      cevt.commit();
      JavaApplicationFirewall.WARNINGS_PRINT_STREAM.println("Warning: " + message);
   }

}
