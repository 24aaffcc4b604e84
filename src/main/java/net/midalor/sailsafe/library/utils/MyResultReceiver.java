/*
 * Passes each result delivered to this ResultReceiver on to the listener set with setListener. If
 * no listener is set, the result is dropped. The Handler given to the constructor chooses the
 * thread onReceiveResult runs on.
 */
package net.midalor.sailsafe.library.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class MyResultReceiver extends ResultReceiver {
  private ResultListener listener;

  public interface ResultListener {
    void onResult(int resultCode, Bundle resultData);
  }

  public MyResultReceiver(Handler handler) {
    super(handler);
  }

  public void setListener(ResultListener listener) {
    this.listener = listener;
  }

  @Override
  protected void onReceiveResult(int resultCode, Bundle resultData) {
    if (listener != null) {
      listener.onResult(resultCode, resultData);
    }
  }
}
