// Stand-in for the host platform's request context, one per thread.
package kd.bos.context;

public class RequestContext {

    static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String accountId;
    private String tenantId;
    private String traceId;

    public static RequestContext create() {
        return new RequestContext();
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
