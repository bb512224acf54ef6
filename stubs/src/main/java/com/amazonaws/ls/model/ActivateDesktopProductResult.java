/*
 * STAND-IN, not the real client: the Amazon licence service (ls.amazonaws.com, Amazon DevPay
 * desktop product activation) cannot be had. This stand-in never contacts a server and always
 * refuses activation, so "Safe Machine Storage" cannot be activated. Only the members that
 * com.aldetec.safeFS.devPay.DevPayLocationComponent calls exist.
 */
package com.amazonaws.ls.model;

public class ActivateDesktopProductResult {

    private String awsAccessKeyId;
    private String secretAccessKey;
    private String userToken;

    public String getAWSAccessKeyId() {
        return awsAccessKeyId;
    }

    public String getSecretAccessKey() {
        return secretAccessKey;
    }

    public String getUserToken() {
        return userToken;
    }

}
