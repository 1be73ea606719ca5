/*
 * Defines a player control contract (callback lookup, surface assignment, frame capture, config
 * read, release) that can be called across processes through Binder. The stub side, subclassed in
 * the serving process, decodes each numbered transaction in onTransact, calls the matching
 * abstract method and writes the result into the reply. The proxy side packs the arguments into a
 * Parcel, sends it through the remote IBinder and reads the reply back in the same field order.
 * asInterface picks between the local object and a proxy, and a process-wide default
 * implementation can answer calls the remote side does not handle.
 */
package com.bytedance.gmvideoplayer.player.multiprocess;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.view.Surface;

import com.bytedance.gmvideoplayer.player.base.api.FrameBuffer;

public interface CommonPlayerWrapper extends IInterface
{
	/**
	 * No-op implementation: the setter and release do nothing, and every getter, asBinder
	 * included, returns null, so it can fill the interface without any IPC.
	 */
	class EmptyCommonPlayerWrapper implements CommonPlayerWrapper
	{
		@Override public CommonPlayerBehaviourWrapper getCallback()
		{
			return null;
		}

		@Override public void setSurface(Surface surface)
		{
		}

		@Override public android.os.IBinder asBinder()
		{
			return null;
		}

		@Override public android.graphics.Bitmap captureFrame()
		{
			return null;
		}

		@Override public FrameBuffer getConfig(boolean reset)
		{
			return null;
		}

		@Override public void release()
		{
		}
	}

	CommonPlayerBehaviourWrapper getCallback();
	void setSurface(Surface surface);
	android.graphics.Bitmap captureFrame();
	/**
	 * The flag travels as an int, 1 for true and 0 for false, and the stub reads any non-zero
	 * value as true.
	 */
	FrameBuffer getConfig(boolean shouldReset);
	void release();
	/**
	 * Server-side base: a subclass supplies the five methods, and incoming calls arrive through
	 * onTransact.
	 */
	abstract class CommonPlayerWrapperStub extends Binder implements CommonPlayerWrapper
	{
		/**
		 * Written as the interface token by every proxy call and checked by enforceInterface in
		 * the stub, so both processes must use the identical string or each call fails the check.
		 */
		private static final String DESCRIPTOR = "com.bytedance.gmvideoplayer.player.multiprocess.ICommonPlayerWrapper";
		/**
		 * Wire codes that select the method; proxy and stub must agree on every number, so
		 * renumbering breaks any peer built with the old values.
		 */
		static final int TRANSACTION_getCallback = 1;
		static final int TRANSACTION_setSurface = 2;
		static final int TRANSACTION_captureFrame = 3;
		static final int TRANSACTION_getConfig = 4;
		static final int TRANSACTION_release = 5;

