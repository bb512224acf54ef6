/*
 * STAND-IN, not the real client: the Amazon licence service (ls.amazonaws.com, Amazon DevPay
 * desktop product activation) cannot be had. This stand-in never contacts a server and always
 * refuses activation, so "Safe Machine Storage" cannot be activated. Only the members that
 * com.aldetec.safeFS.devPay.DevPayLocationComponent calls exist.
 */
package com.amazonaws.ls;

import com.amazonaws.ls.model.ActivateDesktopProduct;
import com.amazonaws.ls.model.ActivateDesktopProductResponse;

public interface AmazonLS {

    ActivateDesktopProductResponse activateDesktopProduct(ActivateDesktopProduct request);

}
