/*
 * Builds host TrustAnchor objects from serialized inputs, with one factory per TrustAnchor
 * constructor: a CA name string or an encoded principal with a public key, or an encoded trusted
 * certificate, each with name constraints. HostSerialUtils performs the decoding, and the result
 * is exposed through the public anchor field.
 */
package valvirel.host.net.ssl;

import java.security.cert.TrustAnchor;

public class TrustAnchorBackend {

	public final TrustAnchor anchor;

	private TrustAnchorBackend(TrustAnchor anchor) { this.anchor = anchor; }

	public static TrustAnchorBackend init(String caName, KeyStruct pk, byte[] constraints) {
		TrustAnchor ta = new TrustAnchor(caName, HostSerialUtils.toPublicKey(pk), constraints);
		return new TrustAnchorBackend(ta);
	}

	public static TrustAnchorBackend init(byte[] encodedCaPrincipal, KeyStruct pk, byte[] constraints) {
		TrustAnchor ta = new TrustAnchor(HostSerialUtils.toX500Principal(encodedCaPrincipal),
			HostSerialUtils.toPublicKey(pk), constraints);
		return new TrustAnchorBackend(ta);
	}

	public static TrustAnchorBackend init(byte[] encodedTrustedCert, byte[] constraints) {
		TrustAnchor ta = new TrustAnchor(HostSerialUtils.toX509Certificate(encodedTrustedCert), constraints);
		return new TrustAnchorBackend(ta);
	}
}
