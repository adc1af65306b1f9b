/*
 * Expands an IPv4 CIDR rule parameter that carries a port part into one "address:port" entry for
 * each host address and port, with the original parameter first. Any other form is left to the
 * inherited NetworkParser parsing. PortRange supplies the ports and SubnetUtils lists the block's
 * addresses.
 */
package valvirel.core.jaf.parser;

import sylara.unsafe.Inaccessible;

import java.util.List;

import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.utils.SubnetUtils;

@Inaccessible
public class NetworkCIDRParser extends NetworkParser {

    public NetworkCIDRParser(String parameter) throws InvalidRuleException {
        super(parameter);
    }

    @Override
    public List<String> parse() throws InvalidRuleException {
        if (isParameterCidr(parameter)) {
            deriveParametersFromCidr();
            return derivedParameters;
        }
        return super.parse();
    }

    private static boolean isParameterCidr(String parameter) {
        return parameter.matches("\\d+\\.\\d+\\.\\d+\\.\\d+/\\d+\\:(\\d+|\\d+-\\d+|\\*)");
    }

    private void deriveParametersFromCidr() throws InvalidRuleException {

        String cidrPart = parameter;
        PortRange portRange = new PortRange("*");

        if (parameter.contains(":")) {
            String[] parts = parameter.split(":");
            cidrPart = parts[0];
            if (parts.length > 1) {
                portRange = new PortRange(parts[1]);
            }
        }

        derivedParameters.add(parameter); // original parameter is always added
        String[] addressList = getCidrAddresses(cidrPart);

        // Each address is paired with every port the range yields, address by address, so the list
        // grows as addresses times ports.
        for (int i = 0; i < addressList.length; i++) {
            for (String port : portRange) {
                derivedParameters.add(addressList[i] + ":" + port);
            }
        }
    }

    private static String[] getCidrAddresses(String parameter) {
        SubnetUtils subnetUtils = new SubnetUtils(parameter);
        // in case of a '/32' entry or '/31' entry, using all addresses instead:
        subnetUtils.setInclusiveHostCount(true);
        return subnetUtils.getInfo().getAllAddresses();
    }

}
