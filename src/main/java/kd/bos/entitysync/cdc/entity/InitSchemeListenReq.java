/*
 * Mutable request bean describing the subscription relation to start: source database, log mode,
 * pull interval, thread, batch and temp-file limits, and a parameter string. Fields are only
 * stored and returned, with no checks on ranges or combinations, so PULL mode with pullInterval 0
 * is accepted here.
 */
package kd.bos.entitysync.cdc.entity;

/**
 * 启动CDC订阅或者拉取资源 请求参数
 */
public class InitSchemeListenReq {

    /** 订阅关系-标题*/
    private String title;
    /** 订阅关系-备注*/
    private String remark;
    /** CDC源服务-DataBase*/
    private String srcDB;
    /** 订阅关系-订阅类型（Subscribe,Pull 拉取）*/
    private LogModeEnum logMode;
    /** 订阅关系-拉取间隔*/
    private int pullInterval = 0;
    /** 订阅关系-最大线程数*/
    private Integer maxThreads = 5;
    /** 订阅关系-数据更新批次大小*/
    private int bufferSize = 0;
    /** 订阅关系-最大临时文件句柄数*/
    private int tmpFileHandles = 0;
    /** 订阅关系参数*/
    private String params;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getSrcDB() {
        return srcDB;
    }

    public void setSrcDB(String srcDB) {
        this.srcDB = srcDB;
    }

    public LogModeEnum getLogMode() {
        return logMode;
    }

    /**
     * logMode has no default and stays null until it is set.
     */
    public void setLogMode(LogModeEnum logMode) {
        this.logMode = logMode;
    }

    public int getPullInterval() {
        return pullInterval;
    }

    public void setPullInterval(int pullInterval) {
        this.pullInterval = pullInterval;
    }

    public Integer getMaxThreads() {
        return maxThreads;
    }

    /**
     * maxThreads is a boxed Integer starting at 5, so passing null here makes getMaxThreads return
     * null, while the primitive int fields always return a number, 0 unless set.
     */
    public void setMaxThreads(Integer maxThreads) {
        this.maxThreads = maxThreads;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public int getTmpFileHandles() {
        return tmpFileHandles;
    }

    public void setTmpFileHandles(int tmpFileHandles) {
        this.tmpFileHandles = tmpFileHandles;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }
}
