package renlera.impl.constants;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.core.ArmrRuleType;
import renlera.api.http.ArmrHttpFeaturePattern;
import renlera.api.http.ArmrHttpIOType;

import java.util.Arrays;
import java.util.List;

public final class ArmrHttpConstants extends ArmrGeneralConstants
{
	public static final ArmrConstant HTTP_KEY = ArmrRuleType.HTTP.getName();

	/** request(paths: ["/login", "/app/*"]) */
	public static final ArmrConstant REQUEST_KEY = ArmrHttpIOType.REQUEST.getName();
	public static final ArmrConstant PATHS_KEY = new ArmrConstant( "paths" );

	/** The declarations that select the feature of a rule. */
	public static final ArmrConstant XSS_KEY = ArmrHttpFeaturePattern.XSS.getName();
	public static final ArmrConstant CSRF_KEY = ArmrHttpFeaturePattern.CSRF.getName();
	public static final ArmrConstant OPEN_REDIRECT_KEY = ArmrHttpFeaturePattern.OPEN_REDIRECT.getName();
	public static final ArmrConstant AUTHENTICATE_KEY = ArmrHttpFeaturePattern.AUTHENTICATE.getName();
	public static final ArmrConstant VALIDATE_KEY = ArmrHttpFeaturePattern.INPUT_VALIDATION.getName();
	public static final ArmrConstant INJECTION_KEY = ArmrHttpFeaturePattern.RESPONSE_HEADER_INJECTION.getName();

	/** open-redirect(exclude: subdomains) and csrf(..., exclude: ["/public/*"]) */
	public static final ArmrConstant EXCLUDE_KEY = new ArmrConstant( "exclude" );
	public static final ArmrConstant SUBDOMAINS_KEY = new ArmrConstant( "subdomains" );
	/** csrf(same-origin, hosts: ["www.example.com"]) */
	public static final ArmrConstant HOSTS_KEY = new ArmrConstant( "hosts" );

	/** validate(parameters: ["id"], matchers: [integer], regex: "...", omit: ["..."]) */
	public static final ArmrConstant MATCHERS_KEY = new ArmrConstant( "matchers" );
	public static final ArmrConstant REGEX_KEY = new ArmrConstant( "regex" );
	public static final ArmrConstant OMIT_KEY = new ArmrConstant( "omit" );

	/** Declarations of an ARMR 1.x http rule: request(...), validate(...) and action(...). */
	public static final ArmrList VALID_HTTP_SYMBOL_TABLE_KEYS = new ArmrList( HTTP_KEY, REQUEST_KEY, VALIDATE_KEY, ACTION_KEY );

	/** Actions a 1.x method validation rule may take. */
	public static final List<ArmrConstant> HTTP_CSRF_AND_METHOD_VALIDATION_SUPPORTED_ACTION_TYPES =
			Arrays.asList( PROTECT_KEY, DETECT_KEY );
}
