/*
 * Abstract class with no members, carrying no state or behaviour of its own.
 */
package com.gardelor.streamer.addon.knox.Utils;

public abstract class EmptyContainerBase {
}
