/*
 * Binder IPC interface that reports a URL and a page-displayed flag to another process, with no
 * return value. The Proxy writes the URL, then the flag as an int. onTransact on the Stub side
 * reads them in that order, calls updateDisplaingUrl and answers with only a no-exception marker.
 */
package com.garnenor.v11.tablet;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface UpdateURL extends IInterface
{
  public void updateDisplaingUrl(String url, boolean pageDisplayed)
    throws RemoteException;

  public static abstract class Stub extends Binder
    implements UpdateURL
  {
    private static final String DESCRIPTOR = "com.garnenor.v11.tablet.UpdateURL";
    static final int TRANSACTION_updateDisplaingUrl = 1;

    public Stub()
    {
      attachInterface(this, DESCRIPTOR);
    }

    public static UpdateURL asInterface(IBinder binder)
    {
      if (binder == null)
        return null;
      IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
      if ((localInterface != null) && ((localInterface instanceof UpdateURL)))
        return (UpdateURL)localInterface;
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
      case TRANSACTION_updateDisplaingUrl:
        data.enforceInterface(DESCRIPTOR);
        String url = data.readString();
        // The flag is read inline after url to keep the Proxy's write order; 0 maps to false and
        // anything else to true.
        updateDisplaingUrl(url, data.readInt() != 0);
        reply.writeNoException();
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
      implements UpdateURL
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

      public String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }

      public void updateDisplaingUrl(String url, boolean pageDisplayed)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(url);
          data.writeInt(pageDisplayed ? 1 : 0);
          // Flags value 0 makes this a blocking call, so the caller waits until the remote
          // updateDisplaingUrl returns.
          this.mRemote.transact(Stub.TRANSACTION_updateDisplaingUrl, data, reply, 0);
          // Nothing is read after this, but the call still surfaces any exception the remote side
          // wrote.
          reply.readException();
        }
        finally
        {
          // Both Parcels return to the pool even when transact or readException throws.
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
