/*
 * STAND-IN, not the real client: the Amazon licence service (ls.amazonaws.com, Amazon DevPay
 * desktop product activation) cannot be had. This stand-in never contacts a server and always
 * refuses activation, so "Safe Machine Storage" cannot be activated. Only the members that
 * com.aldetec.safeFS.devPay.DevPayLocationComponent calls exist.
 */
package com.amazonaws.ls;

public class AmazonLSConfig {

    private String serviceURL;

    public String getServiceURL() {
        return serviceURL;
    }

    public void setServiceURL(String serviceURL) {
        this.serviceURL = serviceURL;
    }

}
