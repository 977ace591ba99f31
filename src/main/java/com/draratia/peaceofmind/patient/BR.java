package com.draratia.peaceofmind.patient;

/**
 * Ids of the bindable properties of the data-binding layouts. The Impl classes under databinding/
 * compare against the literal 1 for viewmodel, so these values must not change.
 */
public class BR {
  public static final int _all = 0;

  public static final int viewmodel = 1;
}
