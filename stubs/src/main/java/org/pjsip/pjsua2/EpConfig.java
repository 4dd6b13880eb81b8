// Stand-in for the pjsua2 SIP stack (SWIG binding of the native pjproject library, not available here):
// library settings passed to Endpoint.libInit.
package org.pjsip.pjsua2;

public class EpConfig {
    private final UaConfig uaConfig = new UaConfig();
    private final LogConfig logConfig = new LogConfig();

    public UaConfig getUaConfig() { return uaConfig; }

    public LogConfig getLogConfig() { return logConfig; }
}
