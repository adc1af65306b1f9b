/*
 * Static helpers for the interpreter. The depth-first searches scan ArmrObject arrays and step
 * into nested ArmrList elements to find the first object of one type, or the value bound to a
 * name. stripQuotes cleans token text. The inferChild overloads report which child a parameter or
 * expression parse node holds, and the visitor switches on that result to convert the node.
 */
package renlera.impl.interpreter;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrFloat;
import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.grammar.ArmrParser;

public class ArmrInterpreterUtils {

	private ArmrInterpreterUtils() {
		//hide constructor
	}

	/**
	 * Elements are checked in order, and each ArmrList is searched where it stands, so the result
	 * is the first constant in depth-first order. For example, with [ArmrList[ArmrInteger, C1],
	 * C2] the nested call returns C1, the loop breaks and C1 wins over C2. A nested list with no
	 * match leaves the value null and the scan moves on. Null or empty input, or no match at any
	 * depth, returns null.
	 */
	public static ArmrConstant findFirstArmrConstant(ArmrObject... armrObjects) {
		if (armrObjects == null) {
			return null;
		}

		ArmrConstant returnValue = null;

		for (ArmrObject armrObject : armrObjects) {
			if (armrObject instanceof ArmrList) {
				returnValue = findFirstArmrConstant(
						((ArmrList) armrObject).getArmrObjects());
				if (returnValue != null) {
					break;
				}
			}
			if (armrObject instanceof ArmrConstant) {
				return (ArmrConstant) armrObject;
			}
		}

		return returnValue;
	}

	/**
	 * Same depth-first search as findFirstArmrConstant, but matching ArmrString.
	 */
	public static ArmrString findFirstArmrString(ArmrObject... armrObjects) {
		if (armrObjects == null) {
			return null;
		}

		ArmrString output = null;

		for (ArmrObject armrObject : armrObjects) {
			if (armrObject instanceof ArmrList) {
				output = findFirstArmrString(
						((ArmrList) armrObject).getArmrObjects());
				if (output != null) {
					break;
				}
			}
			if (armrObject instanceof ArmrString) {
				return (ArmrString) armrObject;
			}
		}

		return output;
	}

	/**
	 * Returns the value held by the first ArmrNamedValue whose name equals key, not the pair
	 * itself, using the same depth-first order. A null key, a null array or no match gives null.
	 */
	public static ArmrObject findArmrNamedValue(ArmrConstant key, ArmrObject... armrObjects) {
		if (key == null || armrObjects == null) {
			return null;
		}

		ArmrObject output = null;

		for (ArmrObject armrObject : armrObjects) {
			if (armrObject instanceof ArmrList) {
				output = findArmrNamedValue(key,
						((ArmrList) armrObject).getArmrObjects());
				if (output != null) {
					break;
				}
			}
			if (armrObject instanceof ArmrNamedValue &&
					((ArmrNamedValue) armrObject).getName().equals(key)) {
				return ((ArmrNamedValue) armrObject).getArmrObject();
			}
		}

		return output;
	}

	/**
	 * findFirstArmrInteger, findFirstArmrBoolean and findFirstArmrFloat repeat the same search,
	 * each for its own type.
	 */
	public static ArmrInteger findFirstArmrInteger(ArmrObject... armrObjects) {
		if (armrObjects == null) {
			return null;
		}

		ArmrInteger output = null;

		for (ArmrObject armrObject : armrObjects) {
			if (armrObject instanceof ArmrList) {
				output = findFirstArmrInteger(
						((ArmrList) armrObject).getArmrObjects());
				if (output != null) {
					break;
				}
			}
			if (armrObject instanceof ArmrInteger) {
				return (ArmrInteger) armrObject;
			}
		}

		return output;
	}

	public static ArmrBoolean findFirstArmrBoolean(ArmrObject... armrObjects) {
		if (armrObjects == null) {
			return null;
		}

		ArmrBoolean output = null;

		for (ArmrObject armrObject : armrObjects) {
			if (armrObject instanceof ArmrList) {
				output = findFirstArmrBoolean(
						((ArmrList) armrObject).getArmrObjects());
				if (output != null) {
					break;
				}
			}
			if (armrObject instanceof ArmrBoolean) {
				return (ArmrBoolean) armrObject;
			}
		}

		return output;
	}

	public static ArmrFloat findFirstArmrFloat(ArmrObject... armrObjects) {
		if (armrObjects == null) {
			return null;
		}

		ArmrFloat output = null;

		for (ArmrObject armrObject : armrObjects) {
			if (armrObject instanceof ArmrList) {
				output = findFirstArmrFloat(
						((ArmrList) armrObject).getArmrObjects());
				if (output != null) {
					break;
				}
			}
			if (armrObject instanceof ArmrFloat) {
				return (ArmrFloat) armrObject;
			}
		}

		return output;
	}

	/**
	 * Removes one double quote at the start and one at the end, each on its own, so abc wrapped in
	 * quotes and abc with only a leading quote both become abc. Quotes inside the text stay. Null
	 * and empty input are returned unchanged.
	 */
	static String stripQuotes(String quotedString) {
		if (quotedString == null || quotedString.length() == 0) {
			return quotedString;
		}

		return quotedString.replaceAll("^\"|\"$", "");
	}

	/**
	 * Children are tested in a fixed order and the first one present wins. A null node or a node
	 * with no recognised child gives null.
	 */
	static ArmrParameterChildren inferChild(
			ArmrParser.ParameterContext ctx) {
		if(ctx == null) {
			return null;
		}
		if(ctx.QUOTED_STRING() != null) {
			return ArmrParameterChildren.String;
		}
		if(ctx.constant() != null) {
			return ArmrParameterChildren.Constant;
		}
		if(ctx.INTEGER() != null) {
			return ArmrParameterChildren.Integer;
		}
		if(ctx.FLOAT() != null) {
			return ArmrParameterChildren.Float;
		}
		if(ctx.dictionary() != null) {
			return ArmrParameterChildren.Dictionary;
		}
		if(ctx.dictionaryNVP() != null) {
			return ArmrParameterChildren.NVP;
		}
		if(ctx.list() != null) {
			return ArmrParameterChildren.List;
		}
		return null;
	}

	/**
	 * Dictionary, list and constant are tested first. Otherwise the kind is read from the value
	 * child, which must then be present. NVP is never reported for expressions.
	 */
	static ArmrParameterChildren inferChild(
			ArmrParser.ExpressionContext ctx) {
		if(ctx == null) {
			return null;
		}
		if(ctx.dictionary() != null) {
			return ArmrParameterChildren.Dictionary;
		}
		if(ctx.list() != null) {
			return ArmrParameterChildren.List;
		}
		if(ctx.constant() != null) {
			return ArmrParameterChildren.Constant;
		}
		if(ctx.value().FLOAT() != null) {
			return ArmrParameterChildren.Float;
		}
		if(ctx.value().INTEGER() != null) {
			return ArmrParameterChildren.Integer;
		}
		if(ctx.value().QUOTED_STRING() != null) {
			return ArmrParameterChildren.String;
		}
		return null;
	}
}
