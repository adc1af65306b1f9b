package renlera.api.http;

import renlera.api.ArmrList;

/**
 * User-friendly API for accessing information about an specific rule that
 * protects from security HTTP vulnerabilities.
 *
 */
public interface ArmrOpenRedirect {
  /**
   * Returns an ArmrList with optional configurations for HTTP analyzers.
   */
  ArmrList getConfigMap();
}
