package obnonex.connectivity;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * An id and a secret sent as HTTP Basic authentication.
 */
public abstract class Credentials implements BasicAuthentication {

    private final String id;
    private final String password;

    protected Credentials(String id, String password) {
        this.id = id;
        this.password = password;
    }

    public String getId() {
        return id;
    }

    public String getPassword() {
        return password;
    }

    /**
     * "Basic " and the Base64 of "id:password"; a null part is sent as empty text.
     */
    @Override
    public String basicAuthFormat() {
        String pair = (id == null ? "" : id) + ":" + (password == null ? "" : password);
        return "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
    }
}
