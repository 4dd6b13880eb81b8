// Stand-in for the pjsua2 SIP stack (SWIG binding of the native pjproject library, not available here):
// a media port.
package org.pjsip.pjsua2;

public class Media {
}
