package obnonex;

/**
 * A product with a name and a version, as reported to the Management Console.
 */
public interface Semver {

    String productName();

    String version();
}
