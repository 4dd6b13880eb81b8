// Stand-in for the pjsua2 SIP stack (SWIG binding of the native pjproject library, not available here):
// logging settings of EpConfig.
package org.pjsip.pjsua2;

public class LogConfig {
    LogWriter writer;
    long level = 5;

    public void setWriter(LogWriter writer) { this.writer = writer; }

    public void setLevel(long level) { this.level = level; }
}
