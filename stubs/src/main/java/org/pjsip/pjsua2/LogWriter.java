// Stand-in for the pjsua2 SIP stack (SWIG binding of the native pjproject library, not available here):
// the application's log sink; the Endpoint writes its log lines to it.
package org.pjsip.pjsua2;

public class LogWriter {

    public void write(LogEntry entry) {
    }

    public void delete() {
    }
}
