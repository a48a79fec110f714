/*
 * Parcelable request carrying a status code and the sign-in options. writeToParcel writes, inside
 * a SafeParcel object header, field 1 as the int status code and field 2 as the nested options
 * parcelable, then finishes the header. SignInServiceProxy.signIn sends it to the service.
 */
package signin;

import account.SignInOptions;

import safeparcel.AbstractSafeParcelable;
import safeparcel.SafeParcelWriter;

import android.os.Parcel;
import android.os.Parcelable;

public final class AccountRequest extends AbstractSafeParcelable {
    public static final Parcelable.Creator<AccountRequest> CREATOR = new AccountRequestCreator();
    final SignInOptions account;
    final int statusCode;

    AccountRequest(int statusCode, SignInOptions account) {
        this.statusCode = statusCode;
        this.account = account;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int flags) {
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, this.statusCode);
        SafeParcelWriter.writeParcelable(parcel, 2, this.account, flags, false);
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }

}
