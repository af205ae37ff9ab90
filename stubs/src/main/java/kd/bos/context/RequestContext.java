// Stand-in of the host platform: the current user and org of the request; the runner sets them.
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private long userId = 1L;
    private long orgId = 100L;
    private long trace;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getOrgId() {
        return orgId;
    }

    /** Distinct per user action (each step of a run). */
    public String getTraceId() {
        return "trace-" + trace;
    }

    /** The runner's set-up of the request for a run. */
    public void setUp(long userId, long orgId) {
        this.userId = userId;
        this.orgId = orgId;
    }

    /** The runner starts a new user action. */
    public void nextTrace() {
        trace++;
    }
}
