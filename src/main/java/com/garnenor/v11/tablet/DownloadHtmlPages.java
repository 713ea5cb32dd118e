/*
 * Defines a Binder IPC call that passes a download job (flags, a form URL, page count, idle limit,
 * URL list and progress URL) to another process and returns a boolean. asInterface gives callers
 * either the local Stub or a Proxy. The Proxy writes the arguments into a Parcel, and the
 * service's Stub subclass reads them back in onTransact and calls the real method. Both sides must
 * write and read in the same order, because a Parcel carries no field names.
 */
package com.garnenor.v11.tablet;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface DownloadHtmlPages extends IInterface
{
  public boolean downloadConfigData(boolean showHelp, boolean[] noScroll, String formUrl, int pageCount, int maxIdleTime, String[] urlsToDownload, String progressUrl)
    throws RemoteException;

  public static abstract class Stub extends Binder
    implements DownloadHtmlPages
  {
    /**
     * The Proxy writes this as the interface token and enforceInterface checks it, so both
     * processes must hold the identical string; asInterface also uses it as the key for the local
     * lookup.
     */
    private static final String DESCRIPTOR = "com.garnenor.v11.tablet.DownloadHtmlPages";
    static final int TRANSACTION_downloadConfigData = 1;

    public Stub()
    {
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * A null binder gives null. An object attached under DESCRIPTOR in this process is returned as
     * it is, so its calls skip parceling; any other binder is wrapped in a new Proxy.
     */
    public static DownloadHtmlPages asInterface(IBinder binder)
    {
      if (binder == null)
        return null;
      IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
      if ((localInterface != null) && ((localInterface instanceof DownloadHtmlPages)))
        return (DownloadHtmlPages)localInterface;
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
      case TRANSACTION_downloadConfigData:
        data.enforceInterface(DESCRIPTOR);
        // Booleans travel as ints: the Proxy writes 1 or 0, and any nonzero value reads back as
        // true.
        boolean showHelp = data.readInt() != 0;
        boolean[] noScroll = data.createBooleanArray();
        String formUrl = data.readString();
        int pageCount = data.readInt();
        int maxIdleTime = data.readInt();
        String[] urlsToDownload = data.createStringArray();
        String progressUrl = data.readString();
        boolean result = downloadConfigData(showHelp, noScroll, formUrl, pageCount, maxIdleTime, urlsToDownload, progressUrl);
        // The no-exception marker must come before the result, because the Proxy's readException
        // consumes it before readInt.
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
      implements DownloadHtmlPages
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

      public boolean downloadConfigData(boolean showHelp, boolean[] noScroll, String formUrl, int pageCount, int maxIdleTime, String[] urlsToDownload, String progressUrl)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(showHelp ? 1 : 0);
          data.writeBooleanArray(noScroll);
          data.writeString(formUrl);
          data.writeInt(pageCount);
          data.writeInt(maxIdleTime);
          data.writeStringArray(urlsToDownload);
          data.writeString(progressUrl);
          this.mRemote.transact(Stub.TRANSACTION_downloadConfigData, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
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
