package com.gardelor.streamer.addon.knox.Utils;

/**
 * The name most callers use for CrashLog's static logging.
 */
public abstract class DebugLog extends CrashLog {
}
