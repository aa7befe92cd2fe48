/*
 * Declares four setup steps that an implementing class provides; nothing here enforces their call
 * order.
 */
package com.jalteza.tamc.interfaces;

public interface ZCFragmentLifecycle {
    void storeClassVariables();
    void initUIHandles();
    void initUIListeners();
    void formatUI();
}
