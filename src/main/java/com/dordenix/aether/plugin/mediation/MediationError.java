/*
 * Holds one provider failure as a status code, numeric error code, reference id, message and
 * optional cause. Each is set once by a constructor and read by a getter; the four-argument form
 * leaves the cause null.
 */
package com.dordenix.aether.plugin.mediation;

/*
 * Represents an error that occurred within a Mediation Provider
 */
public class MediationError {
    private int mStatusCode;
    /**
     * The AdMob provider widens the SDK's int error code into this field and passes 0 as the
     * status.
     */
    private long mErrCode;
    private String mRefId;
    private String mMsg;
    private Throwable mCause;

    public MediationError(int statusCode, long errCode, String refId, String msg)
    {
        mStatusCode = statusCode;
        mErrCode = errCode;
        mRefId = refId;
        mMsg = msg;
    }

    public MediationError(int statusCode, long errCode, String refId, String msg, Throwable cause)
    {
        mStatusCode = statusCode;
        mErrCode = errCode;
        mRefId = refId;
        mMsg = msg;
        mCause = cause;
    }

    public int getStatusCode()
    {
        return mStatusCode;
    }

    public long getErrCode() { return mErrCode; }

    public String getRefId() { return mRefId; }

    public String getMsg() { return mMsg; }

    public Throwable getCause() { return mCause; }
}
