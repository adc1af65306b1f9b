package obnonex.controller;

import obnonex.connectivity.Credentials;

/**
 * Node id and password given by the Management Console at registration.
 */
public final class NodeCredentials extends Credentials {

    public NodeCredentials(String id, String password) {
        super(id, password);
    }

    public boolean isNodeIdValid() {
        String id = getId();
        return id != null && id.length() != 0;
    }

    public boolean isPasswordValid() {
        String password = getPassword();
        return password != null && password.length() != 0;
    }

    public boolean areValid() {
        return isNodeIdValid() && isPasswordValid();
    }
}
