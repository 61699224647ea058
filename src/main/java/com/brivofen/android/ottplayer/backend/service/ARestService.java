/*
 * Base class for the REST services. Each service wraps its caller's WrapperCallback in a
 * ProxyCallback, which sorts every Retrofit response into a success, a 400 BadRequestException, or
 * a server error handled by ErrorBody subcode. Some subcodes report a SubCodeException, some start
 * a silent re-login with the stored credentials, one opens the session-limit screen, and the rest
 * show an error dialog whose button re-enqueues a clone of the call. The login flag and the list
 * of calls waiting on it are static, so every service and proxy shares them, and the login's
 * result replays or fails each waiting call.
 */
package com.brivofen.android.ottplayer.backend.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Pair;
import android.view.View;

import com.google.gson.Gson;
import com.brivofen.android.ottplayer.SessionLimitExceededActivity;
import com.brivofen.android.ottplayer.backend.rest.model.ErrorBody;
import com.brivofen.android.ottplayer.backend.rest.model.LoginResponse;
import com.brivofen.android.ottplayer.base.BaseApplication;
import com.brivofen.android.ottplayer.dialogfragments.ErrorDialogFragment;
import com.brivofen.android.ottplayer.helper.ServerTimeHelper;
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper;
import com.brivofen.android.ottplayer.managers.AuthenticationManager;
import com.brivofen.android.ottplayer.model.LoginDataWrapper;
import com.brivofen.android.ottplayer.utils.SecuredSharedPrefsHelper;

