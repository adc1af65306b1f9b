package valvirel.core.armr.patch;

import renlera.java.JavaFrame;

import sylara.unsafe.Inaccessible;

/**
 * The frame handed to a patch. The patched code saves the locals into the first slots and the
 * operands, top of stack first, into the last slots (operand i is slot length - 1 - i), runs the
 * patch and restores the slots.
 */
@Inaccessible
public final class FrameImpl extends JavaFrame
{
	private static final int LOCALS_MASK = 0xFF;
	private static final int INSTANCE_METHOD = 0x100;

	private final Object[] slots;
	private final int localsCount;
	private final boolean instanceMethod;
	private boolean returned;
	private Object returnValue;
	private Throwable raisedException;
	private Object inferredValue;
	private int candidates;
	private int inferredCase;

	/**
	 * @param mode       the locals count in the low 8 bits, 0x100 for an instance method
	 * @param stackSlots the number of operands
	 */
	public FrameImpl(int mode, int stackSlots)
	{
		this.localsCount = mode & LOCALS_MASK;
		this.instanceMethod = (mode & INSTANCE_METHOD) != 0;
		this.slots = new Object[localsCount + stackSlots];
	}

	/**
	 * Negative indices count back from the end of the frame, where the operands are.
	 */
	public static int operandToFrameIndex(int operand)
	{
		return -1 - operand;
	}

	public static Throwable raisedException(FrameImpl frame)
	{
		return frame.raisedException;
	}

	public Object getSlot(int index)
	{
		return slots[index];
	}

	public void setSlot(int index, Object value)
	{
		slots[index] = value;
	}

	/**
	 * Starts choosing the type of the value in a slot whose type the data-flow table could not
	 * settle. The candidate types follow through inferType, and inference gives the case to take.
	 */
	public FrameImpl inferVariable(int index)
	{
		inferredValue = slots[index];
		candidates = 0;
		inferredCase = -1;
		return this;
	}

	/**
	 * The first candidate type the value is an instance of wins; a null value takes the first one.
	 */
	public FrameImpl inferType(Class<?> type)
	{
		if (inferredCase < 0 && (inferredValue == null || type.isInstance(inferredValue)))
			inferredCase = candidates;
		candidates++;
		return this;
	}

	/**
	 * The index of the chosen candidate type, -1 when none fits.
	 */
	public int inference()
	{
		return inferredCase;
	}

	public Object getReturnValue()
	{
		return returnValue;
	}

	private int operandSlot(int index)
	{
		return slots.length + operandToFrameIndex(index);
	}

	private void setReturn(Object value)
	{
		returned = true;
		returnValue = value;
	}

	@Override
	public Object getThis()
	{
		return instanceMethod && localsCount > 0 ? slots[0] : null;
	}

	@Override
	public void raiseException(Throwable exception)
	{
		raisedException = exception;
	}

	@Override
	public float loadVariableAsFloat(int index) { return (Float) slots[index]; }
	@Override
	public int loadVariableAsInt(int index) { return (Integer) slots[index]; }
	@Override
	public double loadVariableAsDouble(int index) { return (Double) slots[index]; }
	@Override
	public long loadVariableAsLong(int index) { return (Long) slots[index]; }
	@Override
	public Object loadVariableAsReference(int index) { return slots[index]; }

	@Override
	public void storeVariableAsFloat(int index, float value) { slots[index] = value; }
	@Override
	public void storeVariableAsInt(int index, int value) { slots[index] = value; }
	@Override
	public void storeVariableAsDouble(int index, double value) { slots[index] = value; }
	@Override
	public void storeVariableAsLong(int index, long value) { slots[index] = value; }
	@Override
	public void storeVariableAsReference(int index, Object value) { slots[index] = value; }

	@Override
	public float loadOperandAsFloat(int index) { return (Float) slots[operandSlot(index)]; }
	@Override
	public int loadOperandAsInt(int index) { return (Integer) slots[operandSlot(index)]; }
	@Override
	public double loadOperandAsDouble(int index) { return (Double) slots[operandSlot(index)]; }
	@Override
	public long loadOperandAsLong(int index) { return (Long) slots[operandSlot(index)]; }
	@Override
	public Object loadOperandAsReference(int index) { return slots[operandSlot(index)]; }

	@Override
	public void storeOperandAsFloat(int index, float value) { slots[operandSlot(index)] = value; }
	@Override
	public void storeOperandAsInt(int index, int value) { slots[operandSlot(index)] = value; }
	@Override
	public void storeOperandAsDouble(int index, double value) { slots[operandSlot(index)] = value; }
	@Override
	public void storeOperandAsLong(int index, long value) { slots[operandSlot(index)] = value; }
	@Override
	public void storeOperandAsReference(int index, Object value) { slots[operandSlot(index)] = value; }

	@Override
	public boolean isReturned() { return returned; }

	@Override
	public void returnVoid() { setReturn(null); }
	@Override
	public void returnFloat(float value) { setReturn(value); }
	@Override
	public void returnInt(int value) { setReturn(value); }
	@Override
	public void returnDouble(double value) { setReturn(value); }
	@Override
	public void returnLong(long value) { setReturn(value); }
	@Override
	public void returnReference(Object value) { setReturn(value); }
}
