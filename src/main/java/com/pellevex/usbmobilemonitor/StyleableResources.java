package com.pellevex.usbmobilemonitor;

public final class StyleableResources {
  /**
   * Entries are indexed by the constants below: on_src at 0 and off_src at 1. Keep them in step
   * with the array order.
   */
  public static final int[] OnOffImageButton = {
    0x7f010000, 0x7f010001
  };
  public static final int OnOffImageButton_off_src = 1;
  public static final int OnOffImageButton_on_src = 0;
}
