// Stand-in for the pjsua2 SIP stack (SWIG binding of the native pjproject library, not available here):
// vector of credentials (SWIG vectors are java.util lists).
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class AuthCredInfoVector extends ArrayList<AuthCredInfo> {
}
