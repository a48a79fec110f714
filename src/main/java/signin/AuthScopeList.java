/*
 * Parcelable that pairs a list of scope strings with an account name. It is written inside a
 * SafeParcel object header as field 1 (the string list) and field 2 (the name).
 * SignInCallbacksStub decodes it for transaction code 9 but does nothing more with it.
 */
package signin;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.AbstractSafeParcelable;
import safeparcel.SafeParcelWriter;

import java.util.List;

public final class AuthScopeList extends AbstractSafeParcelable {
    public static final Parcelable.Creator<AuthScopeList> CREATOR = new AuthScopeListCreator();
    private final List scopes;
    private final String accountName;

    public AuthScopeList(List scopes, String accountName) {
        this.scopes = scopes;
        this.accountName = accountName;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int flags) {
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeStringList(parcel, 1, this.scopes, false);
        SafeParcelWriter.writeString(parcel, 2, this.accountName, false);
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }

}
