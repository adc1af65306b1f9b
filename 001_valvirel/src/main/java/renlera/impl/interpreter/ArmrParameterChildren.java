/*
 * Child kinds reported by inferChild; the visitor switches on them to pick a conversion.
 */
package renlera.impl.interpreter;

enum ArmrParameterChildren {
	Integer,
	Float,
	String,
	Constant,
	Dictionary,
	List,
	NVP
}
