package com.jalteza.tamc.interfaces;

/**
 * Interface to manage the classes' inheritable structure.
 */
public interface ZCActivityLifecycle {
    /**
     * Only this activity variant declares storeContext. ZCFragmentLifecycle leaves it out.
     */
    void storeContext();
    void storeClassVariables();
    void initUIHandles();
    void initUIListeners();
    void formatUI();
}
