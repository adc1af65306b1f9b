package renlera.api.filesystem;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;

public enum ArmrFileSystemOperation implements ArmrObject {
  // TODO check other file system operations to enumerate.
  // TODO modify the name to actual names of file system operations.
  READ("read"),
  WRITE("write"),
  NOOP;

  private final ArmrConstant name;

  /**
   * Used only by NOOP. Its ArmrConstant is built from null, but getName still returns a non-null
   * ArmrConstant object.
   */
  ArmrFileSystemOperation() {
    this(null);
  }

  ArmrFileSystemOperation(String name) {
    this.name = new ArmrConstant(name);
  }

  public ArmrConstant getName() {
    return name;
  }

  @Override
  public String toString() {
      return name.toString();
  }
}
