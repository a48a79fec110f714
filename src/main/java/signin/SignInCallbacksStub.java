/*
 * Receiving end of the sign-in callback binder, which decodes incoming transactions by code. Only
 * code 8 reaches a method, onSignInResponse, which subclasses implement. For codes 3, 4, 6, 7 and
 * 9 the payload is read and then discarded. Any other code returns false so the transaction is not
 * treated as handled.
 */
package signin;

import android.os.Parcel;

import auth.AuthAccountRecord;
import binder.BinderStub;
import binder.ParcelUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

public abstract class SignInCallbacksStub extends BinderStub implements SignInCallbacks {
    public SignInCallbacksStub() {
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        switch (code) {
            case 3:
                AuthAccountRecord authAccountRecord = (AuthAccountRecord) ParcelUtils.readTypedObject(data, AuthAccountRecord.CREATOR);
                SignInIntentResult signInIntentResult = (SignInIntentResult) ParcelUtils.readTypedObject(data, SignInIntentResult.CREATOR);
                break;
            case 4:
            case 6:
                Status status = (Status) ParcelUtils.readTypedObject(data, Status.CREATOR);
                break;
            case 7:
                Status status2 = (Status) ParcelUtils.readTypedObject(data, Status.CREATOR);
                GoogleSignInAccount googleSignInAccount = (GoogleSignInAccount) ParcelUtils.readTypedObject(data, GoogleSignInAccount.CREATOR);
                break;
            case 8:
                SignInResponse signInResponse = (SignInResponse) ParcelUtils.readTypedObject(data, SignInResponse.CREATOR);
                this.onSignInResponse(signInResponse);
                break;
            case 9:
                AuthScopeList authScopeList = (AuthScopeList) ParcelUtils.readTypedObject(data, AuthScopeList.CREATOR);
                break;
            default:
                return false;
        }
        // Every recognised code, including those whose payload is ignored, gets an empty reply
        // with no exception, so the caller's transaction completes normally.
        reply.writeNoException();
        return true;
    }
}
