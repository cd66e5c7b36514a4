// Stand-in for the host platform: a business error shown to the user as its message.
package kd.bos.exception;

public class KDBizException extends KDException {

    public KDBizException(String message) {
        super(null, new ErrorCode("bizerror", message));
    }
}
