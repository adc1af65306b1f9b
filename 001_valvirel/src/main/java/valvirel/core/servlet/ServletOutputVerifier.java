package valvirel.core.servlet;

/**
 * A verifier built around one servlet or JSP output object. {@link #getVerifiedOutput()} gives the
 * object handed to the application in place of the original output.
 */
interface ServletOutputVerifier {

  Object getVerifiedOutput();
}
