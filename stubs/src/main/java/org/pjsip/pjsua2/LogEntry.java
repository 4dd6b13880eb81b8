// Stand-in for the pjsua2 SIP stack (SWIG binding of the native pjproject library, not available here):
// a log line handed to the LogWriter.
package org.pjsip.pjsua2;

public class LogEntry {
    private final int level;
    private final String msg;

    LogEntry(int level, String msg) {
        this.level = level;
        this.msg = msg;
    }

    public String getMsg() { return msg; }
}
