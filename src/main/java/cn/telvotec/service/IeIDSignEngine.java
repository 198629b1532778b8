package cn.telvotec.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

// Remote contract (AIDL) of the eID service app's service <pkg>/cn.telvotec.service.IeIDServiceEngine.
// Every reply is a RespParams: code 0 with a JSON detail, or the service's error code and text.
public interface IeIDSignEngine extends IInterface {
    RespParams getVerison() throws RemoteException;

    RespParams eIDAvailable(String serviceId) throws RemoteException;

    RespParams createeID() throws RemoteException;

    RespParams geteIDInfo() throws RemoteException;

    RespParams sign(String eIDCmd) throws RemoteException;

    RespParams geteIDDigitalId() throws RemoteException;

    abstract class Stub extends Binder implements IeIDSignEngine {
        private static final String DESCRIPTOR = "cn.telvotec.service.IeIDSignEngine";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IeIDSignEngine asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            return (IeIDSignEngine) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
