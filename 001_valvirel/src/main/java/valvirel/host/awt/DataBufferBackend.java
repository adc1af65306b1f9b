/*
 * Wraps a host DataBuffer, with instanceof probes for each concrete buffer type. The bank arrays
 * and offsets are read straight from the buffer's fields through the nested accessor. Callers
 * therefore get the buffer's live arrays, not copies, and writes to them change the host buffer.
 */
package valvirel.host.awt;

import sylara.unsafe.Inaccessible;

import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;

@Inaccessible
public final class DataBufferBackend {

	DataBufferBackend(DataBuffer hostDataBuffer) {
		this.hostBuffer = hostDataBuffer;
	}

	public DataBuffer getHostBuffer() {
		return hostBuffer;
	}

	/**
	 * Swaps the wrapped buffer; later probes, bank reads and size calls all use the new one.
	 */
	public void setHostBuffer(DataBuffer hostBuffer) {
		this.hostBuffer = hostBuffer;
	}

	public boolean isDataBufferInt() {
		return hostBuffer instanceof DataBufferInt;
	}

	public boolean isDataBufferUShort() {
		return hostBuffer instanceof DataBufferUShort;
	}

	public boolean isDataBufferByte() {
		return hostBuffer instanceof DataBufferByte;
	}

	public boolean isDataBufferDouble() {
		return hostBuffer instanceof DataBufferDouble;
	}

	public boolean isDataBufferFloat() {
		return hostBuffer instanceof DataBufferFloat;
	}

	public boolean isDataBufferShort() {
		return hostBuffer instanceof DataBufferShort;
	}

	/**
	 * Each bank getter casts without checking, so callers must first pass the matching probe or
	 * get ClassCastException. The UShort and Short getters both return short[][], so only the
	 * probe tells unsigned data from signed.
	 */
	public int[][] DataBufferInt_getBankData() {
		return PrivilegedAccessor.getBankdata((DataBufferInt) hostBuffer);
	}

	public byte[][] DataBufferByte_getBankData() {
		return PrivilegedAccessor.getBankdata((DataBufferByte) hostBuffer);
	}

	public short[][] DataBufferUShort_getBankData() {
		return PrivilegedAccessor.getBankdata((DataBufferUShort) hostBuffer);
	}

	public double[][] DataBufferDouble_getBankData() {
		return PrivilegedAccessor.getBankdata((DataBufferDouble) hostBuffer);
	}

	public float[][] DataBufferFloat_getBankData() {
		return PrivilegedAccessor.getBankdata((DataBufferFloat) hostBuffer);
	}

	public short[][] DataBufferShort_getBankData() {
		return PrivilegedAccessor.getBankdata((DataBufferShort) hostBuffer);
	}

	public int getSize() {
		return hostBuffer.getSize();
	}

	/**
	 * One offset per bank, read from the same field for every DataBuffer type.
	 */
	public int[] getOffsets() {
		return PrivilegedAccessor.getOffsets(hostBuffer);
	}

	/**
	 * Holds one static field reader per buffer type, overloaded on parameter type, plus a shared
	 * reader for offsets.
	 */
	@Inaccessible // AWT access
	static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {

		// DataBufferInt
		static int[][] getBankdata(DataBufferInt dataBufferInt) {
			return dataBufferInt.bankdata;
		}

		static int[] getOffsets(DataBuffer dataBuffer) {
			return dataBuffer.offsets;
		}

		// DataBufferByte
		static byte[][] getBankdata(DataBufferByte dataBufferByte) {
			return dataBufferByte.bankdata;
		}

		// DataBufferUShort
		static short[][] getBankdata(DataBufferUShort dataBufferUShort) {
			return dataBufferUShort.bankdata;
		}

		// DataBufferDouble
		static double[][] getBankdata(DataBufferDouble dataBufferDouble) {
			return dataBufferDouble.bankdata;
		}

		// DataBufferFloat
		static float[][] getBankdata(DataBufferFloat dataBufferFloat) {
			return dataBufferFloat.bankdata;
		}

		// DataBufferShort
		static short[][] getBankdata(DataBufferShort dataBufferShort) {
			return dataBufferShort.bankdata;
		}
	}

	private DataBuffer hostBuffer;
}
