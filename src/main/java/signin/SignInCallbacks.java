/*
 * Binder callback interface through which the sign-in service delivers a SignInResponse.
 */
package signin;

import android.os.IInterface;

public interface SignInCallbacks extends IInterface {
    public void onSignInResponse(SignInResponse signInResponse);
}
