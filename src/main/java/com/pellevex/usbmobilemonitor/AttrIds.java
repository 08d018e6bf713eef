package com.pellevex.usbmobilemonitor;

/**
 * Holds no members.
 */
public final class AttrIds {
}
