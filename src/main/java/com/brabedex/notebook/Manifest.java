/*
 * Exposes the app's custom MIPUSH_RECEIVE permission name as a compile-time constant.
 */
package com.brabedex.notebook;

public final class Manifest {
  public static final class permission {
    public static final String MIPUSH_RECEIVE="com.brabedex.notebook.permission.MIPUSH_RECEIVE";
  }
}
