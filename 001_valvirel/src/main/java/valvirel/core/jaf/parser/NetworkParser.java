/*
 * Validates network rule parameters of the form address:ports and expands port ranges into one
 * entry per port. parse builds a NetworkAddress, which splits the text on the colon, requires the
 * address to be a literal IP or "*", and hands the port part to PortRange. parse then adds the
 * original parameter and, when PortRange reports a range, one "address:port" string for each value
 * its iterator yields. Any syntax error surfaces as an InvalidRuleException thrown while these
 * helpers are built.
 */
package valvirel.core.jaf.parser;

import sylara.unsafe.Inaccessible;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import valvirel.core.jaf.InvalidRuleException;

/**
 * Parser for network based rules with non CIDR arguments
 * This parser currently supports [network]:[port range] rule parameters.
 * A network can be an IP address or "*" if no network is specified.
 * Port ranges can be either specific port numbers or "*" if "any" is required.
 * A further range modifier of "-" is available.
 *
 */
@Inaccessible
public class NetworkParser extends ParameterParser{

	private NetworkAddress networkAddress;

	static final String COLON = ":";
	public static final String WILDCARD = "*";

	public NetworkParser(String parameter) throws InvalidRuleException {
		super(parameter);
	}

	@Override
	public List<String> parse() throws InvalidRuleException {
		// Must run before deriveParameters, which reads networkAddress; a malformed parameter
		// throws here, before anything is added to the list.
		networkAddress = new NetworkAddress(parameter);
		derivedParameters.add(parameter);

		deriveParameters();

		return derivedParameters;
	}

	private void deriveParameters() {
		PortRange portRange = networkAddress.getPortRange();
		if(portRange.isRange()){
			for (String port : portRange) {
				String derivedParameter = networkAddress.getIpAddressOrWildcard() + ":" + port;
				derivedParameters.add(derivedParameter);
			}
		}
	}
	
	private static class NetworkAddress{
		private String ipAddress;
		private String ipAddressWildcarded = WILDCARD; //Default Value if no IP address is supplied
		private PortRange portRange; 
		
		
		public NetworkAddress(String string) throws InvalidRuleException {
			portRange = new PortRange(WILDCARD); //By default the port range is wildcarded, unless set below
			
			if(!string.contains(COLON)){
				throw new InvalidRuleException("'<ip-address>:<port-number>' expected");
			}
			
			// Exactly one colon is allowed, so any address containing further colons yields more
			// than two elements and is rejected.
			String[] elements = string.split(COLON);
			if(elements.length != 2){
				throw new InvalidRuleException("'<ip-address>:<port-number>' expected");
			}
			String ipAddressString = elements[0];
			String portRangeString = elements[elements.length - 1];
			portRange = new PortRange(portRangeString);
			
			if(ipAddressString.equals(WILDCARD)){
				this.ipAddressWildcarded = ipAddressString;
			}else{
				if(!isIpAddress(ipAddressString)){
					throw new InvalidRuleException("invalid IP address");
				}
				this.ipAddress = ipAddressString;
			}
		}


		/**
		 * Accepts the string only if the resolved address prints back identically, which rules out
		 * host names; getByName may perform a name lookup for non-literal input.
		 */
		private boolean isIpAddress(String string) {
			try{
				InetAddress ip = InetAddress.getByName(string);
				//This is not an hostname
				if(!ip.getHostAddress().equals(string)){
					return false;
				}
				return true;
				
			}catch(UnknownHostException e){
				return false;
			}
		}


		public PortRange getPortRange() {
			return this.portRange;
		}

		private boolean hasIpAddress() {
			return this.ipAddress != null && this.ipAddress.length() != 0;
		}

		public String getIpAddressOrWildcard() {
			if(hasIpAddress()){
				return this.ipAddress;
			}
			return this.ipAddressWildcarded;
		}
	}
	
	protected static class PortRange implements Iterable<String>{
		private static final int MIN_PORT = 1;
		private static final int MAX_PORT = 65535;

		private int low;
		private int high;
		/**
		 * Zero means "not a single port", since valid ports start at 1; isRange and the iterator
		 * both rely on this marker.
		 */
		private int port = 0;
		private boolean wildcardPort = false;
		
		PortRange(String value) throws InvalidRuleException{
			if(WILDCARD.equals(value)){
				this.wildcardPort = true;
			}else{
				if(!value.contains("-")){
					this.port = getPortFromString(value);
				}else{
					String[] ports = value.split("-");
					if(ports.length != 2){
						throw new InvalidRuleException("Port range syntax invalid.");
					}
					this.low = getPortFromString(ports[0]);
					this.high = getPortFromString(ports[1]);
					// Bounds may be given in either order: "90-80" ends up as low 80, high 90.
					if(this.low > this.high){
						//Swap values;
						int temp = this.low;
						this.low = this.high;
						this.high = temp;
					}
				}
			}
		}
		
		/**
		 * Parses one port and throws InvalidRuleException for non-numeric text, non-canonical
		 * forms or values outside 1..65535.
		 */
		private int getPortFromString(String port) throws InvalidRuleException{
			int portValue;
			try{
				portValue = Integer.parseInt(port);
			}catch (NumberFormatException e){
				throw new InvalidRuleException("Ports must be valid integer values.");
			}
			// This round-trip comparison rejects text that parseInt accepts but that is not
			// canonical, e.g. "080" or "+80".
			if(!port.equals(String.valueOf(portValue))){
				throw new InvalidRuleException("Ports must be valid integer values");
			}
			if(!isValidPortNumber(portValue)){
				throw new InvalidRuleException("Port values must be within the range 1 - 65535.");
			}
			return portValue;
		}
		
		private boolean isValidPortNumber(int port){
			return port >= MIN_PORT && port <= MAX_PORT;
		}
		
		public boolean isRange() {
			return this.port == 0;
		}

		@Override
		public Iterator<String> iterator() {
			return new PortRangeIterator();
		}
	
		private class PortRangeIterator implements Iterator<String>{
			private boolean finished = false;
			/**
			 * Starts one below low so the first next() returns low; for a single or wildcard port,
			 * low stays 0 and is never used.
			 */
			private int nextPort = low - 1;
			@Override
			public boolean hasNext() {
				return !finished;
			}
	
			@Override
			public String next() {
				if(finished){
					throw new NoSuchElementException();
				}
				// A single port or a wildcard yields exactly one value and then ends the
				// iteration.
				if(port != 0){
					finished = true;
					return Integer.toString(port);
				}
				if(wildcardPort){
					finished = true;
					return WILDCARD;
				}
				// For "80-80", nextPort goes from 79 to 80, equals high, so exactly one value is
				// returned.
				nextPort++;
				if(nextPort == high){
					finished = true;
				}
				return Integer.toString(nextPort);
			}
	
			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		}
	}
}
