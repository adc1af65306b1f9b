package valvirel.core.env;

/**
 * Marks the class loaders that belong to the agent; classes they define are agent classes.
 */
public interface ValvirelClassLoader {
}
