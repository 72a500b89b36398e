/*
 * Defines a Binder callback that lets another process report update progress and completion, split
 * into a stub and a proxy. Stub.asInterface returns the local object when the binder lives in this
 * process, and otherwise wraps it in Proxy. Proxy writes each call into a Parcel and sends it. On
 * the receiving side, Stub.onTransact reads the Parcel back and calls the implementing subclass. A
 * default implementation, shared by the whole process, can take a call that the remote side does
 * not handle.
 */
package android.app.smdt;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IUpdateObserver extends IInterface {

    /**
     * Reports a status code together with the progress of the payload application.
     */
    void onStatusUpdate(int result_code, float percentage) throws RemoteException;

    /**
     * Reports the result code once the payload application has finished.
     */
    void onPayloadApplicationComplete(int result_code) throws RemoteException;
    
    abstract class Stub extends Binder implements IUpdateObserver {
    	/**
    	 * Proxy writes this string as the interface token and onTransact checks it, so both ends
    	 * must use the same string or enforceInterface rejects the call.
    	 */
    	private static final String DESCRIPTOR = "android.app.smdt.IUpdateObserver";
    	
    	/**
    	 * Proxy and onTransact share these codes, so both sides must agree on each number.
    	 */
    	static final int TRANSACTION_onStatusUpdate = 1;
    	
    	static final int TRANSACTION_onPayloadApplicationComplete = 2;
    	
    	public Stub(){
    		// Registers this object under the descriptor so that queryLocalInterface in
    		// asInterface can find it without a Proxy.
    		this.attachInterface(this, DESCRIPTOR);
    	}
    	
    	public static IUpdateObserver asInterface(IBinder obj){
            if (obj == null) {
                return null;
            }
            // A non-null result means the binder belongs to this process, so calls go straight to
            // the object without any parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

            if (iin != null && iin instanceof IUpdateObserver) {
                return (IUpdateObserver) iin;
            }
            return new Proxy(obj);
    	}
    	
    	@Override
    	public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
    			throws RemoteException {
    		switch (code)
            {
	            case INTERFACE_TRANSACTION:{
	                reply.writeString(DESCRIPTOR);
	                return true;
	            }case TRANSACTION_onStatusUpdate:{
	                // Arguments are read in the same order Proxy writes them, int then float;
	                // reordering either side corrupts the values.
	                data.enforceInterface(DESCRIPTOR);
	            	this.onStatusUpdate(data.readInt(), data.readFloat());
	                // Marks the reply as having no exception, which is what the caller's
	                // reply.readException expects to read.
	                reply.writeNoException();
	            	return true;
	            }case TRANSACTION_onPayloadApplicationComplete:{
	                data.enforceInterface(DESCRIPTOR);
	            	this.onPayloadApplicationComplete(data.readInt());
	                reply.writeNoException();
	            	return true;
	            }
            }
    		// Any code other than the two above falls through to Binder's own handling.
    		return super.onTransact(code, data, reply, flags);
    	}
    	
    	private static class Proxy implements IUpdateObserver{
    		private IBinder mRemote;
    		/**
    		 * Shared by every proxy and set only through setDefaultImpl.
    		 */
    		public static IUpdateObserver sDefaultImpl;
    		
    		Proxy(IBinder remote){
    			mRemote = remote;
    		}
			@Override
			public IBinder asBinder() {
				return mRemote;
			}
			public String getInterfaceDescriptor() {
	            return DESCRIPTOR;
	        }
			@Override
			public void onStatusUpdate(int result_code, float percentage)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try{
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(result_code);
					data.writeFloat(percentage);
					// Flags of zero make this a two-way call that blocks until the receiver
					// replies.
					boolean handled = mRemote.transact(Stub.TRANSACTION_onStatusUpdate, data, reply, 0);
					// If the remote side did not handle the code and a default implementation is
					// set, that implementation takes the call locally and the reply is never read.
					if (!handled && getDefaultImpl() != null) {
						getDefaultImpl().onStatusUpdate(result_code, percentage);
						return;
					}
					// Rethrows on this side any exception the receiver wrote into the reply.
					reply.readException();
				}finally{
					// Both parcels are recycled on every path, including when an exception is
					// thrown.
					reply.recycle();
					data.recycle();
				}
			}
			@Override
			public void onPayloadApplicationComplete(int result_code) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try{
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(result_code);
					boolean handled = mRemote.transact(Stub.TRANSACTION_onPayloadApplicationComplete, data, reply, 0);
					if (!handled && getDefaultImpl() != null) {
						getDefaultImpl().onPayloadApplicationComplete(result_code);
						return;
	                }
	                reply.readException();
				}finally{
					reply.recycle();
					data.recycle();
				}
			}
		}
    	
    	public static boolean setDefaultImpl(IUpdateObserver impl) {
            // Only one user of this interface can use this function
            // at a time. This is a heuristic to detect if two different
            // users in the same process use this function.
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            // A null argument leaves the field unset and returns false, so a later non-null call
            // can still succeed.
            if (impl != null) {
            	Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }
    	public static IUpdateObserver getDefaultImpl() {
    		return Proxy.sDefaultImpl;
		}
    }
    
    /**
     * A no-op implementation whose asBinder returns null.
     */
    class Default implements IUpdateObserver {

		@Override
		public IBinder asBinder() {
			return null;
		}

		@Override
		public void onStatusUpdate(int result_code, float percentage)
				throws RemoteException {
			
		}

		@Override
		public void onPayloadApplicationComplete(int result_code)
				throws RemoteException {}
    	
    }
}
