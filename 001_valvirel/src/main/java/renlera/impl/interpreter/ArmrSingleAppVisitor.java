/*
 * Builds one ArmrApp from an app parse tree. The app's parameter list and requires list become
 * ArmrLists for ArmrAppValidator, which supplies the app name and version. For each rule
 * declaration, visitArmrRuleDeclaration refills the symbolTable field, and
 * ArmrRuleValidatorFactory reads that table to validate the rule and create it. The private
 * converters recursively turn parameters, expressions, lists and dictionaries into ArmrInteger,
 * ArmrFloat, ArmrString, ArmrConstant, ArmrList and ArmrNamedValue objects.
 */
package renlera.impl.interpreter;

import renlera.api.ArmrConstant;
import renlera.api.ArmrFloat;
import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrRule;
import renlera.api.grammar.ArmrBaseVisitor;
import renlera.api.grammar.ArmrParser;
import renlera.impl.constants.ArmrGeneralConstants;
import renlera.impl.core.ArmrAppImpl;
import renlera.impl.core.ArmrRuleBase;
import renlera.impl.core.ArmrVersionImpl;
import renlera.impl.core.InvalidArmrAppException;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.core.validation.ArmrAppValidator;
import renlera.impl.factory.ArmrRuleValidatorFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.antlr.v4.runtime.tree.TerminalNode;

