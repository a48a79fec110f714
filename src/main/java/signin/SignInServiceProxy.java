/*
 * Client-side proxy for the remote sign-in service. signIn writes the request as a typed object,
 * then the callbacks binder, and sends them as transaction 12 through RemoteProxy. The service
 * must read them in that same order. Answers come back through the callbacks, which
 * SignInCallbacksStub receives.
 */
package signin;

import binder.ParcelUtils;
import binder.RemoteProxy;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public final class SignInServiceProxy extends RemoteProxy implements IInterface {
    SignInServiceProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.signin.internal.ISignInService");
    }

    public final void signIn(AccountRequest accountRequest, SignInCallbacks signInCallbacks) throws RemoteException {
        Parcel data = this.obtainData();
        ParcelUtils.writeTypedObject(data, accountRequest);
        ParcelUtils.writeStrongBinder(data, signInCallbacks);
        this.transact(12, data);
    }

}
