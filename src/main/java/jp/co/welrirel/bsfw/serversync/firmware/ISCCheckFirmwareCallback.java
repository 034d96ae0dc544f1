/*
 * Binder interface through which a firmware check reports its outcome to the caller: Stub unpacks
 * incoming calls and dispatches them to onFinished, while Proxy packs the arguments for a remote
 * binder. Both sides must write and read the same fields in the same order: interface token,
 * result as an int, url, version, errorType. The call is one-way, so the sender does not wait and
 * gets no reply or remote exception.
 */
package jp.co.welrirel.bsfw.serversync.firmware;

public interface ISCCheckFirmwareCallback extends android.os.IInterface {

    public static abstract class Stub extends android.os.Binder implements jp.co.welrirel.bsfw.serversync.firmware.ISCCheckFirmwareCallback {

        private static final java.lang.String DESCRIPTOR = "jp.co.welrirel.bsfw.serversync.firmware.ISCCheckFirmwareCallback";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the object itself when the binder lives in this process and implements the
         * interface, and otherwise wraps it in a Proxy; a null binder gives null.
         */
        public static jp.co.welrirel.bsfw.serversync.firmware.ISCCheckFirmwareCallback asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = (android.os.IInterface) obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof jp.co.welrirel.bsfw.serversync.firmware.ISCCheckFirmwareCallback))) {
                return ((jp.co.welrirel.bsfw.serversync.firmware.ISCCheckFirmwareCallback) iin);
            }
            return new jp.co.welrirel.bsfw.serversync.firmware.ISCCheckFirmwareCallback.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * Transaction code shared by Stub and Proxy; renumbering one side breaks dispatch.
         */
        static final int TRANSACTION_onFinished = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onFinished: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0;
                    // Any nonzero int reads as true, matching the 1 or 0 that the Proxy writes.
                    _arg0 = (0 != data.readInt());
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    java.lang.String _arg2;
                    _arg2 = data.readString();
                    int _arg3;
                    _arg3 = data.readInt();
                    this.onFinished(_arg0, _arg1, _arg2, _arg3);
                    return true;
                }
            }
            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Holds the remote binder and turns each interface call into a parcel sent through it.
         */
        private static class Proxy implements jp.co.welrirel.bsfw.serversync.firmware.ISCCheckFirmwareCallback {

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
            public void onFinished(boolean result, java.lang.String url, java.lang.String version, int errorType) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(((result) ? (1) : (0)));
                    _data.writeString(url);
                    _data.writeString(version);
                    _data.writeInt(errorType);
                    // FLAG_ONEWAY with a null reply parcel returns once the transaction is queued,
                    // without waiting for onFinished to run.
                    mRemote.transact(Stub.TRANSACTION_onFinished, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the parcel to the pool even if transact throws.
                    _data.recycle();
                }
            }
        }

    }

    public void onFinished(boolean result, java.lang.String url, java.lang.String version, int errorType) throws android.os.RemoteException;
}
