package cn.telvotec.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

// Remote contract (AIDL) of the eID service app's service <pkg>/cn.telvotec.service.TeIDEngine.
// Every reply is a RespParams: code 0 with a JSON detail, or the service's error code and text.
public interface IeIDEngine extends IInterface {
    RespParams getVersion() throws RemoteException;

    RespParams eIDAvailable(String serviceId) throws RemoteException;

    RespParams createeID() throws RemoteException;

    RespParams geteIDInfo() throws RemoteException;

    RespParams transmit(String eIDCmd, int guiEnvType) throws RemoteException;

    RespParams geteIDAppReqCode() throws RemoteException;

    abstract class Stub extends Binder implements IeIDEngine {
        private static final String DESCRIPTOR = "cn.telvotec.service.IeIDEngine";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IeIDEngine asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            return (IeIDEngine) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
