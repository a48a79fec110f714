package us.cytador.models;

import com.google.gson.annotations.Expose;

/**
 * API response error.
 */
public class ServiceError {

    @Expose
    public Integer code;

    @Expose
    public String title;

    @Expose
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
