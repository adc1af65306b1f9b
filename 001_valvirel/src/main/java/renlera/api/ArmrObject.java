package renlera.api;

/**
 * Any value of the ARMR language: strings, constants, numbers, booleans, lists and named values.
 */
public interface ArmrObject {
}
