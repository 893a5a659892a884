package com.welnobex.tourflow;

/**
 * Holds no members.
 */
public final /* synthetic */ class LocationHelper$$ExternalSyntheticBackportWithForwarding0 {
}
