package renlera.api.core;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;

/**
 * A source code block: code(language: java, import: [...]) followed by the code text.
 */
public interface ArmrCode extends ArmrObject {
    ArmrConstant getLanguage();

    ArmrList getImports();

    ArmrString getSourceCode();
}
