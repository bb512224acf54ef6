package com.aldetec.safeFS.devPay.basic;

import com.aldetec.safeFS.devPay.DevPayLocation;

/**
 * Marker subtype with no members; BasicDevPayLocationProvider matches this type to hand out its
 * file system manager.
 */
public class BasicDevPayLocation extends DevPayLocation
{
}
