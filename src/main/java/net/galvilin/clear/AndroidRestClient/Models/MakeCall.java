/*
 * Records a call's two parties, its status, a duration and two flags. Only Status has both a
 * setter and a getter, so it is the one value code holding a MakeCall can read back. The other
 * fields are set-only.
 */
package net.galvilin.clear.AndroidRestClient.Models;

/**
 * Information about a call, sent when it ends or changes state.
 */
public class MakeCall {
    private String Caller;
    private String Receiver;
    private String Status;
    private long Duration;
    private boolean FromClear;
    private boolean ClearCall;

    public void setCaller(String caller) {
        Caller = caller;
    }

    public void setReceiver(String receiver) {
        Receiver = receiver;
    }

    public String getStatus() {
        return Status;
    }

    public void setStatus(String status) {
        Status = status;
    }

    public void setDuration(long duration) {
        Duration = duration;
    }

    public void setFromClear(boolean fromClear) {
        FromClear = fromClear;
    }

    public void setClearCall(boolean clearCall) {
        ClearCall = clearCall;
    }
}
