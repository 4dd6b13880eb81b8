// Stand-in for the pjsua2 SIP stack (SWIG binding of the native pjproject library, not available here):
// vector of tone descriptions (SWIG vectors are java.util lists).
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class ToneDescVector extends ArrayList<ToneDesc> {
}
