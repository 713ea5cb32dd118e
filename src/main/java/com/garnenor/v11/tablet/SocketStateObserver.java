/*
 * Binder IPC interface with a single call, clientSocketClosed, that takes no arguments and returns
 * a boolean from another process. asInterface picks the local Stub or a Proxy. The Proxy sends
 * only the interface token; onTransact checks it, calls the implementation and replies with a
 * no-exception marker followed by the result as an int.
 */
package com.garnenor.v11.tablet;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SocketStateObserver extends IInterface
{
  public boolean clientSocketClosed()
    throws RemoteException;

  public static abstract class Stub extends Binder
    implements SocketStateObserver
  {
    private static final String DESCRIPTOR = "com.garnenor.v11.tablet.SocketStateObserver";
    static final int TRANSACTION_clientSocketClosed = 1;

    public Stub()
    {
      attachInterface(this, DESCRIPTOR);
    }

    public static SocketStateObserver asInterface(IBinder binder)
    {
      if (binder == null)
        return null;
      // When an implementation is attached under DESCRIPTOR in this process it is returned
      // directly, so no Parcel is used.
      IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
      if ((localInterface != null) && ((localInterface instanceof SocketStateObserver)))
        return (SocketStateObserver)localInterface;
      return new Proxy(binder);
    }

    public IBinder asBinder()
    {
      return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      boolean handled = true;
      switch (code)
      {
      case TRANSACTION_clientSocketClosed:
        // The request holds nothing but the token, so this check is the only read from data.
        data.enforceInterface(DESCRIPTOR);
        boolean result = clientSocketClosed();
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        break;
      // report the descriptor
      case INTERFACE_TRANSACTION:
        reply.writeString(DESCRIPTOR);
        break;
      default:
        handled = super.onTransact(code, data, reply, flags);
      }
      return handled;
    }

    private static class Proxy
      implements SocketStateObserver
    {
      private IBinder mRemote;

      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }

      public IBinder asBinder()
      {
        return this.mRemote;
      }

      public boolean clientSocketClosed()
        throws RemoteException
      {
        // Starts true and is cleared only when the reply int is 0, so any nonzero value, not just
        // 1, means true.
        boolean result = true;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(Stub.TRANSACTION_clientSocketClosed, data, reply, 0);
          // Rethrows any exception the remote side wrote into the reply; it must run before
          // readInt because that marker comes first.
          reply.readException();
          int value = reply.readInt();
          if (value == 0)
            result = false;
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
    }
  }
}
