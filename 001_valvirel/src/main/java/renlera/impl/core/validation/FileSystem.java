/*
 * Abstract path operations: absolute check, normalization and the separator character.
 */
package renlera.impl.core.validation;

public abstract class FileSystem {
    
    public abstract boolean isAbsolute(String path);
    public abstract String normalize(String path);
    public abstract char getFileSeparator();

}
