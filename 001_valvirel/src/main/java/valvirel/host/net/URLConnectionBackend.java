package valvirel.host.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

/**
 * Host side of a Guest URLConnectionFrontend: every call is forwarded to the Host URLConnection.
 */
public class URLConnectionBackend {
    private final URLConnection connection;

    public URLConnectionBackend(URLConnection connection) {
        this.connection = connection;
    }

    public void connect() throws IOException {
        connection.connect();
    }

    public Map<String, List<String>> getHeaderFields() {
        return connection.getHeaderFields();
    }

    public Map<String, List<String>> getRequestProperties() {
        return connection.getRequestProperties();
    }

    public void addRequestProperty(String field, String newValue) {
        connection.addRequestProperty(field, newValue);
    }

    public boolean getAllowUserInteraction() {
        return connection.getAllowUserInteraction();
    }

    public int getConnectTimeout() {
        return connection.getConnectTimeout();
    }

    public Object getContent() throws IOException {
        return connection.getContent();
    }

    public String getContentEncoding() {
        return connection.getContentEncoding();
    }

    public int getContentLength() {
        return connection.getContentLength();
    }

    public String getContentType() {
        return connection.getContentType();
    }

    public long getDate() {
        return connection.getDate();
    }

    public boolean getDoInput() {
        return connection.getDoInput();
    }

    public boolean getDoOutput() {
        return connection.getDoOutput();
    }

    public long getExpiration() {
        return connection.getExpiration();
    }

    public String getHeaderField(int name) {
        return connection.getHeaderField(name);
    }

    public String getHeaderField(String name) {
        return connection.getHeaderField(name);
    }

    public long getHeaderFieldDate(String field, long defaultValue) {
        return connection.getHeaderFieldDate(field, defaultValue);
    }

    public int getHeaderFieldInt(String field, int defaultValue) {
        return connection.getHeaderFieldInt(field, defaultValue);
    }

    public String getHeaderFieldKey(int posn) {
        return connection.getHeaderFieldKey(posn);
    }

    public long getIfModifiedSince() {
        return connection.getIfModifiedSince();
    }

    public InputStream getInputStream() throws IOException {
        return connection.getInputStream();
    }

    public long getLastModified() {
        return connection.getLastModified();
    }

    public OutputStream getOutputStream() throws IOException {
        return connection.getOutputStream();
    }

    public int getReadTimeout() {
        return connection.getReadTimeout();
    }

    public String getRequestProperty(String name) {
        return connection.getRequestProperty(name);
    }

    public boolean getUseCaches() {
        return connection.getUseCaches();
    }

    public void setAllowUserInteraction(boolean allowuserinteraction) {
        connection.setAllowUserInteraction(allowuserinteraction);
    }

    public void setConnectTimeout(int timeout) {
        connection.setConnectTimeout(timeout);
    }

    public void setDoInput(boolean doinput) {
        connection.setDoInput(doinput);
    }

    public void setDoOutput(boolean dooutput) {
        connection.setDoOutput(dooutput);
    }

    public void setIfModifiedSince(long ifmodifiedsince) {
        connection.setIfModifiedSince(ifmodifiedsince);
    }

    public void setReadTimeout(int timeout) {
        connection.setReadTimeout(timeout);
    }

    public void setRequestProperty(String field, String newValue) {
        connection.setRequestProperty(field, newValue);
    }

    public String toString() {
        return connection.toString();
    }
}
