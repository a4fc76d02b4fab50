package com.android.event;

/**
 * Posted on EventBus when a server list sync has finished.
 */
public class EventSync {
}
