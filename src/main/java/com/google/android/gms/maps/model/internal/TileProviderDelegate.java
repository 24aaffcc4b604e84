/*
 * Lets a caller in another process ask for the map tile at a given x, y and zoom over Binder. Stub
 * is the receiving side: onTransact checks the interface descriptor, reads the three ints, calls
 * the implementation's getTile and writes the reply. Proxy is the calling side: it writes the same
 * descriptor and ints, sends a blocking transaction and decodes the reply. The reply is laid out
 * as an exception header, then an int flag that is nonzero only when a Tile parcel follows.
 * asInterface picks a direct local object or a Proxy.
 */
package com.google.android.gms.maps.model.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.google.android.gms.maps.model.Tile;

public interface TileProviderDelegate extends IInterface {
    /**
     * Subclasses supply getTile; incoming calls reach it only through onTransact.
     */
    public static abstract class Stub extends Binder implements TileProviderDelegate {
        /**
         * Holds the remote binder; every call marshals its arguments into a fresh Parcel.
         */
        private static class Proxy implements TileProviderDelegate {
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public Tile getTile(int x, int y, int zoom) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // Must equal the descriptor that onTransact enforces, or the receiving side
                    // rejects the call.
                    data.writeInterfaceToken("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
                    data.writeInt(x);
                    data.writeInt(y);
                    data.writeInt(zoom);
                    // The code must match the case in onTransact. Flags 0 make a blocking call that
                    // waits for the reply.
                    this.remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                    // Rethrows any exception the receiving side recorded, and consumes the header
                    // written by writeNoException, so it must come before reading the flag.
                    reply.readException();
                    Tile tile = null;
                    // A 0 flag means the implementation returned null, so no Tile data follows.
                    if (reply.readInt() != 0) {
                        tile = Tile.CREATOR.createFromParcel(reply);
                    }
                    return tile;
                } finally {
                    // Both parcels go back to the pool in finally, even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Null in gives null out; an object in the same process is returned as is, without
         * parceling; otherwise calls go through a Proxy.
         */
        public static TileProviderDelegate asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
            return (localInterface == null || !(localInterface instanceof TileProviderDelegate)) ? new Proxy(iBinder) : (TileProviderDelegate) localInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case IBinder.FIRST_CALL_TRANSACTION:
                    data.enforceInterface("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
                    // Java evaluates arguments left to right, so the ints are read as x, y, zoom,
                    // the order the Proxy wrote them.
                    Tile tile = getTile(data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    if (tile != null) {
                        reply.writeInt(1);
                        // The flag tells the Tile it is being written as a method's return value.
                        tile.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                        return true;
                    }
                    reply.writeInt(0);
                    return true;
                // Answers a descriptor query with the same string both sides check.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
                    return true;
                default:
                    // Unknown codes fall back to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    Tile getTile(int x, int y, int zoom) throws RemoteException;
}
