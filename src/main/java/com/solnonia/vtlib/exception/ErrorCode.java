/*
 * Assigns a numeric code to each error kind and maps an incoming number back to a constant.
 * VtlibException.create and the exception subclasses choose their kind from these constants, and
 * getCode and fromCode convert between constant and number.
 */
package com.solnonia.vtlib.exception;

public enum ErrorCode {
    OutdatedAppException(300),
    XmlParsingException(400),
    ParsingException(410),
    InternalError(500),
    InvalidObject(1000),
    ConstraintViolation(1001),
    DataIntegrityViolation(1002),
    ForeignKeyViolation(1003),
    UniqueConstraintViolation(1004),
    InvalidProperty(1005),
    InvalidOperation(11000),
    InvalidRule(1100),
    InvalidParameterValue(1101),
    InvalidParameterType(1102),
    QueryTimeout(1200),
    InvalidModule(1300),
    InvalidName(2000),
    InvalidVbusData(2001),
    ObjectNotFound(3000),
    ObjectFound(3100),
    InvalidId(4000),
    CreateError(5000),
    CreateErrorNoClassDefFound(5001),
    AccountCreationError(5010),
    MultipleObjectsFound(6000),
    ParameterRequired(7000),
    AccessDenied(8000),
    AccessDeniedLicenseExpired(8100),
    AccessDeniedNoLicense(8200),
    InvalidFunctionCall(9000),
    InvalidAccount(10000),
    UserNotLoggedIn(11000),
    UserNotFound(11001),
    UnsupportedOperation(12000),
    SessionTimeout(13000),
    AuthenticationError(13100),
    EulaNotAcceptedError(13200),
    EmailNotVerified(13300),
    DashboardOutOfDate(14000),
    CommunicationError(15000),
    IoError(15001),
    InvalidVerificationToken(16000),
    InvalidVisibilitySet(17000),
    NoValidVisibilitySet(18000),
    GeocodingError(19000),
    Timeout(19100),
    RequestExecutionError(19101),
    InterruptedError(19102),
    BatchApplicationError(19200),
    SqlError(19201),
    ReportError(19300),
    VbusException(20000);

    /**
     * Scans the constants in declaration order and returns the first whose code matches, so
     * fromCode(3000) gives ObjectNotFound. A number no constant carries, such as 42, falls back to
     * InternalError instead of failing.
     */
    public static ErrorCode fromCode(int code) {
        for(ErrorCode ec : values()) {
            if(ec.getCode() == code) return ec;
        }
        return InternalError;
    }

    private int fallbackCode = 500;
    /**
     * Set only by the constructor; this is the number getCode returns.
     */
    private int code;

    ErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
