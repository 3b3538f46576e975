// Stand-in for the host platform's common error codes.
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode bOS = new ErrorCode("bos", "%s");
    public static final ErrorCode nullError = new ErrorCode("bos.nullError", "%s");
    public static final ErrorCode findPropertyFailed = new ErrorCode("bos.findPropertyFailed", "%s");
    public static final ErrorCode unsupportedConfigType = new ErrorCode("bos.unsupportedConfigType", "%s");
}
