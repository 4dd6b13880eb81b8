// Stand-in for the pjsua2 SIP stack (SWIG binding of the native pjproject library, not available here):
// vector of a call's media (SWIG vectors are java.util lists). The stand-in has no audio, so it is
// always empty.
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class CallMediaInfoVector extends ArrayList<CallMediaInfo> {
}
