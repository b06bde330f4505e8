/*
 * Root unchecked exception of the library, in which each instance carries an ErrorCode. The create
 * method turns a code, a message and optional XML details into the matching subclass.
 */
package com.solnonia.vtlib.exception;

import org.w3c.dom.Element;

public class VtlibException extends RuntimeException {

    public VtlibException(ErrorCode code) {
        super();
        this.code = code;
    }

    public VtlibException(ErrorCode code, String message) {
        super(message);
        this.code = code;
    }

    public VtlibException(ErrorCode code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    /**
     * Mapped codes always get a fresh subclass and ignore ex, reading details from the element
     * where the subclass has fromXml. SessionTimeout drops the message. For example,
     * ObjectNotFound with ObjectType "Device" yields an ObjectNotFoundException of that type.
     */
    public static VtlibException create(ErrorCode errorCode, String message, Element detailsElement, VtlibException ex) {
        VtlibException exception = ex;
        switch (errorCode) {
            case InvalidOperation :
                exception = new InvalidOperationException(message);
                break;
            case ForeignKeyViolation :
                exception = ForeignKeyViolationException.fromXml(detailsElement, message);
                break;
            case UniqueConstraintViolation :
                exception = UniqueConstraintViolationException.fromXml(detailsElement, message);
                break;
            case InvalidProperty :
                exception = InvalidPropertyException.fromXml(detailsElement, message);
                break;
            case ObjectNotFound :
                exception = ObjectNotFoundException.fromXml(detailsElement, message);
                break;
            case AccessDenied :
                exception = new AccessDeniedException(message, null);
                break;
            case SessionTimeout :
                exception = new SessionTimeoutException();
                break;
            case InternalError :
            default :
                // For InternalError and any unmapped code, a non-null ex is returned unchanged.
                // Otherwise, QueryTimeout with "slow" and no ex becomes
                // CodedException(QueryTimeout, "slow").
                if (exception != null) break;
                exception = new CodedException(errorCode, message);
        }
        return exception;
    }

    public ErrorCode getCode() {
        return code;
    }

    /**
     * This null initializer runs before each constructor's body, so the code assigned there is
     * kept.
     */
    private ErrorCode code = null;
}
