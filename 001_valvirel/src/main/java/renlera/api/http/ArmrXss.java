/*
 * Rule contract that exposes only a list of configuration entries.
 */
package renlera.api.http;

import renlera.api.ArmrList;

public interface ArmrXss {
  ArmrList getConfigMap();
}
