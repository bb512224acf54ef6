/*
 * Concrete S3 location that adds nothing to AbstractAmazonS3Location.
 */
package com.aldetec.amazonS3;

public class AmazonS3Location extends AbstractAmazonS3Location
{
}