import java.util.ArrayList;
import java.util.function.Function;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class ARestService {

  /**
   * Only this status gets its error body parsed into a BadRequestException in onResponse; other
   * unsuccessful codes reach the callback as a generic RuntimeException.
   */
  public static final int BAD_REQUEST_CODE = 400;

  public static final String ERROR_MSG_DIALOG_FRAGMENT_TAG = "error_message_dialog_fargment_tag"; // NON-NLS

  /**
   * MHApi sets and clears this through registerContext and unregisterContext; while it is null, no
   * dialog is shown and failures go straight to the wrapped callback.
   */
  protected Activity activity;

  static public interface WrapperCallback<T> {
    void failure(Call<T> call, Throwable t);
    void success(T result);
  }

  /**
   * True from the start of a silent login until its callback runs; being static, one login covers
   * the proxies of every service.
   */
  private static boolean silentLoginInProgress;

  /**
   * Calls waiting on the running silent login: first re-enqueues a clone of the call and second
   * reports its failure. The login callback runs one side of each pair in insertion order, then
   * clears the list.
   */
  private static ArrayList<Pair<Runnable, Runnable>> callsToRetry = new ArrayList<Pair<Runnable, Runnable>>();

  /**
   * Inner rather than static, so it reads the enclosing service's activity when deciding whether
   * to show a dialog.
   */
  public class ProxyCallback<T> implements Callback<T> {

    WrapperCallback<T> realcallback;

    private boolean mShowErrorDialog;

    private boolean useDefaultErrorHandling;

    public ProxyCallback(WrapperCallback<T> realcallback) {
      this(realcallback, true);
    }

    public ProxyCallback(WrapperCallback<T> realcallback, boolean useDefaultErrorHandling) {
      // The dialog flag follows useDefaultErrorHandling, so turning default handling off also
      // turns dialogs off.
      this(realcallback, useDefaultErrorHandling, useDefaultErrorHandling);
    }

    public ProxyCallback(WrapperCallback<T> realcallback, boolean useDefaultErrorHandling, boolean showErrorDialog) {
      this.realcallback = realcallback;
      this.useDefaultErrorHandling = useDefaultErrorHandling;
      this.mShowErrorDialog = showErrorDialog;
    }

    @Override
    public void onResponse(final Call<T> call, final Response<T> response) {
      // Server-error handling applies only when the body is empty, the code is not 200 and default
      // handling is on; e.g. a 401 with no body goes to handleErrorFromServer, but with default
      // handling off it falls through to the branches below.
      if (response.body() == null && response.code() != 200 && useDefaultErrorHandling) {
        handleErrorFromServer(call, response);
      } else if (realcallback != null) {
        if (response.isSuccessful()) {
          realcallback.success(response.body());
        } else {
          if (response.code() == BAD_REQUEST_CODE) {
            ErrorBody errorBody = null;
            try {
              // A missing or unparsable error body leaves errorBody null, and the
              // BadRequestException is still raised, carrying null.
              errorBody = new Gson().fromJson(response.errorBody().string(), ErrorBody.class);
            } catch (Exception ignore) { }

            realcallback.failure(call, new BadRequestException(errorBody));
          } else {
            realcallback.failure(call, new RuntimeException("Something went wrong."));
          }
        }
      }
    }

    private void handleErrorFromServer(final Call<T> call, Response<T> response) {
      ErrorBody errorBody = null;
      String errorMessage;
      try {
        String strErrorBody = response.errorBody().string();
        errorBody = new Gson().fromJson(strErrorBody, ErrorBody.class);
      } catch (Exception e) {
        // DO NOTHING
      }

      // The HTTP reason phrase is the fallback message; a parsed error body replaces it with its
      // description.
      errorMessage = response.message();
      if (errorBody != null) {
        errorMessage = errorBody.getDescription();

        // Handle specific error codes here
        switch (errorBody.getSubcode()) {
          case 200003:
          case 200019:
            // The error dialog below may still be shown for these subcodes; without it the
            // callback has been told here.
            realcallback.failure(call, new SubCodeException(errorBody.getSubcode()));
            if (!mShowErrorDialog || activity == null) return;
            break;
          // These subcodes start or join a silent login; the callback hears nothing here and gets
          // only the retried call's result or the login failure.
          case 200004:
          case 200020:
            silentLogin(call);
            return;
          // The session-limit screen replaces the task; neither the callback nor a dialog is told.
          case 200021:
            goToSessionLimitExceeded();
            return;
          default:
            break;
        }
      }

      if (mShowErrorDialog && activity != null) {
        // A Retrofit call can be enqueued only once, so the retry clones it and reuses this proxy,
        // which sends the retried response through the same handling.
        showErrorDialog(errorMessage, "error", view -> call.clone().enqueue(ProxyCallback.this));
      } else if (realcallback != null) {
        realcallback.failure(call, new RuntimeException(errorMessage));
      }
    }

    @Override
    public void onFailure(final Call<T> call, Throwable t) {
      // Only canceled request can fail in silentLogin state
      if (silentLoginInProgress && call.isCanceled()) {
        Pair<Runnable, Runnable> retryLogic = new Pair<>(() -> call.clone().enqueue(ProxyCallback.this),
                                                         () -> realcallback.failure(call, t));
        callsToRetry.add(retryLogic);
        return;
      }

      if (mShowErrorDialog && activity != null) {
        // When a dialog is shown, the wrapped callback is not told about the failure. It only
        // hears about it later if the retry succeeds or fails. With no activity to show it, the
        // callback is told at once.
        showErrorDialog(t.getMessage(), "error", view -> call.clone().enqueue(ProxyCallback.this));
      } else if(realcallback != null){
        realcallback.failure(call, t);
      }
    }

    /**
     * Re-authenticates with the stored credentials, then retries the failed call. Only the first
     * caller logs in; a later caller that arrives while the flag is set queues a retry and
     * returns.
     */
    private void silentLogin(final Call<T> failedCall) {
      if (silentLoginInProgress) {
        // A queued call that loses the login gets a generic message, not the login's own error.
        Pair<Runnable, Runnable> retryLogic = new Pair<>(() -> failedCall.clone().enqueue(ProxyCallback.this),
                                                         () -> realcallback.failure(failedCall, new RuntimeException("Something went wrong.")));
        callsToRetry.add(retryLogic);
        return;
      }

      // The flag is set before the requests are cancelled, so the cancelled calls that reach
      // onFailure find it set and are queued rather than shown as errors.
      silentLoginInProgress = true;

      MHApi.getInstance().cancelAllRequests(); // Cancel all requests

      final Context context = BaseApplication.getAppContext();
      final SharedPreferences appsPreferences = SharedPreferencesHelper.getAppPrefs();

      String username = SecuredSharedPrefsHelper.INSTANCE.getSecureString("loginUsername", null, context, appsPreferences);
      String password = SecuredSharedPrefsHelper.INSTANCE.getSecureString("loginPassword", null, context, appsPreferences);

      WrapperCallback<LoginResponse> callback = new WrapperCallback<LoginResponse>() {
        @Override
        public void success(LoginResponse result) {
          LoginDataWrapper loginDataWrapper = new LoginDataWrapper(result.getData());
          // HeaderInterceptor reads this login data on each request, so the retries below carry
          // the new access token.
          AuthenticationManager.getInstance().setLoginData(loginDataWrapper);
          SecuredSharedPrefsHelper.INSTANCE.putSecureString("login_token", loginDataWrapper.getAccessToken(), context, appsPreferences);

          // expiresIn is multiplied by 1000 before it is added to the current server time; e.g.
          // expiresIn 3600 adds 3,600,000.
          long expire_time = ServerTimeHelper.getCurrentTime() + loginDataWrapper.getExpiresIn() * 1_000L;
          appsPreferences.edit().putLong("token_expire_time", expire_time).apply();

          // The flag is cleared before the retries go out, so a retry that hits a login subcode
          // again starts a new login instead of joining this finished one.
          silentLoginInProgress = false;
          failedCall.clone().enqueue(ProxyCallback.this);

          // Enqueue pending calls
          for (int i = 0; i < callsToRetry.size(); i++) {
            callsToRetry.get(i).first.run(); // Run on success
          }
          callsToRetry.clear();
        }

        @Override
        public void failure(Call<LoginResponse> call, Throwable t) {
          // Cleared first so that later failures can start another login.
          silentLoginInProgress = false;
          // The callback gets the login's failure.
          realcallback.failure(failedCall, t);
          // Remove pending calls from queue
          for (int i = 0; i < callsToRetry.size(); i++) {
            callsToRetry.get(i).second.run(); // Run on failure
          }
          callsToRetry.clear();
        }
      };

      // If no credentials are stored, the failed call and anything already queued fail as after
      // a failed login, and the flag is reset.
      if (username == null || password == null) {
        // Passing null does no harm, because failure uses failedCall and not its own call
        // argument.
        callback.failure(null, new RuntimeException("Something went wrong."));
        return;
      }

      MHApi.getInstance().login(callback, username, password, false);
    }
  }

  /**
   * Uses the application context, and a non-activity context needs FLAG_ACTIVITY_NEW_TASK;
   * FLAG_ACTIVITY_CLEAR_TASK clears the existing task first.
   */
  private void goToSessionLimitExceeded() {
    Context context = BaseApplication.getAppContext();

    Intent intent = new Intent(context, SessionLimitExceededActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

    context.startActivity(intent);
  }

  /**
   * Does nothing when no activity is registered; the callers tell the wrapped callback instead.
   */
  private void showErrorDialog(String errorMessage, String title, View.OnClickListener onClickListener) {
    if (activity != null) {
      ErrorDialogFragment fragment = ErrorDialogFragment.newInstance(errorMessage, title);
      // Not cancelable, so a back press or an outside touch cannot dismiss it.
      fragment.setCancelable(false);
      fragment.setOnErrorClickListener(onClickListener);
      fragment.show(activity.getFragmentManager(), ERROR_MSG_DIALOG_FRAGMENT_TAG);
    }
  }

  /**
   * Hands a Retrofit result of type R to a callback that expects it mapped to T; a failure is
   * passed on as it is.
   */
  protected <R, T> WrapperCallback<R> mapCallback(final WrapperCallback<T> callback, final Function<R, T> map) {
    return new WrapperCallback<R>() {
      @Override
      public void failure(Call<R> call, Throwable t) {
        callback.failure((Call) call, t);
      }

      @Override
      public void success(R result) {
        // An exception thrown by map escapes to whoever called success; it is not turned into a
        // failure.
        callback.success(map.apply(result));
      }
    };
  }

  void registerContext(Activity context) {
    activity = context;
  }

  void unregisterContext() {
    activity = null;
  }
}
