package com.draratro.csx.execute.api.result;

/**
 * Result of a library call or a server reply.
 * Only the three library codes the Java code names are known (0x0C0101xx); other numbers give
 * UnknownError. A server error_code is the constant's name; other strings give
 * UndefinedErrorCodeFound.
 */
public enum ResultCode {

    Success,
    NetworkError,
    SocketTimeout,
    InternalServerError,
    UnderMaintenance,
    ServerOverloaded,
    TemporaryServerError,
    RequestTimeout,
    InvalidReqParam,
    InvalidReqBody,
    InvalidRequest,
    MethodNotAllowed,
    NotSupported,
    RequestTooLarge,
    ExceedServerUsn,
    NotAccessibleResource,
    CalInvalidParam,
    CalStateError,
    ComponentNotFound,
    UnknownClientError,
    SslServerCertificate,
    CalUnknownError,
    UndefinedErrorCodeFound,
    UnknownError,
    NotModified,
    AuthenticationFailed,
    AlreadyLoggedIn,
    UserDeleting,
    NotAuthenticated,
    SessionExpired,
    InvalidApiKey,
    ObjectIdConflict,
    PathNotFound,
    RepositoryModified,
    ObjectModified,
    Cancel,
    ApplicationWriteError,
    ApplicationReadError;

    /**
     * Maps a library status code; 0 is Success.
     */
    public static ResultCode fromStatusCode(final int statusCode) {
        switch (statusCode) {
            case 0:
                return Success;
            case 0x0C010105: // bad parameter
                return CalInvalidParam;
            case 0x0C010107: // API or account not available
                return CalStateError;
            case 0x0C010109: // general failure
                return CalUnknownError;
            default:
                return UnknownError;
        }
    }

    /**
     * Maps the error_code of a server reply.
     */
    public static ResultCode fromErrorCode(final String errorCode) {
        for (ResultCode code : values()) {
            if (code.name().equals(errorCode)) {
                return code;
            }
        }
        return UndefinedErrorCodeFound;
    }

    /**
     * Maps the error_code of the sign-in page's redirect.
     */
    public static ResultCode fromCode(final String code) {
        return fromErrorCode(code);
    }

}
