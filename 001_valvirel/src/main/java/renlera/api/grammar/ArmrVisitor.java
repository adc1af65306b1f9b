package renlera.api.grammar;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link renlera.api.grammar.ArmrParser ArmrParser}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public interface ArmrVisitor<T> extends ParseTreeVisitor<T> {
  /**
   * Visit a parse tree produced by {@link renlera.api.grammar.ArmrParser ArmrParser}.
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitApps(ArmrParser.AppsContext ctx);

  /**
   * Visit a parse tree produced by {@link renlera.api.grammar.ArmrParser ArmrParser}.
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitApp(ArmrParser.AppContext ctx);

  /**
   * Visit a parse tree produced by {@link renlera.api.grammar.ArmrParser ArmrParser}.
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitParameterListDeclaration(ArmrParser.ParameterListDeclarationContext ctx);

  /**
   * Visit a parse tree produced by {@link renlera.api.grammar.ArmrParser ArmrParser}.
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitParameterList(ArmrParser.ParameterListContext ctx);

  /**
   * Visit a parse tree produced by {@link renlera.api.grammar.ArmrParser ArmrParser}.
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitParameter(ArmrParser.ParameterContext ctx);

  /**
   * Visit a parse tree produced by {@link renlera.api.grammar.ArmrParser ArmrParser}.
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitRequiresDeclaration(ArmrParser.RequiresDeclarationContext ctx);

  /**
   * Visit a parse tree produced by {@link renlera.api.grammar.ArmrParser ArmrParser}.
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitRuleDeclaration(ArmrParser.RuleDeclarationContext ctx);

  /**
   * Visit a parse tree produced by {@link renlera.api.grammar.ArmrParser ArmrParser}.
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitNestedRuleDeclaration(ArmrParser.NestedRuleDeclarationContext ctx);

  /**
   * Visit a parse tree produced by {@link renlera.api.grammar.ArmrParser ArmrParser}.
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitExpression(ArmrParser.ExpressionContext ctx);

  /**
   * Visit a parse tree produced by {@link renlera.api.grammar.ArmrParser ArmrParser}.
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitList(ArmrParser.ListContext ctx);

  /**
   * Visit a parse tree produced by {@link renlera.api.grammar.ArmrParser ArmrParser}.
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitExpressionList(ArmrParser.ExpressionListContext ctx);

  /**
   * Visit a parse tree produced by {@link renlera.api.grammar.ArmrParser ArmrParser}.
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitDictionaryNVP(ArmrParser.DictionaryNVPContext ctx);

  /**
   * Visit a parse tree produced by {@link renlera.api.grammar.ArmrParser ArmrParser}.
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitNvpName(ArmrParser.NvpNameContext ctx);

  /**
   * Visit a parse tree produced by {@link renlera.api.grammar.ArmrParser ArmrParser}.
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitNvpValue(ArmrParser.NvpValueContext ctx);

  /**
   * Visit a parse tree produced by {@link renlera.api.grammar.ArmrParser ArmrParser}.
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitDictionary(ArmrParser.DictionaryContext ctx);

  /**
   * Visit a parse tree produced by {@link renlera.api.grammar.ArmrParser ArmrParser}.
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitDictionaryNVPList(ArmrParser.DictionaryNVPListContext ctx);

  /**
   * Visit a parse tree produced by {@link renlera.api.grammar.ArmrParser ArmrParser}.
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitSourceCodeDeclaration(ArmrParser.SourceCodeDeclarationContext ctx);

  /**
   * Visit a parse tree produced by {@link renlera.api.grammar.ArmrParser ArmrParser}.
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitValue(ArmrParser.ValueContext ctx);

  /**
   * Visit a parse tree produced by {@link renlera.api.grammar.ArmrParser ArmrParser}.
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitSourceCode(ArmrParser.SourceCodeContext ctx);

  /**
   * Visit a parse tree produced by {@link renlera.api.grammar.ArmrParser ArmrParser}.
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitConstant(ArmrParser.ConstantContext ctx);
}
