package remote;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base class for Binder proxies. Populates interface descriptor on each request.
 */
public abstract class RemoteProxy implements IInterface {

  private final IBinder remote;
  private final String descriptor;

  protected RemoteProxy(IBinder remote, String descriptor) {
    this.remote = remote;
    this.descriptor = descriptor;
  }

  /** Transacts and reads exception. Returns a reply, which must be recycled by the caller. */
  protected final Parcel transactAndReadException(int code, Parcel request) throws RemoteException {
    // The request is recycled in every case, so callers must not touch it after this call; the
    // reply is theirs to recycle unless a RuntimeException escapes.
    Parcel reply = Parcel.obtain();
    try {
      remote.transact(code, request, reply, 0);
      reply.readException();
      return reply;
    } catch (RuntimeException e) {
      reply.recycle();
      throw e;
    } finally {
      request.recycle();
    }
  }

  @Override
  public final IBinder asBinder() {
    return remote;
  }

  /** Returns a new request parcel that should be recycled by the caller. */
  protected final Parcel newRequestParcel() {
    Parcel request = Parcel.obtain();
    // The receiving stub checks this token against its descriptor before reading any arguments.
    request.writeInterfaceToken(descriptor);
    return request;
  }
}
