package renlera.api.http;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;

/**
 * User-friendly API for accessing information about an specific rule that
 * protects from security HTTP vulnerabilities.
 *
 */
public interface ArmrCsrf {
  /**
   * Returns an ArmrConstant that represents the form encoding algorithm to be
   * checked.
   */
  ArmrConstant getAlgorithm();

  /**
   * Returns an ArmrList with optional configurations for HTTP analyzers.
   */
  ArmrList getConfigMap();
}