public class ArmrSingleAppVisitor
		extends ArmrBaseVisitor<ArmrApp> {

	/**
	 * Replaced for each rule declaration and read by the validator factory straight after, so it
	 * holds only the rule currently being processed.
	 */
	private ArmrSymbolTable<String, ArmrObject> symbolTable;

	@Override
	public ArmrApp visitApp(ArmrParser.AppContext ctx) {
		ArmrList appValueList = visitArmrParameterListDeclaration(
				ctx.parameterListDeclaration());

		ArmrList requiresValueList = visitArmrRequiresDeclaration(
				ctx.requiresDeclaration());

		ArmrAppValidator appValidator = new ArmrAppValidator(appValueList,
				requiresValueList);

		final ArmrVersionImpl appVersion = appValidator.getAppVersion();

		List<ArmrRule> rules = new ArrayList<>();


		for (ArmrParser.RuleDeclarationContext ruleDeclarationContext : ctx
				.ruleDeclaration()) {
			ArmrRule rule;
			// Must run before the factory call because it replaces symbolTable with this rule's
			// entries; in the other order the factory would see the previous rule's table.
			visitArmrRuleDeclaration(ruleDeclarationContext);
			try {
				Validatable validatable = ArmrRuleValidatorFactory
						.createRuleValidator(appVersion, symbolTable);
				// A null validator means this declaration produces no rule, and it is skipped
				// without error.
				if(validatable == null) {
					continue;
				}
				rule = validatable
						.validate()
						.createArmrRule(appValidator.getAppName());
			} catch (InvalidArmrRuleException iare) {
				// Rule validation failures are rethrown as InvalidArmrAppException, keeping the
				// message and the cause.
				throw new InvalidArmrAppException(iare.getMessage(), iare);
			}
			if (rule != null) {
				// Names are compared with equals against the rules already accepted, so the second
				// rule with a given name aborts the whole app.
				if (containsRuleWithSameName(rules, rule.getRuleName())) {
					throw new InvalidArmrAppException(
							"duplicate rule name within the same app. "
									+ "Offending rule name: "
									+ rule.getRuleName());
				}
				rules.add(rule);
			}
		}

		ArmrString appName = appValidator.getAppName();

		// Checked after the loop, so an app whose declarations were all skipped also fails here.
		if (noRulesArePresent(rules)) {
			throw new InvalidArmrAppException("app: \"" + appName
					+ "\" does not contain any valid rules");
		}

		return new ArmrAppImpl(appName, appVersion,
				rules.toArray(new ArmrRuleBase[rules.size()]));
	}

	private ArmrList visitArmrParameterListDeclaration(ArmrParser.ParameterListDeclarationContext ctx) {
		return visitArmrParameterList(ctx.parameterList());
	}

	private ArmrList visitArmrParameterList(ArmrParser.ParameterListContext ctx) {
		// An absent parameter list gives a new empty ArmrList, so the validator always receives a
		// list.
		if(ctx == null) { return new ArmrList(); }
		List<ArmrObject> params = new ArrayList<>();
		for(ArmrParser.ParameterContext parameterContext : ctx.parameter()) {
			params.add(visitArmrParameter(parameterContext));
		}
		return new ArmrList(params.toArray(new ArmrObject[0]));
	}

	private ArmrObject visitArmrParameter(ArmrParser.ParameterContext ctx) {
		// Integer text goes through Integer.parseInt, so a value outside int range throws
		// NumberFormatException. A string loses its outer quotes and then each backslash-quote
		// becomes a plain quote: the token "a\"b" gives a"b. A constant keeps its raw text.
		switch(ArmrInterpreterUtils.inferChild(ctx)) {
			case Integer:
				return new ArmrInteger(Integer.parseInt(
						visitArmrTerminal(ctx.INTEGER()).toString()));
			case String:
				return new ArmrString(visitArmrTerminal(ctx.QUOTED_STRING()).toString().replace("\\\"", "\""));
			case Constant:
				return new ArmrConstant(ctx.constant().getText());
			case Float:
				return new ArmrFloat(Float.parseFloat(
						visitArmrTerminal(ctx.FLOAT()).toString()));
			case Dictionary:
				return visitArmrDictionary(ctx.dictionary());
			case List:
				return visitArmrList(ctx.list());
			case NVP:
				return visitArmrDictionaryNVP(ctx.dictionaryNVP());
		}

		return null;
	}

	private ArmrList visitArmrRequiresDeclaration(
			ArmrParser.RequiresDeclarationContext ctx) {
		return visitArmrParameterListDeclaration(
				ctx.parameterListDeclaration());
	}

	private void visitArmrRuleDeclaration(
			ArmrParser.RuleDeclarationContext ctx) {
		symbolTable = new ArmrSymbolTable<>();
		// The start name is inserted first. getArmrRuleStartName and the duplicate-key message in
		// ArmrSymbolTable both rely on it being the first entry. Any later name equal to an
		// earlier one throws.
		symbolTable.put(ctx.startName.getText(),
				visitArmrParameterListDeclaration(
						ctx.parameterListDeclaration()));
		// Nested rule names and source code keys share the table with the start name, so any
		// repeat of an earlier key throws InvalidArmrAppException.
		for(ArmrParser.NestedRuleDeclarationContext nestedRuleDeclarationContext : ctx.nestedRuleDeclaration()) {
			visitArmrNestedRuleDeclaration(nestedRuleDeclarationContext);
		}
		if(ctx.sourceCodeDeclaration() != null) {
			visitArmrSourceCodeDeclaration(ctx.sourceCodeDeclaration());
		}
	}


	private void visitArmrNestedRuleDeclaration(
			ArmrParser.NestedRuleDeclarationContext ctx) {
		// A rule with no parameters maps to the shared ArmrList.EMPTY rather than a fresh list.
		if(ctx.parameterListDeclaration().parameterList() == null) {
			symbolTable.put(
					ctx.IDENTIFIER().getText(), ArmrList.EMPTY);
		}else{
			symbolTable.put(
					ctx.IDENTIFIER().getText(),
					visitArmrParameterListDeclaration(
							ctx.parameterListDeclaration()));
		}
	}

	private ArmrObject visitArmrExpression(ArmrParser.ExpressionContext ctx) {
		// Mirrors visitArmrParameter for expression nodes. inferChild never reports NVP for an
		// expression, so that kind falls to the default null.
		switch(ArmrInterpreterUtils.inferChild(ctx)) {
			case Integer:
				return new ArmrInteger(Integer.parseInt(
						visitArmrTerminal(ctx.value().INTEGER()).toString()));
			case String:
				return new ArmrString(visitArmrTerminal(ctx.value().QUOTED_STRING()).toString().replace("\\\"", "\""));
			case Constant:
				return new ArmrConstant(ctx.constant().getText());
			case Float:
				return new ArmrFloat(Float.parseFloat(
						visitArmrTerminal(ctx.value().FLOAT()).toString()));
			case Dictionary:
				return visitArmrDictionary(ctx.dictionary());
			case List:
				return visitArmrList(ctx.list());
			default:
				return null;
		}
	}

	private ArmrList visitArmrList(
			ArmrParser.ListContext ctx) {
		return visitArmrExpressionList(
				ctx.expressionList());
	}

	private ArmrList visitArmrExpressionList(ArmrParser.ExpressionListContext ctx) {
		if(ctx == null) {
			return ArmrList.EMPTY;
		}
		List<ArmrObject> expressions = new ArrayList<>();
		for(ArmrParser.ExpressionContext expressionContext : ctx.expression()) {
			expressions.add(visitArmrExpression(expressionContext));
		}
		return new ArmrList(expressions.toArray(new ArmrObject[0]));
	}

	private ArmrNamedValue visitArmrDictionaryNVP(
			ArmrParser.DictionaryNVPContext ctx) {
		return new ArmrNamedValue(
				visitArmrNvpName(ctx.nvpName()),
				visitArmrNvpValue(ctx.nvpValue()));
	}

	private ArmrConstant visitArmrNvpName(
			ArmrParser.NvpNameContext ctx) {
		// The name becomes an ArmrConstant with quotes removed, and findArmrNamedValue matches
		// keys against it with equals.
		return new ArmrConstant(
			ArmrInterpreterUtils.stripQuotes(ctx.IDENTIFIER().getText()));
	}

	private ArmrObject visitArmrNvpValue(
			ArmrParser.NvpValueContext ctx) {
		return visitArmrExpression(
				ctx.expression());
	}

	private ArmrList visitArmrDictionary(
			ArmrParser.DictionaryContext ctx) {
		return visitArmrDictionaryNVPList(ctx.dictionaryNVPList());
	}

	/**
	 * Entries become ArmrNamedValue elements in source order; repeated names are all kept because
	 * nothing here checks for them.
	 */
	private ArmrList visitArmrDictionaryNVPList(
			ArmrParser.DictionaryNVPListContext ctx) {
		List<ArmrNamedValue> nvps = new ArrayList<>();
		for(ArmrParser.DictionaryNVPContext dictionaryNVPContext : ctx.dictionaryNVP()) {
			nvps.add(visitArmrDictionaryNVP(dictionaryNVPContext));
		}
		return new ArmrList(nvps.toArray(new ArmrNamedValue[0]));
	}

	private void visitArmrSourceCodeDeclaration(ArmrParser.SourceCodeDeclarationContext ctx) {
		// The CODE token text keys the declaration's parameter list, and the source text goes
		// under SOURCE_CODE_KEY. Both keys pass through the table's duplicate check.
		symbolTable.put(ctx.CODE().getText(),
				visitArmrParameterListDeclaration(ctx.parameterListDeclaration()));
		symbolTable.put(ArmrGeneralConstants.SOURCE_CODE_KEY.toString(),
				visitArmrSourceCode(ctx.sourceCode()));
	}

	private ArmrString visitArmrSourceCode(
			ArmrParser.SourceCodeContext ctx) {
		// ParserRuleContext.getText joins the text of the tokens under this node, so tokens the
		// lexer skips or hides are not part of the stored source.
		return new ArmrString(ctx.getText());
	}

	private ArmrString visitArmrTerminal(TerminalNode node) {
		return new ArmrString(ArmrInterpreterUtils.stripQuotes(node.getText()));
	}

	/**
	 * Relies on insertion-order iteration, as in ArmrSymbolTable, so the first key is the start
	 * name; it is lowercased, so MyRule gives myrule. An empty map makes next() throw
	 * NoSuchElementException.
	 */
	public static ArmrConstant getArmrRuleStartName(
			Map<String, ArmrObject> symbolTable) {

		return new ArmrConstant(
				symbolTable.keySet().iterator().next().toLowerCase());
	}

	private static boolean containsRuleWithSameName(List<ArmrRule> rulesList,
			ArmrString ruleName) {
		for (ArmrRule rule : rulesList) {
			if (rule.getRuleName().equals(ruleName)) {
				return true;
			}
		}
		return false;
	}

	private static boolean noRulesArePresent(List<ArmrRule> rules) {
		return rules.isEmpty();
	}
}
