/*
 * Actionable rule that also takes data inputs, giving a file system operation, the paths it covers
 * and separate flags for relative and absolute path traversal.
 */
package renlera.api.filesystem;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrDataInputsRule;

public interface ArmrFileSystem extends ArmrActionableRule, ArmrDataInputsRule {
  ArmrFileSystemOperation getOperation();

  ArmrBoolean onPathTraversalRelative();

  ArmrBoolean onPathTraversalAbsolute();

  /**
   * Returns a list of Strings.
   */
  ArmrList getPaths();
}
