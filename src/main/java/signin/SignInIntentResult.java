/*
 * Parcelable holding a status code, an activity result code and an optional result Intent. These
 * are written in order as fields 1, 2 and 3 inside a SafeParcel object header. SignInCallbacksStub
 * decodes one for transaction code 3, together with an AuthAccountRecord, and then drops both.
 */
package signin;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.AbstractSafeParcelable;
import safeparcel.SafeParcelWriter;

public final class SignInIntentResult extends AbstractSafeParcelable {
    public static final Parcelable.Creator<SignInIntentResult> CREATOR = new SignInIntentResultCreator();
    private Intent resultData;
    private int resultCode;
    final int statusCode;

    SignInIntentResult(int statusCode, int resultCode, Intent resultData) {
        this.statusCode = statusCode;
        this.resultCode = resultCode;
        this.resultData = resultData;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int flags) {
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, this.statusCode);
        SafeParcelWriter.writeInt(parcel, 2, this.resultCode);
        SafeParcelWriter.writeParcelable(parcel, 3, this.resultData, flags, false);
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }

}
