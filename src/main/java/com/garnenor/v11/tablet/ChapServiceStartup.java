package com.garnenor.v11.tablet;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface with one call, startChapService, which returns an int. Stub is the service
 * side: it reads the three strings from the incoming Parcel in the same order that Proxy writes
 * them, then replies with no exception and the int. asInterface gives callers the object itself
 * when it lives in their process, and otherwise a Proxy that marshals each call through transact.
 */
public interface ChapServiceStartup extends IInterface
{
  public int startChapService(String battery, String serialNo, String deviceName)
    throws RemoteException;

  public static abstract class Stub extends Binder
    implements ChapServiceStartup
  {
    private static final String DESCRIPTOR = "com.garnenor.v11.tablet.ChapServiceStartup";
    /**
     * Call code 1, which Proxy and onTransact must agree on.
     */
    static final int TRANSACTION_startChapService = 1;

    public Stub()
    {
      attachInterface(this, DESCRIPTOR);
    }

    public static ChapServiceStartup asInterface(IBinder binder)
    {
      if (binder == null)
        return null;
      // Within the same process the stub is returned directly, so calls skip Parcel marshalling.
      IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
      if ((localInterface != null) && ((localInterface instanceof ChapServiceStartup)))
        return (ChapServiceStartup)localInterface;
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
      case TRANSACTION_startChapService:
        // Rejects a Parcel whose interface token differs from DESCRIPTOR.
        data.enforceInterface(DESCRIPTOR);
        String battery = data.readString();
        String serialNo = data.readString();
        // Arguments are read left to right, so the third readString is deviceName; reordering
        // these reads would swap the values.
        int result = startChapService(battery, serialNo, data.readString());
        reply.writeNoException();
        reply.writeInt(result);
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
      implements ChapServiceStartup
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

      public int startChapService(String battery, String serialNo, String deviceName)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(battery);
          data.writeString(serialNo);
          data.writeString(deviceName);
          this.mRemote.transact(Stub.TRANSACTION_startChapService, data, reply, 0);
          // Rethrows an exception that the service wrote into the reply, before the int is read.
          reply.readException();
          return reply.readInt();
        }
        finally
        {
          // Both Parcels go back to the pool even when transact or readException throws.
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
