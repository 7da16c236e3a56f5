/*
 * Defines every API endpoint as a constant URL. They are all built from one base address, read
 * from a system property when the interface is initialized.
 */
package com.norbetix.sh.network;

public interface NetAddress {
    // -Dsh.api=http://127.0.0.1:PORT/ points the app at another server (the stand-in in stubs/)
    String Head =  System.getProperty("sh.api", "https://api.service.example:81/");
    /**
     * Each endpoint appends a bare path here, so Head must end with a slash.
     */
    String HeadV1 = Head + "v1/";
    String login = HeadV1 + "user";

    String client = HeadV1 + "client";

    String clientType = HeadV1 + "client_type";
    String phoneType = HeadV1 + "phone_type";
    String callLog = HeadV1 + "call_log";
    String sms = HeadV1 + "captcha_sms";
    String smsExample = HeadV1 + "sms_template";
    String upgrade = HeadV1 + "upgrade";
    String product = HeadV1 + "product";
}
