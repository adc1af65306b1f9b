/*
 * Forwards each call unchanged to the same-named static method of java.lang.Compiler and returns
 * its result, if any.
 */
package valvirel.host.lang;

import sylara.unsafe.Inaccessible;

@Inaccessible
public final class CompilerBackend {

	public static Object command(Object arg) {
		return Compiler.command(arg);
	}

	public static boolean compileClass(Class c){
		return Compiler.compileClass(c);
	}

	public static boolean compileClasses(String class_set){
		return Compiler.compileClasses(class_set);
	}

	public static void disable(){
		Compiler.disable();
	}
		
	public static void enable(){
		Compiler.enable();
	}
}
