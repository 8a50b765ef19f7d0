package com.renratia.mobile.symphony.locator;

/**
 * @brief Interface to implement to get notified on new LocatorInfo found.
 */
public interface ILocatorClientListener
{
    /**
     * @brief Notify new LocatorInfo object found.
     * @param locatorInfo The newly found LocatorInfo.
     */
    void notifyNewItemAdd(LocatorInfo locatorInfo);
}
