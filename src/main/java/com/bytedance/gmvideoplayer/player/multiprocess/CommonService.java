/*
 * Exposes a read-only status contract across processes through Binder: readiness, version,
 * provider, source, session id, retry count, mute state and two string lists. Each getter has a
 * numbered transaction; the proxy sends only the interface token and decodes the reply, while the
 * stub's onTransact calls the matching abstract method and writes the value. Booleans travel as
 * ints 1 or 0, strings through writeString and readString, and lists through writeStringList and
 * createStringArrayList, so each writer and reader pair must stay matched. EmptyCommonService
 * answers every query locally with false, 0 or null.
 */
package com.bytedance.gmvideoplayer.player.multiprocess;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import java.util.List;

public interface CommonService extends IInterface
{
	/**
	 * No-op implementation: no IPC happens, and asBinder returns null, so it cannot be sent to
	 * another process.
	 */
	class EmptyCommonService implements CommonService
	{
		@Override public boolean isReady()
		{
			return false;
		}

		@Override public android.os.IBinder asBinder()
		{
			return null;
		}

		@Override public String getVersion()
		{
			return null;
		}

		@Override public String getProvider()
		{
			return null;
		}

		@Override public String getSource()
		{
			return null;
		}

		@Override public String getSessionId()
		{
			return null;
		}

		@Override public int getRetryCount()
		{
			return 0;
		}

		@Override public boolean isMuted()
		{
			return false;
		}

		@Override public List<String> getSupportedCodecs()
		{
			return null;
		}

		@Override public List<String> getSupportedFormats()
		{
			return null;
		}
	}

	public boolean isReady();
	public String getVersion();
	public String getProvider();
	public String getSource();
	public String getSessionId();
	public int getRetryCount();
	public boolean isMuted();
	public java.util.List<String> getSupportedCodecs();
	public java.util.List<String> getSupportedFormats();
	abstract class CommonServiceStub extends Binder implements CommonService
	{
		/**
		 * Sent as the token by every proxy call and checked by enforceInterface in onTransact, so
		 * both processes must use this exact string.
		 */
		private static final String DESCRIPTOR = "com.bytedance.gmvideoplayer.player.multiprocess.ICommonService";
		/**
		 * Codes 1 through 9 select the getter on the wire; both sides must keep the same
		 * numbering, and adding a method means adding a new code, not reusing one.
		 */
		static final int TRANSACTION_isReady = 1;
		static final int TRANSACTION_getVersion = 2;
		static final int TRANSACTION_getProvider = 3;
		static final int TRANSACTION_getSource = 4;
		static final int TRANSACTION_getSessionId = 5;
		static final int TRANSACTION_getRetryCount = 6;
		static final int TRANSACTION_isMuted = 7;
		static final int TRANSACTION_getSupportedCodecs = 8;
		static final int TRANSACTION_getSupportedFormats = 9;

