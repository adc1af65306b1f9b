/*
 * A URLConnection whose methods hand each call to the URLConnectionBackend given at construction.
 * Timeouts, request properties, doInput and doOutput therefore live in the backend rather than in
 * the fields URLConnection keeps for them. Only the URL goes to the superclass, so inherited
 * methods that are not overridden work from URLConnection's own state. Getters return what the
 * backend returns, streams included, and this class adds no wrapping or caching.
 */
package valvirel.handle.net;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.Permission;
import java.util.List;
import java.util.Map;

import valvirel.host.net.URLConnectionBackend;

@Inaccessible
public class URLConnectionFrontend extends URLConnection {

    /**
     * Set once by the constructor and read by every forwarding method; it must be non-null, or
     * each of those methods throws NullPointerException.
     */
    URLConnectionBackend attachedBackend;
    public URLConnectionFrontend(URL url, URLConnectionBackend backend) {
        // URLConnection keeps this URL and returns it from getURL, which is not overridden.
        super(url);
        this.attachedBackend = backend;
    }

    @Override
    public void connect() throws IOException {
        // Opening is done entirely by the backend; the connected flag inherited from URLConnection
        // is not touched here.
        attachedBackend.connect();
    }

    @Override
    public void addRequestProperty(String field, String newValue) {
        attachedBackend.addRequestProperty(field, newValue);
    }

    @Override
    public boolean getAllowUserInteraction() {
        return attachedBackend.getAllowUserInteraction();
    }

    @Override
    public int getConnectTimeout() {
        return attachedBackend.getConnectTimeout();
    }

    @Override
    public Object getContent() throws IOException {
        return attachedBackend.getContent();
    }

    @Override
    public Object getContent(Class[] types) throws IOException {
        throw new AssertionError("not implemented yet");
    }

    @Override
    public String getContentEncoding() {
        return attachedBackend.getContentEncoding();
    }

    @Override
    public int getContentLength() {
        return attachedBackend.getContentLength();
    }

    @Override
    public String getContentType() {
        return attachedBackend.getContentType();
    }

    @Override
    public long getDate() {
        return attachedBackend.getDate();
    }

    @Override
    public boolean getDoInput() {
        return attachedBackend.getDoInput();
    }

    @Override
    public boolean getDoOutput() {
        return attachedBackend.getDoOutput();
    }

    @Override
    public long getExpiration() {
        return attachedBackend.getExpiration();
    }

    @Override
    public String getHeaderField(int name) {
        return attachedBackend.getHeaderField(name);
    }

    @Override
    public String getHeaderField(String name) {
        return attachedBackend.getHeaderField(name);
    }

    @Override
    public long getHeaderFieldDate(String field, long defaultValue) {
        return attachedBackend.getHeaderFieldDate(field, defaultValue); 
    }

    @Override
    public int getHeaderFieldInt(String field, int defaultValue) {
        return attachedBackend.getHeaderFieldInt(field, defaultValue);
    }

    @Override
    public String getHeaderFieldKey(int posn) {
        return attachedBackend.getHeaderFieldKey(posn);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        // Returned exactly as the backend gives it; this class makes no copy.
        return attachedBackend.getHeaderFields();
    }

    @Override
    public long getIfModifiedSince() {
        return attachedBackend.getIfModifiedSince();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // The stream comes straight from the backend, so reading from it or closing it acts on the
        // backend's stream.
        return attachedBackend.getInputStream();
    }

    @Override
    public long getLastModified() {
        return attachedBackend.getLastModified();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return attachedBackend.getOutputStream();
    }

    @Override
    public Permission getPermission() {
        throw new AssertionError("not implemented yet");
    }

    @Override
    public int getReadTimeout() {
        return attachedBackend.getReadTimeout();
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return attachedBackend.getRequestProperties();
    }

    @Override
    public String getRequestProperty(String name) {
        return attachedBackend.getRequestProperty(name);
    }

    @Override
    public boolean getUseCaches() {
        return attachedBackend.getUseCaches();
    }

    @Override
    public void setAllowUserInteraction(boolean allowuserinteraction) {
        attachedBackend.setAllowUserInteraction(allowuserinteraction);
    }

    @Override
    public void setConnectTimeout(int timeout) {
        // The timeout is forwarded unchecked, so any range check, such as URLConnection's own
        // rejection of negative values, is up to the backend.
        attachedBackend.setConnectTimeout(timeout);
    }

    @Override
    public void setDoInput(boolean doinput) {
        attachedBackend.setDoInput(doinput);
    }

    @Override
    public void setDoOutput(boolean dooutput) {
        attachedBackend.setDoOutput(dooutput);
    }

    @Override
    public void setIfModifiedSince(long ifmodifiedsince) {
        attachedBackend.setIfModifiedSince(ifmodifiedsince);
    }

    @Override
    public void setReadTimeout(int timeout) {
        attachedBackend.setReadTimeout(timeout);
    }

    @Override
    public void setRequestProperty(String field, String newValue) {
        attachedBackend.setRequestProperty(field, newValue);
    }

    /**
     * Unlike the other setters, this one forwards nothing, so getUseCaches keeps reporting the
     * backend's value whatever is passed here.
     */
    @Override
    public void setUseCaches(boolean usecaches) {
        // ignore
    }

    @Override
    public String toString() {
        // Gives the backend's text in place of URLConnection's usual class name and URL.
        return attachedBackend.toString();
    }
}
