/*
 * Reflection backend for one method parameter, either wrapping a host java.lang.reflect.Parameter
 * or standing for position param of a FakeMemberInfo. Queries on a real parameter go through
 * MethodAccess handles to Parameter's own methods; each handle is created on first use and shared
 * in a static field. Fake parameters answer with fixed values and take their type from the fake
 * member's parameter list.
 */
package valvirel.host.lang.reflect;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.AnnotatedElement;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ObjectAccess;

@Inaccessible
public final class ParameterBackend extends AnnotatedElementBackend
{
   /**
    * Shared ObjectAccess for java/lang/reflect/Parameter, created by the first real-parameter
    * constructor and used to cast each wrapped element.
    */
   private static    ObjectAccess parameterAccess;
   /**
    * Position within fakeMember's parameters; 0 for real parameters, where it is never consulted.
    */
   private final     int             fakeMemberParam;

   private static MethodAccess isNamePresent;
   private static MethodAccess getModifiers;
   private static MethodAccess<String> getName;
   private static MethodAccess<Class> getType;
   private static MethodAccess isImplicit;
   private static MethodAccess isSynthetic;
   private static MethodAccess isVarArgs;

   ParameterBackend(AnnotatedElement parameter) {
      super(parameter);
      if (parameterAccess == null)
         parameterAccess =
            new ObjectAccess(BuiltInSelfTest.REFLECTION, "java/lang/reflect/Parameter");

      parameterAccess.cast(parameter);
      this.fakeMemberParam = 0;
   }
   
   ParameterBackend(FakeMemberInfo fakeMember, int param) {
      super(fakeMember);
      this.fakeMemberParam = param;
      // The index must lie in 0 to length-1: with three parameter types, an index of 3 is reported
      // to the self-test and then rejected.
      if (param < 0 || param >= fakeMember.parameterTypes.length) {
         BuiltInSelfTest.REFLECTION.failIfEnabled("Invalid param index, param=" + param + ", total params=" + fakeMember.parameterTypes.length);
         throw new IllegalArgumentException();
      }
   }

   /**
    * Real parameters compare by their wrapped element, fake ones by fake member and index
    * together.
    */
   public boolean equals(ParameterBackend backend) {
      if(backend==null) return false;
      if(annotatedElement!=null) return annotatedElement.equals(backend.annotatedElement);
      else {
         return fakeMember.equals(backend.fakeMember) && (fakeMemberParam==backend.fakeMemberParam);
      }
   }

   @Override
   public boolean equals(Object obj) {
      return obj instanceof ParameterBackend && equals((ParameterBackend) obj);
   }

   @Override
   public int hashCode() {
      // XOR mixes in the index so that different parameters of one fake member usually hash apart,
      // while staying consistent with equals.
      if(annotatedElement!=null) return annotatedElement.hashCode();
      else                       return fakeMember.hashCode()^fakeMemberParam;
   }

   public boolean isNamePresent() {
      if(fakeMember!=null) return false;
      if (isNamePresent == null)
         isNamePresent = new MethodAccess<>(
            BuiltInSelfTest.REFLECTION, "java/lang/reflect/Parameter.isNamePresent()Z");
      return isNamePresent.invokeBoolean(annotatedElement);
   }
   public int getModifiers() {
      if(fakeMember!=null) return 0;
      if (getModifiers == null)
         getModifiers = new MethodAccess<>(
            BuiltInSelfTest.REFLECTION, "java/lang/reflect/Parameter.getModifiers()I");
      return getModifiers.invokeInt(annotatedElement);
   }
   public String getName()  {
      // Fake parameters get names built from their index, so parameter 2 is named "arg2".
      if(fakeMember!=null) return "arg"+fakeMemberParam;
      if (getName == null)
         getName = new MethodAccess<>(
            BuiltInSelfTest.REFLECTION, "java/lang/reflect/Parameter.getName()Ljava/lang/String;");
      return getName.invoke(annotatedElement);
   }
   public Class  getType()  {
      if(fakeMember!=null) return fakeMember.parameterTypes[fakeMemberParam];
      if (getType == null)
         getType = new MethodAccess<>(
            BuiltInSelfTest.REFLECTION, "java/lang/reflect/Parameter.getType()Ljava/lang/Class;");
      return getType.invoke(annotatedElement);
   }
   public boolean isImplicit() {
      if(fakeMember!=null) return false;
      if (isImplicit == null)
         isImplicit = new MethodAccess<>(
            BuiltInSelfTest.REFLECTION, "java/lang/reflect/Parameter.isImplicit()Z");
      return isImplicit.invokeBoolean(annotatedElement);
   }
   public boolean isSynthetic() {
      if(fakeMember!=null) return false;
      if (isSynthetic == null)
         isSynthetic = new MethodAccess<>(
            BuiltInSelfTest.REFLECTION, "java/lang/reflect/Parameter.isSynthetic()Z");
      return isSynthetic.invokeBoolean(annotatedElement);
   }
   public boolean isVarArgs() {
      if(fakeMember!=null) return false;
      if (isVarArgs == null)
         isVarArgs = new MethodAccess<>(
            BuiltInSelfTest.REFLECTION, "java/lang/reflect/Parameter.isVarArgs()Z");
      return isVarArgs.invokeBoolean(annotatedElement);
   }
}
