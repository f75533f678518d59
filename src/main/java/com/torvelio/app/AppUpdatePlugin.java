package com.torvelio.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Registered by MainActivity under the name "AppUpdate". Nothing in the app calls a method of it
 * yet, so it has none.
 */
@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {
}
