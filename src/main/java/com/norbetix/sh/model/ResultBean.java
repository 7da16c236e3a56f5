package com.norbetix.sh.model;

/**
 * Every API reply: status 0 is success, 1 means the sign-in is gone, any other status carries a
 * message for the user.
 */
public class ResultBean {
    private int status;
    private String message;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
