// Stand-in for the pjsua2 SIP stack (SWIG binding of the native pjproject library, not available here):
// QoS parameters of a TransportConfig.
package org.pjsip.pjsua2;

public class pj_qos_params {
    private short flags, dscp_val;

    public void setFlags(short flags) { this.flags = flags; }

    public void setDscp_val(short dscp_val) { this.dscp_val = dscp_val; }
}
