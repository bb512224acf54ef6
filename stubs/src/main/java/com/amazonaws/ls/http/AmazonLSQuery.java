/*
 * STAND-IN, not the real client: the Amazon licence service (ls.amazonaws.com, Amazon DevPay
 * desktop product activation) cannot be had. This stand-in never contacts a server and always
 * refuses activation, so "Safe Machine Storage" cannot be activated. Only the members that
 * com.aldetec.safeFS.devPay.DevPayLocationComponent calls exist.
 */
package com.amazonaws.ls.http;

import com.amazonaws.ls.AmazonLS;
import com.amazonaws.ls.AmazonLSConfig;
import com.amazonaws.ls.model.ActivateDesktopProduct;
import com.amazonaws.ls.model.ActivateDesktopProductResponse;

public class AmazonLSQuery implements AmazonLS {

    private final AmazonLSConfig config;

    public AmazonLSQuery(String awsAccessKeyId, String awsSecretAccessKey, AmazonLSConfig config) {
        this.config = config;
    }

    /**
     * Always refuses: the licence service is not available to this build.
     */
    @Override
    public ActivateDesktopProductResponse activateDesktopProduct(ActivateDesktopProduct request) {
        // Always throws, unlike the real client, which sends the request to the licence service.
        throw new IllegalStateException("Activation refused: the licence service "
            + (config == null ? "" : config.getServiceURL() + " ")
            + "is not available in this build (stand-in), so Safe Machine Storage cannot be activated.");
    }

}
