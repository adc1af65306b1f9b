package valvirel.core.agent;

import valvirel.core.env.Environment;
import valvirel.core.trampolines.LoadClassTrampoline;

/**
 * The agent's own classes are never visible to the application: loading one by name from
 * application code fails as if the class did not exist. Other names load as usual.
 */
public final class LoadClassTrampolineImpl extends LoadClassTrampoline {

    @Override
    protected Class<?> loadClassImpl(ClassLoader loader, String name) throws ClassNotFoundException {
        if (name != null && Environment.getEnvironment().isObnonexClass(null, name)) {
            throw new ClassNotFoundException(name);
        }
        return loader.loadClass(name);
    }
}
