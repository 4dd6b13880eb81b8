// Stand-in for the pjsua2 SIP stack (SWIG binding of the native pjproject library, not available here):
// parameter of Call.onCallState; the new state is read with Call.getInfo().
package org.pjsip.pjsua2;

public class OnCallStateParam {
}
