package us.cytador.models;

import app.api.ApiField;

/**
 * API response error.
 */
public class ServiceError {

    @ApiField
    public Integer code;

    @ApiField
    public String title;

    @ApiField
    public String message;

    /**
     * Builds errors made on the client, such as code 97 for a failed request.
     */
    public ServiceError(Integer code, String message) {
        this.code = code;
        this.message = message;
        this.title = null; // only get title for errors generated from server
    }

    public String getErrorMessage() {
        return message;
    }

    /**
     * A code of zero means no error. code must be non-null here.
     */
    public Boolean hasError() {
        return code != 0;
    }

}
