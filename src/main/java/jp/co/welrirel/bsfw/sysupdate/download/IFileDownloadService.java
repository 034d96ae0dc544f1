/*
 * Defines a Binder IPC contract for a download service: fileDownload sends a URL,
 * getDownloadStatus returns an int, and a callback object can be registered or unregistered. Stub
 * is the service side: onTransact decodes each incoming transaction code and calls the matching
 * abstract method. Proxy is the client side: each method writes the interface token and arguments
 * into a Parcel, sends it through the remote binder, and reads back any exception and result.
 * asInterface picks between the two, so callers in the same process skip marshalling entirely.
 */
package jp.co.welrirel.bsfw.sysupdate.download;

import android.os.IBinder;

public interface IFileDownloadService extends android.os.IInterface
{
	public static abstract class Stub extends android.os.Binder implements jp.co.welrirel.bsfw.sysupdate.download.IFileDownloadService
	{
		/**
		 * Written first by every Proxy call and checked by enforceInterface in onTransact; both
		 * sides must use the same string or calls are rejected.
		 */
		private static final java.lang.String DESCRIPTOR = "jp.co.welrirel.bsfw.sysupdate.download.IFileDownloadService";
		/** Construct the stub and attach it to the interface. */
		public Stub()
		{
			// Registers this object under the descriptor so that queryLocalInterface in
			// asInterface can hand it back directly within the same process.
			this.attachInterface(this, DESCRIPTOR);
		}
		/**
		 * Cast an IBinder object into an jp.co.welrirel.bsfw.sysupdate.download.IFileDownloadService interface,
		 * generating a proxy if needed.
		 */
		public static jp.co.welrirel.bsfw.sysupdate.download.IFileDownloadService asInterface(android.os.IBinder obj)
		{
			if ((obj==null)) {
				return null;
			}
			// A binder living in this process answers with the Stub itself, which is returned as
			// is; a remote binder answers null here and is wrapped in a Proxy.
			android.os.IInterface iin = (android.os.IInterface)obj.queryLocalInterface(DESCRIPTOR);
			if (((iin!=null)&&(iin instanceof jp.co.welrirel.bsfw.sysupdate.download.IFileDownloadService))) {
				return ((jp.co.welrirel.bsfw.sysupdate.download.IFileDownloadService)iin);
			}
			return new jp.co.welrirel.bsfw.sysupdate.download.IFileDownloadService.Stub.Proxy(obj);
		}
		@Override public android.os.IBinder asBinder()
		{
			return this;
		}
		@Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
		{
			switch (code) {
			// Answers the framework's descriptor query with the token, without enforceInterface.
			case INTERFACE_TRANSACTION:
			{
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_fileDownload:
			{
				// Reads must follow the Proxy's write order: the token first, then the URL string.
				data.enforceInterface(DESCRIPTOR);
				java.lang.String _arg0;
				_arg0 = data.readString();
				this.fileDownload(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getDownloadStatus:
			{
				data.enforceInterface(DESCRIPTOR);
				int _result = this.getDownloadStatus();
				reply.writeNoException();
				// The result goes after writeNoException, the order in which the Proxy reads them
				// back: readException, then readInt.
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_registerCallback:
			{
				data.enforceInterface(DESCRIPTOR);
				jp.co.welrirel.bsfw.sysupdate.download.IFileDownloadServiceCallback _arg0;
				// The callback arrives as a binder and is turned back into an interface; a null
				// binder gives a null callback.
				_arg0 = jp.co.welrirel.bsfw.sysupdate.download.IFileDownloadServiceCallback.Stub.asInterface(data.readStrongBinder());
				this.registerCallback(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_unregisterCallback:
			{
				data.enforceInterface(DESCRIPTOR);
				jp.co.welrirel.bsfw.sysupdate.download.IFileDownloadServiceCallback _arg0;
				_arg0 = jp.co.welrirel.bsfw.sysupdate.download.IFileDownloadServiceCallback.Stub.asInterface(data.readStrongBinder());
				this.unregisterCallback(_arg0);
				reply.writeNoException();
				return true;
			}
			}
			// Any other code is left to Binder's own handling.
			return super.onTransact(code, data, reply, flags);
		}
	    private static class Proxy implements jp.co.welrirel.bsfw.sysupdate.download.IFileDownloadService
		{
			/**
			 * Every call is sent through this binder, and asBinder returns it.
			 */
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
	        public void fileDownload(java.lang.String url) throws android.os.RemoteException
	        {
	            // Parcels come from a pool, so the finally block recycles both whether transact
	            // succeeds or throws.
	            android.os.Parcel _data = android.os.Parcel.obtain();
	            android.os.Parcel _reply = android.os.Parcel.obtain();
	            try {
	                _data.writeInterfaceToken(DESCRIPTOR);
	                _data.writeString(url);
	                // Flags 0 makes this a two-way call, so the caller waits for the service's
	                // reply.
	                mRemote.transact(Stub.TRANSACTION_fileDownload, _data, _reply, 0);
	                // Rethrows on this side any exception the service side wrote into the reply.
	                _reply.readException();
	            }
	            finally {
	                _reply.recycle();
	                _data.recycle();
	            }
	        }
	        @Override
	        public int getDownloadStatus() throws android.os.RemoteException
	        {
	            android.os.Parcel _data = android.os.Parcel.obtain();
	            android.os.Parcel _reply = android.os.Parcel.obtain();
	            int _result;
	            try {
	                _data.writeInterfaceToken(DESCRIPTOR);
	                mRemote.transact(Stub.TRANSACTION_getDownloadStatus, _data, _reply, 0);
	                _reply.readException();
	                _result = _reply.readInt();
	            }
	            finally {
	                _reply.recycle();
	                _data.recycle();
	            }
	            return _result;
	        }
	        @Override
	        public void registerCallback(jp.co.welrirel.bsfw.sysupdate.download.IFileDownloadServiceCallback callback) throws android.os.RemoteException
	        {
	            android.os.Parcel _data = android.os.Parcel.obtain();
	            android.os.Parcel _reply = android.os.Parcel.obtain();
	            try {
	                _data.writeInterfaceToken(DESCRIPTOR);
	                // A null callback is sent as a null binder rather than failing here.
	                _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
	                mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
	                _reply.readException();
	            }
	            finally {
	                _reply.recycle();
	                _data.recycle();
	            }
	        }
	        @Override
	        public void unregisterCallback(jp.co.welrirel.bsfw.sysupdate.download.IFileDownloadServiceCallback callback) throws android.os.RemoteException
	        {
	            android.os.Parcel _data = android.os.Parcel.obtain();
	            android.os.Parcel _reply = android.os.Parcel.obtain();
	            try {
	                _data.writeInterfaceToken(DESCRIPTOR);
	                _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
	                mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
	                _reply.readException();
	            }
	            finally {
	                _reply.recycle();
	                _data.recycle();
	            }
	        }
		}
		/**
		 * Codes are offsets from FIRST_CALL_TRANSACTION, and Stub and Proxy both use these
		 * constants, so adding or reordering methods must keep both sides of the connection in
		 * step.
		 */
		static final int TRANSACTION_fileDownload = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_getDownloadStatus = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 3);
	}
	public void fileDownload(java.lang.String url) throws android.os.RemoteException;
	public int getDownloadStatus() throws android.os.RemoteException;
	public void registerCallback(jp.co.welrirel.bsfw.sysupdate.download.IFileDownloadServiceCallback callback) throws android.os.RemoteException;
	public void unregisterCallback(jp.co.welrirel.bsfw.sysupdate.download.IFileDownloadServiceCallback callback) throws android.os.RemoteException;
}