		public CommonPlayerWrapperStub()
		{
			// Registering under the descriptor lets queryLocalInterface find this object in its
			// own process, which is how asInterface skips parceling for local calls.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder, the object itself when the binder is local and
		 * implements this interface, and otherwise a proxy that sends each call through transact.
		 */
		public static CommonPlayerWrapper asInterface(IBinder obj)
		{
			if (obj == null)
			{
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof CommonPlayerWrapper)
			{
				return (CommonPlayerWrapper) iin;
			}
			return new CommonPlayerWrapperProxy(obj);
		}

		@Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
		{
			try
			{
				switch (code)
				{
				// Framework descriptor query: answered with the descriptor, without any token
				// check.
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;

				case TRANSACTION_getCallback:
					data.enforceInterface(DESCRIPTOR);
					CommonPlayerBehaviourWrapper _result = this.getCallback();
					reply.writeNoException();
					// A null callback is sent as a null binder, otherwise as its binder so the
					// caller can call back into it.
					reply.writeStrongBinder((_result != null) ? _result.asBinder() : null);
					return true;

				case TRANSACTION_setSurface:
					data.enforceInterface(DESCRIPTOR);
					Surface _arg0;
					// Nullable argument marker: 0 means null, non-zero means a Surface follows.
					// Example: the proxy's setSurface(null) writes the token then 0, so this
					// branch yields null.
					if (0 != data.readInt())
					{
						_arg0 = Surface.CREATOR.createFromParcel(data);
					}
					else
					{
						_arg0 = null;
					}
					this.setSurface(_arg0);
					reply.writeNoException();
					return true;

				case TRANSACTION_captureFrame:
					data.enforceInterface(DESCRIPTOR);
					Bitmap _result1 = this.captureFrame();
					reply.writeNoException();
					// Same marker on the way back, 1 then the object or 0 alone; flag 1 is
					// PARCELABLE_WRITE_RETURN_VALUE.
					if (_result1 != null)
					{
						reply.writeInt(1);
						_result1.writeToParcel(reply, 1);
					}
					else
					{
						reply.writeInt(0);
					}
					return true;

				case TRANSACTION_getConfig:
					data.enforceInterface(DESCRIPTOR);
					FrameBuffer _result2 = this.getConfig(0 != data.readInt());
					reply.writeNoException();
					if (_result2 != null)
					{
						reply.writeInt(1);
						_result2.writeToParcel(reply, 1);
					}
					else
					{
						reply.writeInt(0);
					}
					return true;

				case TRANSACTION_release:
					data.enforceInterface(DESCRIPTOR);
					this.release();
					reply.writeNoException();
					return true;
				}
				// Unknown codes fall through to Binder's own handling.
				return super.onTransact(code, data, reply, flags);
			}
			catch (Throwable thrown)
			{
				throw rethrow(thrown);
			}
		}

		/**
		 * Client side: each method writes the token and arguments, calls transact, calls
		 * readException, then reads the result in the order the stub wrote it.
		 */
		private static class CommonPlayerWrapperProxy implements CommonPlayerWrapper
		{
			private IBinder remote;

			CommonPlayerWrapperProxy(IBinder remote)
			{
				this.remote = remote;
			}

			@Override public CommonPlayerBehaviourWrapper getCallback()
			{
				try
				{
					Parcel _data = Parcel.obtain();
					Parcel _reply = Parcel.obtain();

					CommonPlayerBehaviourWrapper _result;
					try
					{
						_data.writeInterfaceToken(DESCRIPTOR);
						// A false return means the remote did not handle the code; if a default
						// implementation is registered it answers the call locally instead of the
						// reply being read.
						if (!this.remote.transact(TRANSACTION_getCallback, _data, _reply, 0) && CommonPlayerWrapperStub.getDefaultImpl() != null)
						{
							return CommonPlayerWrapperStub.getDefaultImpl().getCallback();
						}
						// Rethrows any exception the stub reported in place of writeNoException,
						// before the result is read.
						_reply.readException();
						_result = CommonPlayerBehaviourWrapper.Stub.asInterface(_reply.readStrongBinder());
					}
					finally
					{
						// The finally block runs on normal return, on the early return to the
						// default implementation and on exceptions, so both pooled parcels are
						// recycled in every case.
						_reply.recycle();
						_data.recycle();
					}

					return _result;
				}
				catch (Throwable thrown)
				{
					throw rethrow(thrown);
				}
			}

			@Override public void setSurface(Surface surface)
			{
				try
				{
					Parcel _data = Parcel.obtain();
					Parcel _reply = Parcel.obtain();
					try
					{
						_data.writeInterfaceToken(DESCRIPTOR);
						if (surface != null)
						{
							_data.writeInt(1);
							surface.writeToParcel(_data, 0);
						}
						else
						{
							_data.writeInt(0);
						}
						if (!this.remote.transact(TRANSACTION_setSurface, _data, _reply, 0) && CommonPlayerWrapperStub.getDefaultImpl() != null)
						{
							CommonPlayerWrapperStub.getDefaultImpl().setSurface(surface);
							return;
						}
						_reply.readException();
					}
					finally
					{
						_reply.recycle();
						_data.recycle();
					}
				}
				catch (Throwable thrown)
				{
					throw rethrow(thrown);
				}
			}

			@Override public IBinder asBinder()
			{
				return this.remote;
			}

			public String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}

			@Override public Bitmap captureFrame()
			{
				try
				{
					Parcel _data = Parcel.obtain();
					Parcel _reply = Parcel.obtain();
					Bitmap _result;
					try
					{
						_data.writeInterfaceToken(DESCRIPTOR);
						if (!this.remote.transact(TRANSACTION_captureFrame, _data, _reply, 0) && CommonPlayerWrapperStub.getDefaultImpl() != null)
						{
							return CommonPlayerWrapperStub.getDefaultImpl().captureFrame();
						}
						_reply.readException();

						// 0 means the stub's captureFrame returned null; otherwise the bitmap
						// follows.
						if (0 != _reply.readInt())
						{
							_result = Bitmap.CREATOR.createFromParcel(_reply);
						}
						else
						{
							_result = null;
						}
					}
					finally
					{
						_reply.recycle();
						_data.recycle();
					}

					return _result;
				}
				catch (Throwable thrown)
				{
					throw rethrow(thrown);
				}
			}

			@Override public FrameBuffer getConfig(boolean shouldReset)
			{
				try
				{
					Parcel _data = Parcel.obtain();
					Parcel _reply = Parcel.obtain();
					FrameBuffer _result;
					try
					{
						_data.writeInterfaceToken(DESCRIPTOR);
						// Encoded as 1 or 0 for the stub's non-zero test.
						_data.writeInt(shouldReset ? 1 : 0);
						if (!this.remote.transact(TRANSACTION_getConfig, _data, _reply, 0) && CommonPlayerWrapperStub.getDefaultImpl() != null)
						{
							return CommonPlayerWrapperStub.getDefaultImpl().getConfig(shouldReset);
						}
						_reply.readException();

						if (0 != _reply.readInt())
						{
							_result = FrameBuffer.CREATOR.createFromParcel(_reply);
						}
						else
						{
							_result = null;
						}
					}
					finally
					{
						_reply.recycle();
						_data.recycle();
					}
					return _result;
				}
				catch (Throwable thrown)
				{
					throw rethrow(thrown);
				}
			}

			@Override public void release()
			{
				try
				{
					Parcel _data = Parcel.obtain();
					Parcel _reply = Parcel.obtain();
					try
					{
						_data.writeInterfaceToken(DESCRIPTOR);
						if (!this.remote.transact(TRANSACTION_release, _data, _reply, 0) && CommonPlayerWrapperStub.getDefaultImpl() != null)
						{
							CommonPlayerWrapperStub.getDefaultImpl().release();
							return;
						}
						_reply.readException();
					}
					finally
					{
						_reply.recycle();
						_data.recycle();
					}
				}
				catch (Throwable thrown)
				{
					throw rethrow(thrown);
				}
			}

			// Rethrows checked exceptions without declaring them.
			private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
			{
				throw (T) thrown;
			}

			/**
			 * Process-wide fallback shared by all proxies of this interface, set and read only
			 * through the stub's static accessors.
			 */
			public static CommonPlayerWrapper sDefaultImpl;
		}

		/**
		 * Write-once: any call after a default is stored throws IllegalStateException, even with
		 * null; while unset, null returns false and changes nothing, and a non-null value is
		 * stored and returns true.
		 */
		public static boolean setDefaultImpl(CommonPlayerWrapper impl)
		{
			if (CommonPlayerWrapperProxy.sDefaultImpl != null)
			{
				throw new IllegalStateException("setDefaultImpl() called twice");
			}
			else if (impl != null)
			{
				CommonPlayerWrapperProxy.sDefaultImpl = impl;
				return true;
			}
			return false;
		}

		public static CommonPlayerWrapper getDefaultImpl()
		{
			return CommonPlayerWrapperProxy.sDefaultImpl;
		}

		/**
		 * The stub is its own binder, so handing it to another process hands over this object.
		 */
		@Override public IBinder asBinder()
		{
			return this;
		}

		// Rethrows checked exceptions without declaring them.
		private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
		{
			throw (T) thrown;
		}
	}
}
