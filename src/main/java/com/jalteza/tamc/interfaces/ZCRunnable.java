/*
 * Adds to Runnable a setter that takes a boxed Boolean, so callers may pass null.
 */
package com.jalteza.tamc.interfaces;

public interface ZCRunnable extends Runnable
{
    public void setRunFlag(Boolean runFlag);
}
