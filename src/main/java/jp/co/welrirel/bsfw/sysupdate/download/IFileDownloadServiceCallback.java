/*
 * Binder interface through which the download service pushes status, progress and error codes to
 * its clients, in the shape Android's AIDL tool produces. A client implements Stub, whose
 * onTransact reads one int from each incoming parcel and calls the matching method. The service
 * side holds a Proxy that writes the interface token and the int and sends a one-way transaction.
 * Both sides must agree on the descriptor and on the three transaction codes.
 */
package jp.co.welrirel.bsfw.sysupdate.download;

import android.os.IBinder;

public interface IFileDownloadServiceCallback extends android.os.IInterface
{
	public static abstract class Stub extends android.os.Binder implements jp.co.welrirel.bsfw.sysupdate.download.IFileDownloadServiceCallback
	{
		/**
		 * Proxy writes this as the interface token and onTransact checks it with enforceInterface,
		 * so a parcel meant for another interface is rejected.
		 */
		private static final java.lang.String DESCRIPTOR = "jp.co.welrirel.bsfw.sysupdate.download.IFileDownloadServiceCallback";
		/** Construct the stub and attach it to the interface. */
		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}
		/**
		 * Cast an IBinder object into an jp.co.welrirel.bsfw.sysupdate.download.IFileDownloadServiceCallback interface,
		 * generating a proxy if needed.
		 */
		public static jp.co.welrirel.bsfw.sysupdate.download.IFileDownloadServiceCallback asInterface(android.os.IBinder obj)
		{
			if ((obj==null)) {
				return null;
			}
			// Within one process the binder is the Stub itself and is returned directly, so calls
			// skip parceling; from another process a Proxy wraps the binder.
			android.os.IInterface iin = (android.os.IInterface)obj.queryLocalInterface(DESCRIPTOR);
			if (((iin!=null)&&(iin instanceof jp.co.welrirel.bsfw.sysupdate.download.IFileDownloadServiceCallback))) {
				return ((jp.co.welrirel.bsfw.sysupdate.download.IFileDownloadServiceCallback)iin);
			}
			return new jp.co.welrirel.bsfw.sysupdate.download.IFileDownloadServiceCallback.Stub.Proxy(obj);
		}
		@Override public android.os.IBinder asBinder()
		{
			return this;
		}
		@Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
		{
			switch (code) {
			// Answers the framework's request for the descriptor; unknown codes fall through to
			// Binder's default handling.
			case INTERFACE_TRANSACTION:
			{
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_onStatusChanged:
			{
				data.enforceInterface(DESCRIPTOR);
				int _arg0;
				_arg0 = data.readInt();
				// Runs on a binder thread of the receiving process; no reply is written because
				// the calls arrive one-way.
				this.onStatusChanged(_arg0);
				return true;
			}
			case TRANSACTION_onProgressChanged:
			{
				data.enforceInterface(DESCRIPTOR);
				int _arg0;
				_arg0 = data.readInt();
				this.onProgressChanged(_arg0);
				return true;
			}
			case TRANSACTION_onReceivedError:
			{
				data.enforceInterface(DESCRIPTOR);
				int _arg0;
				_arg0 = data.readInt();
				this.onReceivedError(_arg0);
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}
	    private static class Proxy implements jp.co.welrirel.bsfw.sysupdate.download.IFileDownloadServiceCallback
		{
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote)
			{
				mRemote = remote;
			}
			@Override public android.os.IBinder asBinder()
			{
				return mRemote;
			}
			public java.lang.String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}

	        @Override
	        public void onStatusChanged(int status) throws android.os.RemoteException
	        {
	            android.os.Parcel _data = android.os.Parcel.obtain();
	            try {
	                _data.writeInterfaceToken(DESCRIPTOR);
	                _data.writeInt(status);
	                // FLAG_ONEWAY makes transact return without waiting for the client, so reply
	                // is null and a slow client does not hold up the download thread.
	                mRemote.transact(Stub.TRANSACTION_onStatusChanged, _data, null, android.os.IBinder.FLAG_ONEWAY);
	            }
	            finally {
	                // The parcel goes back to the pool even when transact throws.
	                _data.recycle();
	            }
	        }
	        @Override
	        public void onProgressChanged(int progress) throws android.os.RemoteException
	        {
	            android.os.Parcel _data = android.os.Parcel.obtain();
	            try {
	                _data.writeInterfaceToken(DESCRIPTOR);
	                _data.writeInt(progress);
	                mRemote.transact(Stub.TRANSACTION_onProgressChanged, _data, null, android.os.IBinder.FLAG_ONEWAY);
	            }
	            finally {
	                _data.recycle();
	            }
	        }
	        @Override
	        public void onReceivedError(int errorCode) throws android.os.RemoteException
	        {
	            android.os.Parcel _data = android.os.Parcel.obtain();
	            try {
	                _data.writeInterfaceToken(DESCRIPTOR);
	                _data.writeInt(errorCode);
	                mRemote.transact(Stub.TRANSACTION_onReceivedError, _data, null, android.os.IBinder.FLAG_ONEWAY);
	            }
	            finally {
	                _data.recycle();
	            }
	        }
		}
		/**
		 * Codes are numbered from FIRST_CALL_TRANSACTION in declaration order, and both Stub and
		 * Proxy use these constants, so a peer built with a different order would call the wrong
		 * method.
		 */
		static final int TRANSACTION_onStatusChanged = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_onProgressChanged = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_onReceivedError = (IBinder.FIRST_CALL_TRANSACTION + 2);
	}
	public void onStatusChanged(int status) throws android.os.RemoteException;
	public void onProgressChanged(int progress) throws android.os.RemoteException;
	public void onReceivedError(int errorCode) throws android.os.RemoteException;
}