		public CommonServiceStub()
		{
			// Makes queryLocalInterface return this object in its own process, letting asInterface
			// hand out the object directly instead of a proxy.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Null in gives null out; a binder from this process that implements the interface is
		 * returned as is, and any other binder is wrapped in a proxy.
		 */
		public static CommonService asInterface(IBinder obj)
		{
			if (obj == null)
			{
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof CommonService)
			{
				return (CommonService) iin;
			}
			return new CommonServiceProxy(obj);
		}

		@Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
		{
			try
			{
				switch (code)
				{
				// Descriptor query from the framework, answered without a token check.
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;

				case TRANSACTION_isReady:
					data.enforceInterface(DESCRIPTOR);
					boolean _result = this.isReady();
					reply.writeNoException();
					// Example: isReady() returning true writes 1, and the proxy's 0 != readInt()
					// turns it back into true.
					reply.writeInt(_result ? 1 : 0);
					return true;

				case TRANSACTION_getVersion:
					data.enforceInterface(DESCRIPTOR);
					String _result1 = this.getVersion();
					reply.writeNoException();
					// writeString accepts null, so a null value comes back to the caller as null
					// from readString.
					reply.writeString(_result1);
					return true;

				case TRANSACTION_getProvider:
					data.enforceInterface(DESCRIPTOR);
					String _result2 = this.getProvider();
					reply.writeNoException();
					reply.writeString(_result2);
					return true;

				case TRANSACTION_getSource:
					data.enforceInterface(DESCRIPTOR);
					String _result3 = this.getSource();
					reply.writeNoException();
					reply.writeString(_result3);
					return true;

				case TRANSACTION_getSessionId:
					data.enforceInterface(DESCRIPTOR);
					String _result4 = this.getSessionId();
					reply.writeNoException();
					reply.writeString(_result4);
					return true;

				case TRANSACTION_getRetryCount:
					data.enforceInterface(DESCRIPTOR);
					int _result5 = this.getRetryCount();
					reply.writeNoException();
					// Written raw with no null marker, since an int cannot be null.
					reply.writeInt(_result5);
					return true;

				case TRANSACTION_isMuted:
					data.enforceInterface(DESCRIPTOR);
					boolean _result6 = this.isMuted();
					reply.writeNoException();
					reply.writeInt(_result6 ? 1 : 0);
					return true;

				case TRANSACTION_getSupportedCodecs:
					data.enforceInterface(DESCRIPTOR);
					List<String> _result7 = this.getSupportedCodecs();
					reply.writeNoException();
					// A null list is written as length -1, which createStringArrayList turns back
					// into null, so null survives the round trip.
					reply.writeStringList(_result7);
					return true;

				case TRANSACTION_getSupportedFormats:
					data.enforceInterface(DESCRIPTOR);
					List<String> _result8 = this.getSupportedFormats();
					reply.writeNoException();
					reply.writeStringList(_result8);
					return true;
				}
				// Unknown codes go to Binder's default handling.
				return super.onTransact(code, data, reply, flags);
			}
			catch (Throwable thrown)
			{
				throw rethrow(thrown);
			}
		}

		/**
		 * Client side: every method follows the same order of token, transact, readException and
		 * result read, mirroring what the matching stub case writes.
		 */
		private static class CommonServiceProxy implements CommonService
		{
			private IBinder remote;

			CommonServiceProxy(IBinder remote)
			{
				this.remote = remote;
			}

			@Override public IBinder asBinder()
			{
				return this.remote;
			}

			@Override public boolean isReady()
			{
				try
				{
					Parcel _data = Parcel.obtain();
					Parcel _reply = Parcel.obtain();
					boolean _result;
					try
					{
						_data.writeInterfaceToken(DESCRIPTOR);
						// A false return from transact means the remote did not handle the code; a
						// registered default implementation then answers locally and the reply is
						// not read.
						if (!this.remote.transact(TRANSACTION_isReady, _data, _reply, 0) && CommonServiceStub.getDefaultImpl() != null)
						{
							return CommonServiceStub.getDefaultImpl().isReady();
						}
						// Rethrows an exception the stub reported, so a failure is not read as a
						// result value.
						_reply.readException();
						// Any non-zero int decodes as true, matching the stub's 1 or 0.
						_result = 0 != _reply.readInt();
					}
					finally
					{
						// Recycles both pooled parcels whether the method returns normally,
						// returns early through the default implementation or throws.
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

			@Override public String getVersion()
			{
				try
				{
					Parcel _data = Parcel.obtain();
					Parcel _reply = Parcel.obtain();

					String _result;
					try
					{
						_data.writeInterfaceToken(DESCRIPTOR);
						if (!this.remote.transact(TRANSACTION_getVersion, _data, _reply, 0) && CommonServiceStub.getDefaultImpl() != null)
						{
							return CommonServiceStub.getDefaultImpl().getVersion();
						}
						_reply.readException();
						_result = _reply.readString();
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

			@Override public String getProvider()
			{
				try
				{
					Parcel _data = Parcel.obtain();
					Parcel _reply = Parcel.obtain();

					String _result;
					try
					{
						_data.writeInterfaceToken(DESCRIPTOR);
						if (!this.remote.transact(TRANSACTION_getProvider, _data, _reply, 0) && CommonServiceStub.getDefaultImpl() != null)
						{
							return CommonServiceStub.getDefaultImpl().getProvider();
						}
						_reply.readException();
						_result = _reply.readString();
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

			@Override public String getSource()
			{
				try
				{
					Parcel _data = Parcel.obtain();
					Parcel _reply = Parcel.obtain();

					String _result;
					try
					{
						_data.writeInterfaceToken(DESCRIPTOR);
						if (!this.remote.transact(TRANSACTION_getSource, _data, _reply, 0) && CommonServiceStub.getDefaultImpl() != null)
						{
							return CommonServiceStub.getDefaultImpl().getSource();
						}
						_reply.readException();
						_result = _reply.readString();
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

			@Override public String getSessionId()
			{
				try
				{
					Parcel _data = Parcel.obtain();
					Parcel _reply = Parcel.obtain();

					String _result;
					try
					{
						_data.writeInterfaceToken(DESCRIPTOR);
						if (!this.remote.transact(TRANSACTION_getSessionId, _data, _reply, 0) && CommonServiceStub.getDefaultImpl() != null)
						{
							return CommonServiceStub.getDefaultImpl().getSessionId();
						}
						_reply.readException();
						_result = _reply.readString();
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

			@Override public int getRetryCount()
			{
				try
				{
					Parcel _data = Parcel.obtain();
					Parcel _reply = Parcel.obtain();

					int _result;
					try
					{
						_data.writeInterfaceToken(DESCRIPTOR);
						if (!this.remote.transact(TRANSACTION_getRetryCount, _data, _reply, 0) && CommonServiceStub.getDefaultImpl() != null)
						{
							return CommonServiceStub.getDefaultImpl().getRetryCount();
						}
						_reply.readException();
						// The int is returned exactly as the stub wrote it, including 0 from
						// EmptyCommonService.
						_result = _reply.readInt();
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

			@Override public boolean isMuted()
			{
				try
				{
					Parcel _data = Parcel.obtain();
					Parcel _reply = Parcel.obtain();

					boolean _result;
					try
					{
						_data.writeInterfaceToken(DESCRIPTOR);
						if (!this.remote.transact(TRANSACTION_isMuted, _data, _reply, 0) && CommonServiceStub.getDefaultImpl() != null)
						{
							return CommonServiceStub.getDefaultImpl().isMuted();
						}
						_reply.readException();
						_result = 0 != _reply.readInt();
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

			@Override public List<String> getSupportedCodecs()
			{
				try
				{
					Parcel _data = Parcel.obtain();
					Parcel _reply = Parcel.obtain();

					List<String> _result;
					try
					{
						_data.writeInterfaceToken(DESCRIPTOR);
						if (!this.remote.transact(TRANSACTION_getSupportedCodecs, _data, _reply, 0) && CommonServiceStub.getDefaultImpl() != null)
						{
							return CommonServiceStub.getDefaultImpl().getSupportedCodecs();
						}
						_reply.readException();
						// Builds a new list in this process from the reply, so changes to it do
						// not reach the service.
						_result = _reply.createStringArrayList();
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

			@Override public List<String> getSupportedFormats()
			{
				try
				{
					Parcel _data = Parcel.obtain();
					Parcel _reply = Parcel.obtain();

					List<String> _result;
					try
					{
						_data.writeInterfaceToken(DESCRIPTOR);
						if (!this.remote.transact(TRANSACTION_getSupportedFormats, _data, _reply, 0) && CommonServiceStub.getDefaultImpl() != null)
						{
							return CommonServiceStub.getDefaultImpl().getSupportedFormats();
						}
						_reply.readException();
						_result = _reply.createStringArrayList();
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

			public String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}

			// Rethrows checked exceptions without declaring them.
			private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
			{
				throw (T) thrown;
			}

			/**
			 * Process-wide fallback shared by every proxy of this interface, reached through the
			 * stub's setDefaultImpl and getDefaultImpl.
			 */
			public static CommonService sDefaultImpl;
		}

		/**
		 * Write-once: once a default is stored, any further call throws IllegalStateException,
		 * null included; while unset, null returns false and a non-null value is stored and
		 * returns true.
		 */
		public static boolean setDefaultImpl(CommonService impl)
		{
			if (CommonServiceProxy.sDefaultImpl != null)
			{
				throw new IllegalStateException("setDefaultImpl() called twice");
			}
			else if (impl != null)
			{
				CommonServiceProxy.sDefaultImpl = impl;
				return true;
			}
			return false;
		}

		public static CommonService getDefaultImpl()
		{
			return CommonServiceProxy.sDefaultImpl;
		}

		/**
		 * The stub is its own binder, so sending it across processes sends this object.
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
