/*
 * Holds a nested permission class with one custom permission string constant.
 */
package com.jy.eval;

public final class Manifest {

  public static final class permission {
    /** Used to push messages */
    public static final String JPUSH_MESSAGE = "com.cntaiping.tpi.newelp.permission.JPUSH_MESSAGE";
  }
}
