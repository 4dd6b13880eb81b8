// Stand-in for the pjsua2 SIP stack (SWIG binding of the native pjproject library, not available here):
// settings of a SIP transport.
package org.pjsip.pjsua2;

public class TransportConfig {
    private pj_qos_type qosType;
    private final pj_qos_params qosParams = new pj_qos_params();
    private long port;

    public void setQosType(pj_qos_type qosType) { this.qosType = qosType; }

    public pj_qos_params getQosParams() { return qosParams; }

    public void setPort(long port) { this.port = port; }
}
