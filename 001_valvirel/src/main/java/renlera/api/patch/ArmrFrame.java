/*
 * Abstract view of an executing frame that reads and writes indexed local variables and operands
 * by type and sets the frame's return value. Float, int, double and long each have their own load
 * and store methods, and references go through Object, so a caller must pick the method that
 * matches the slot's kind. Variables and operands are separate index spaces with matching method
 * sets. A return is set through one of the typed return methods or returnVoid, and isReturned is
 * the query that goes with them.
 */
package renlera.api.patch;

import renlera.api.ArmrObject;

public abstract class ArmrFrame implements ArmrObject
{
	public abstract float loadVariableAsFloat( int index );
	public abstract int loadVariableAsInt( int index );
	public abstract double loadVariableAsDouble( int index );
	public abstract long loadVariableAsLong( int index );
	public abstract Object loadVariableAsReference( int index );
	
	
	public abstract void storeVariableAsFloat( int index, float value );
	public abstract void storeVariableAsInt( int index, int value );
	public abstract void storeVariableAsDouble( int index, double value );
	public abstract void storeVariableAsLong( int index, long value );
	public abstract void storeVariableAsReference( int index, Object value );

	public abstract float loadOperandAsFloat( int index );
	public abstract int loadOperandAsInt( int index );
	public abstract double loadOperandAsDouble( int index );
	public abstract long loadOperandAsLong( int index );
	public abstract Object loadOperandAsReference( int index );

	public abstract void storeOperandAsFloat( int index, float value );
	public abstract void storeOperandAsInt( int index, int value );
	public abstract void storeOperandAsDouble( int index, double value );
	public abstract void storeOperandAsLong( int index, long value );
	public abstract void storeOperandAsReference( int index, Object value );
	
	/**
	 * Query that goes with the return methods below, for code that has to know whether the frame
	 * already has a return.
	 */
	public abstract boolean isReturned();
	
	/**
	 * One return method per value kind, with returnVoid for a return that carries no value.
	 */
	public abstract void returnVoid();
	public abstract void returnFloat( float value );
	public abstract void returnInt( int value );
	public abstract void returnDouble( double value );
	public abstract void returnLong( long value );
	public abstract void returnReference( Object value );
}
