package com.zalletia.belnenex;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract using transaction codes 1 setPath, 2 start, 3 isRunning and 4 getCount. Stub and
 * Proxy must use the same numbers.
 */
public interface IHttpServer extends IInterface {
	public abstract int getCount() throws RemoteException;
	public abstract void setPath(String path);
	public abstract void start();
	public abstract boolean isRunning();

	public static abstract class Stub extends Binder implements
			IHttpServer {

		public Stub() {
			// Registering the descriptor lets queryLocalInterface return this object to callers in
			// the same process.
			this.attachInterface(this, "com.zalletia.belnenex.IHttpServer");
		}

		public static IHttpServer asInterface(IBinder iBinder) {
			if (iBinder == null)
				return null;
			IInterface iInterface = iBinder
					.queryLocalInterface("com.zalletia.belnenex.IHttpServer");
			// In the same process the object is called directly without parcels. Otherwise calls
			// go through Proxy.
			if ((iInterface != null)
					&& ((iInterface instanceof IHttpServer)))
				return (IHttpServer) iInterface;
			return new Proxy(iBinder);

		}
		public IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int i, Parcel parcel, Parcel parcel1,
				int j) throws RemoteException {
			switch (i) {
			default:
				return super.onTransact(i, parcel, parcel1, j);
			case 4:
				// Rejects data whose interface token differs from the descriptor that Proxy
				// writes.
				parcel.enforceInterface("com.zalletia.belnenex.IHttpServer");
				int count = this.getCount();
				parcel1.writeNoException();
				parcel1.writeInt(count);
				return true;
			case 3:
				parcel.enforceInterface("com.zalletia.belnenex.IHttpServer");
				boolean running = this.isRunning();
				parcel1.writeNoException();
				// The boolean travels as 1 or 0, and Proxy treats any nonzero value as true.
				parcel1.writeInt((running ? 1 : 0));
				return true;
			case 2:
				parcel.enforceInterface("com.zalletia.belnenex.IHttpServer");
				this.start();
				parcel1.writeNoException();
				return true;
			case 1:
				parcel.enforceInterface("com.zalletia.belnenex.IHttpServer");
				this.setPath(parcel.readString());
				parcel1.writeNoException();
				return true;
			// This is IBinder.INTERFACE_TRANSACTION, which answers with the descriptor.
			case 1598968902:
				parcel1.writeString("com.zalletia.belnenex.IHttpServer");
				return true;
			}
		}

		private static class Proxy implements IHttpServer {

			private IBinder remote;

			Proxy(IBinder iBinder) {
				this.remote = iBinder;
			}

			@Override
			public int getCount() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int result;
				try {
					data.writeInterfaceToken("com.zalletia.belnenex.IHttpServer");
					this.remote.transact(4, data, reply, 0);
					// Rethrows an exception that the remote side wrote into the reply.
					reply.readException();
					int count = reply.readInt();
					result = count;
				} finally {
					reply.recycle();
					data.recycle();

				}
				return result;
			}

			@Override
			public void setPath(String path) {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.zalletia.belnenex.IHttpServer");
					data.writeString(path);
					this.remote.transact(1, data, reply, 0);
					reply.readException();
				} catch (RemoteException e) {
					e.printStackTrace();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void start() {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.zalletia.belnenex.IHttpServer");
					this.remote.transact(2, data, reply, 0);
					reply.readException();
				} catch (RemoteException e) {
					e.printStackTrace();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public boolean isRunning() {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean result = false;
				try {
					data.writeInterfaceToken("com.zalletia.belnenex.IHttpServer");
					this.remote.transact(3, data, reply, 0);
					reply.readException();
					result = reply.readInt() != 0;
				} catch (RemoteException e) {
					e.printStackTrace();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}


		}

	}

}
