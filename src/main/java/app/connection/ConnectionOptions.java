/*
 * Holds the fluent options for TCP connections, extending the generic TransportOptions. Each
 * with-method sets one field and returns self() so calls chain. ConnectionFactory reads these
 * values when it builds a connection.
 */
package app.connection;

import app.transport.TransportOptions;

import javax.net.ssl.SSLContext;

public class ConnectionOptions extends TransportOptions<ConnectionOptions> {
    /**
     * The default goes to the socket factory that ConnectionFactory builds when no custom one is
     * given.
     */
    private int timeout = 60;
    private boolean checkCertificates = true;
    /**
     * Zero by default, which ConnectionFactory treats as not set.
     */
    private int preferredResumptionTime;
    /**
     * Null means the connection keeps its default SSL context.
     */
    private SSLContext sslContext;
    /**
     * Both stream management flags start off and are copied onto each connection ConnectionFactory
     * creates.
     */
    private boolean useStreamManagement = false;
    private boolean useStreamManagementResumption = false;

    public ConnectionOptions withStreamManagementResumption(boolean useStreamManagementResumption) {
        this.useStreamManagementResumption = useStreamManagementResumption;
        return self();
    }

    public int getPreferredResumptionTime() {
        return preferredResumptionTime;
    }

    public int getTimeout() {
        return timeout;
    }

    public SSLContext getSslContext() {
        return sslContext;
    }

    /**
     * Returns this concrete type, so inherited TransportOptions setters chain into the
     * with-methods here.
     */
    @Override
    protected ConnectionOptions self() {
        return this;
    }

    public boolean isCheckCertificates() {
        return checkCertificates;
    }

    public boolean isUseStreamManagementResumption() {
        return useStreamManagementResumption;
    }

    public boolean isUseStreamManagement() {
        return useStreamManagement;
    }

    public ConnectionOptions withCheckCertificates(boolean checkCertificates) {
        this.checkCertificates = checkCertificates;
        return self();
    }

    public ConnectionOptions withPreferredResumptionTime(int preferredResumptionTime) {
        this.preferredResumptionTime = preferredResumptionTime;
        return self();
    }

    public ConnectionOptions withTimeout(int timeout) {
        this.timeout = timeout;
        return self();
    }

    public ConnectionOptions withStreamManagement(boolean enableStreamManagement) {
        this.useStreamManagement = enableStreamManagement;
        return self();
    }
}
