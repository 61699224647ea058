/*
 * Lets a WrapperCallback drive a Failsafe AsyncExecution: subclasses implement success and failure
 * and call complete to end the execution, or retry to request another attempt.
 */
package com.brivofen.android.ottplayer.backend.service;

import net.jodah.failsafe.AsyncExecution;

public abstract class FailsafeWrapperCallback<T> implements ARestService.WrapperCallback<T> {

  private AsyncExecution asyncExecution;

  private FailsafeWrapperCallback() {};

  public FailsafeWrapperCallback(AsyncExecution asyncExecution) {
    this.asyncExecution = asyncExecution;
  }

  public void complete() {
    asyncExecution.complete();
  }

  public boolean complete(T result) { return asyncExecution.complete(result); };

  public boolean retry(Throwable t) {
    return asyncExecution.retryOn(t);
  }
}
