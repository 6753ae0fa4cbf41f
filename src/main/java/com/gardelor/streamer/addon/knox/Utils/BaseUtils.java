/*
 * Empty abstract class that declares no members for subclasses to inherit.
 */
package com.gardelor.streamer.addon.knox.Utils;

public abstract class BaseUtils {
}
