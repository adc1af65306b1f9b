package valvirel.core.armr.file;

import renlera.api.filesystem.ArmrFileSystem;

import sylara.unsafe.Inaccessible;

import valvirel.core.armr.ArmrRuleReader;

/**
 * Reads the fields of filesystem rules.
 */
@Inaccessible
final class FileArmrRuleReader {

    private FileArmrRuleReader() {
    }

    /**
     * The paths of the rule's read or write declaration.
     */
    static String[] getFilePaths(ArmrFileSystem rule) {
        return ArmrRuleReader.toStringArray(rule.getPaths());
    }
}
