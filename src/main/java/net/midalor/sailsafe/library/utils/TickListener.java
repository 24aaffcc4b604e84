/*
 * An event listener with a single onTick callback that takes no arguments.
 */
package net.midalor.sailsafe.library.utils;

import java.util.EventListener;

public interface TickListener extends EventListener {
  void onTick();
}
