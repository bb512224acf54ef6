package com.aldetec.safeFS.devPay.basic;

import com.aldetec.safeFS.devPay.DevPayLocation;

/**
 * Marker subtype with no members; the provider below matches this exact type to hand out its file
 * system manager.
 */
public class BasicDevPayLocation extends DevPayLocation
{
}
