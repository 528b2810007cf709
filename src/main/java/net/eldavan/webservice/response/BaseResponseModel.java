package net.eldavan.webservice.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Fields of every server reply: whether the call worked and the server's message.
 */
@SuppressWarnings("serial")
public class BaseResponseModel implements Serializable {

    // API element names
    @SerializedName("Success")
    private boolean success;

    @SerializedName("Message")
    private String message;

    /**
     * Gson uses this constructor; success stays false unless the reply sets it.
     */
    public BaseResponseModel() {
        // Default constructor
    }

    /**
     * Builds a reply locally, without the server.
     */
    public BaseResponseModel(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    /**
     * False when the reply has no "Success" key.
     */
    public boolean isSuccess() {
        return success;
    }

    /**
     * Null when the reply has no "Message".
     */
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // The simple class name tells which reply type is logged.
        return getClass().getSimpleName() + " [success=" + success + ", message=" + message + "]";
    }
}
