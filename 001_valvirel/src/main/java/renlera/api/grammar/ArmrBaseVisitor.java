/*
 * Each visit method passes its context to visitChildren from ANTLR's AbstractParseTreeVisitor, so
 * a subclass can override only the rules it needs and every other node still walks down into its
 * children. With the library defaults, visitChildren starts from null, visits each child in order
 * while shouldVisitNextChild allows, and keeps the last child's result. A node that is not
 * overridden therefore returns whatever its final child produced.
 */
package renlera.api.grammar;

import org.antlr.v4.runtime.tree.AbstractParseTreeVisitor;

/**
 * Default implementation of {@link renlera.api.grammar.ArmrVisitor ArmrVisitor}
 * that implements visitor pattern by visiting children of current node.
 *
 */
public class ArmrBaseVisitor<T> extends AbstractParseTreeVisitor<T> implements ArmrVisitor<T> {
  /**
   * An apps node with no children returns null under the defaults; otherwise it returns the result
   * of its last child.
   */
  @Override public T visitApps(ArmrParser.AppsContext ctx) {
    return visitChildren(ctx);
  }

  @Override public T visitApp(ArmrParser.AppContext ctx) {
    return visitChildren(ctx);
  }

  @Override public T visitParameterListDeclaration(ArmrParser.ParameterListDeclarationContext ctx) {
    return visitChildren(ctx);
  }

  @Override public T visitParameterList(ArmrParser.ParameterListContext ctx) {
    return visitChildren(ctx);
  }

  @Override public T visitParameter(ArmrParser.ParameterContext ctx) {
    return visitChildren(ctx);
  }

  @Override public T visitRequiresDeclaration(ArmrParser.RequiresDeclarationContext ctx) {
    return visitChildren(ctx);
  }

  @Override public T visitRuleDeclaration(ArmrParser.RuleDeclarationContext ctx) {
    return visitChildren(ctx);
  }

  @Override public T visitNestedRuleDeclaration(ArmrParser.NestedRuleDeclarationContext ctx) {
    return visitChildren(ctx);
  }

  @Override public T visitExpression(ArmrParser.ExpressionContext ctx) {
    return visitChildren(ctx);
  }

  @Override public T visitList(ArmrParser.ListContext ctx) {
    return visitChildren(ctx);
  }

  @Override public T visitExpressionList(ArmrParser.ExpressionListContext ctx) {
    return visitChildren(ctx);
  }

  @Override public T visitDictionaryNVP(ArmrParser.DictionaryNVPContext ctx) {
    return visitChildren(ctx);
  }

  @Override public T visitNvpName(ArmrParser.NvpNameContext ctx) {
    return visitChildren(ctx);
  }

  @Override public T visitNvpValue(ArmrParser.NvpValueContext ctx) {
    return visitChildren(ctx);
  }

  @Override public T visitDictionary(ArmrParser.DictionaryContext ctx) {
    return visitChildren(ctx);
  }

  @Override public T visitDictionaryNVPList(ArmrParser.DictionaryNVPListContext ctx) {
    return visitChildren(ctx);
  }

  @Override public T visitSourceCodeDeclaration(ArmrParser.SourceCodeDeclarationContext ctx) {
    return visitChildren(ctx);
  }

  @Override public T visitValue(ArmrParser.ValueContext ctx) {
    return visitChildren(ctx);
  }

  @Override public T visitSourceCode(ArmrParser.SourceCodeContext ctx) {
    return visitChildren(ctx);
  }

  /**
   * Token children go through visitTerminal, which returns null by default. A constant made only
   * of tokens therefore yields null unless this method or visitTerminal is overridden.
   */
  @Override public T visitConstant(ArmrParser.ConstantContext ctx) {
    return visitChildren(ctx);
  }
}
