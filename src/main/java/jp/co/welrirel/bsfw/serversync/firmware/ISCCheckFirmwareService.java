/*
 * Binder interface for a firmware-check service with two calls: checkFirmware hands over an
 * ISCCheckFirmwareCallback binder and returns a boolean, and getStoredFirmwareInfo returns a map.
 * Stub reads each request parcel, calls the implementation and writes the reply, and Proxy does
 * the reverse for a remote binder. Both calls are synchronous, unlike the one-way callback, so the
 * caller blocks until the reply parcel arrives. The field order in each parcel and the transaction
 * numbers must match on both sides.
 */
package jp.co.welrirel.bsfw.serversync.firmware;

public interface ISCCheckFirmwareService extends android.os.IInterface {

    public static abstract class Stub extends android.os.Binder implements jp.co.welrirel.bsfw.serversync.firmware.ISCCheckFirmwareService {

        private static final java.lang.String DESCRIPTOR = "jp.co.welrirel.bsfw.serversync.firmware.ISCCheckFirmwareService";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Callers in the same process get the Stub object directly, others get a Proxy, and null
         * stays null.
         */
        public static jp.co.welrirel.bsfw.serversync.firmware.ISCCheckFirmwareService asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = (android.os.IInterface) obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof jp.co.welrirel.bsfw.serversync.firmware.ISCCheckFirmwareService))) {
                return ((jp.co.welrirel.bsfw.serversync.firmware.ISCCheckFirmwareService) iin);
            }
            return new jp.co.welrirel.bsfw.serversync.firmware.ISCCheckFirmwareService.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        static final int TRANSACTION_checkFirmware = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        /**
         * Codes are assigned by position from FIRST_CALL_TRANSACTION, and both Stub and Proxy use
         * these constants.
         */
        static final int TRANSACTION_getStoredFirmwareInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_checkFirmware: {
                    data.enforceInterface(DESCRIPTOR);
                    jp.co.welrirel.bsfw.serversync.firmware.ISCCheckFirmwareCallback _arg0;
                    // A null binder written by the Proxy turns into a null callback here, so
                    // implementations can receive null.
                    _arg0 = jp.co.welrirel.bsfw.serversync.firmware.ISCCheckFirmwareCallback.Stub.asInterface(data.readStrongBinder());
                    boolean _result = this.checkFirmware(_arg0);
                    // writeNoException must come before the result, because the Proxy calls
                    // readException before reading it.
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_getStoredFirmwareInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    java.util.Map _result = this.getStoredFirmwareInfo();
                    reply.writeNoException();
                    // writeMap flattens the map's entries, and the Proxy reads them back with
                    // readHashMap.
                    reply.writeMap(_result);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements jp.co.welrirel.bsfw.serversync.firmware.ISCCheckFirmwareService {

            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public boolean checkFirmware(jp.co.welrirel.bsfw.serversync.firmware.ISCCheckFirmwareCallback cb) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes a null binder when no callback is given instead of failing.
                    _data.writeStrongBinder((((cb != null)) ? (cb.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_checkFirmware, _data, _reply, 0);
                    // readException rethrows an exception written by the remote side instead of
                    // reading a result.
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.util.Map getStoredFirmwareInfo() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.util.Map _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getStoredFirmwareInfo, _data, _reply, 0);
                    _reply.readException();
                    // Map values are rebuilt using the Proxy's own class loader.
                    java.lang.ClassLoader cl = (java.lang.ClassLoader) this.getClass().getClassLoader();
                    _result = _reply.readHashMap(cl);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

    }

    public boolean checkFirmware(jp.co.welrirel.bsfw.serversync.firmware.ISCCheckFirmwareCallback cb) throws android.os.RemoteException;

    public java.util.Map getStoredFirmwareInfo() throws android.os.RemoteException;
}
