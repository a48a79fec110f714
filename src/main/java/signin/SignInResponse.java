/*
 * Parcelable reply from the sign-in service that bundles a status code, an AuthAccountRecord and a
 * SignInState. SignInCallbacksStub decodes it for transaction code 8 and passes it to
 * onSignInResponse, where the two getters expose the record and the state. writeToParcel emits
 * them as fields 1 to 3 inside a SafeParcel object header.
 */
package signin;

import auth.AuthAccountRecord;
import account.SignInState;

import safeparcel.AbstractSafeParcelable;
import safeparcel.SafeParcelWriter;

import android.os.Parcel;
import android.os.Parcelable;

public final class SignInResponse extends AbstractSafeParcelable {
    public static final Parcelable.Creator<SignInResponse> CREATOR = new SignInResponseCreator();
    private final SignInState state;
    private final AuthAccountRecord record;
    final int statusCode;

    SignInResponse(int statusCode, AuthAccountRecord record, SignInState state) {
        this.statusCode = statusCode;
        this.record = record;
        this.state = state;
    }

    public final AuthAccountRecord getRecord() {
        return this.record;
    }

    public final SignInState getState() {
        return this.state;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int flags) {
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, this.statusCode);
        SafeParcelWriter.writeParcelable(parcel, 2, this.record, flags, false);
        SafeParcelWriter.writeParcelable(parcel, 3, this.state, flags, false);
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }

}
