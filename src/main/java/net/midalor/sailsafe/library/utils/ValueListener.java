/*
 * An event listener that is handed one int through onValue.
 */
package net.midalor.sailsafe.library.utils;

import java.util.EventListener;

public interface ValueListener extends EventListener {
  void onValue(int value);
}
