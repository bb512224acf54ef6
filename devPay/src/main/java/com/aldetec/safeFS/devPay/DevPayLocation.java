package com.aldetec.safeFS.devPay;

import com.aldetec.amazonS3.AbstractAmazonS3Location;

/**
 * Location of a bucket reached through Amazon DevPay: the access keys and bucket of its base class
 * plus the DevPay product and user tokens sent with every request.
 */
public class DevPayLocation extends AbstractAmazonS3Location {
/**
 * Null until set. DevPayLocationComponent fills it from its own getProductToken().
 */
private String productToken;
/**
 * Null until set. DevPayLocationComponent fills it from the user token returned by activation.
 */
private String userToken;
/*****************************************************************************/
public String getProductToken() {
 return productToken;
}
/*****************************************************************************/
public void setProductToken(String productToken) {
 this.productToken = productToken;
}
/*****************************************************************************/
public String getUserToken() {
 return userToken;
}
/*****************************************************************************/
public void setUserToken(String userToken) {
 this.userToken = userToken;
}
/*****************************************************************************/
}
