/*
 * Binder interface that lets a client call setPath, start, isRunning and getPort on an HTTP server
 * object, whether that object lives in the caller's process or another one. Stub is the receiving
 * side: the server object extends it, and onTransact turns each incoming transaction code into a
 * call on its own methods. Proxy is the sending side: each method writes the interface token and
 * its arguments into a Parcel, transacts with the matching code and reads the reply. asInterface
 * picks between the local object and a new Proxy. Both sides must agree on the descriptor string,
 * the codes and the order of values in each Parcel.
 */
package com.zalletia.belnenex;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract using transaction codes 1 setPath, 2 start, 3 isRunning and 4 getPort. Stub and
 * Proxy must use the same numbers.
 */
public interface IHttpServer extends IInterface {
	public abstract int getPort() throws RemoteException;
	public abstract void setPath(String path);
	public abstract void start();
	public abstract boolean isRunning();

	public static abstract class Stub extends Binder implements
			IHttpServer {

		public Stub() {
			// Registers this object under the descriptor, so queryLocalInterface with the same
			// string returns it directly inside this process.
			this.attachInterface(this, "com.zalletia.belnenex.IHttpServer");
		}

		/**
		 * Returns null for a null binder; a binder from this process yields the Stub itself, so
		 * calls skip Parcel marshalling; any other binder is wrapped in a new Proxy.
		 */
		public static IHttpServer asInterface(IBinder iBinder) {
			if (iBinder == null)
				return null;
			IInterface iInterface = iBinder
					.queryLocalInterface("com.zalletia.belnenex.IHttpServer");
			if ((iInterface != null)
					&& ((iInterface instanceof IHttpServer)))
				return (IHttpServer) iInterface;
			return new Proxy(iBinder);

		}
		public IBinder asBinder() {
			return this;
		}

		/**
		 * Each case first checks the token the Proxy wrote with writeInterfaceToken, then writes
		 * "no exception" before any result, because the Proxy calls readException before reading
		 * values; unknown codes go to Binder's default handling.
		 */
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			switch (code) {
			default:
				return super.onTransact(code, data, reply, flags);
			case 4:
				data.enforceInterface("com.zalletia.belnenex.IHttpServer");
				int port = this.getPort();
				reply.writeNoException();
				reply.writeInt(port);
				return true;
			case 3:
				data.enforceInterface("com.zalletia.belnenex.IHttpServer");
				boolean running = this.isRunning();
				reply.writeNoException();
				// The boolean crosses as an int, 1 or 0; the Proxy's isRunning maps any non-zero
				// value back to true.
				reply.writeInt((running ? 1 : 0));
				return true;
			case 2:
				data.enforceInterface("com.zalletia.belnenex.IHttpServer");
				this.start();
				reply.writeNoException();
				return true;
			case 1:
				data.enforceInterface("com.zalletia.belnenex.IHttpServer");
				this.setPath(data.readString());
				reply.writeNoException();
				return true;
			// Answers with the descriptor.
			case IBinder.INTERFACE_TRANSACTION:
				reply.writeString("com.zalletia.belnenex.IHttpServer");
				return true;
			}
		}

		private static class Proxy implements IHttpServer {

			private IBinder remote;

			Proxy(IBinder iBinder) {
				this.remote = iBinder;
			}

			/**
			 * Unlike the other Proxy methods, getPort lets RemoteException reach the caller
			 * instead of catching it here.
			 */
			@Override
			public int getPort() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int result;
				try {
					data.writeInterfaceToken("com.zalletia.belnenex.IHttpServer");
					this.remote.transact(4, data, reply, 0);
					reply.readException();
					result = reply.readInt();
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
				// Stays false when the transaction fails, so a dead remote reads as not running.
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
