package com.weldero.nav.transport;

/**
 * Транспорт между телефоном и радиомодемом.
 * Нагрузка протокола отдаётся через {@link #sendData}, приёмная нагрузка
 * приходит через {@link TransportListener}.
 */
public interface MeshTransport {

    /**
     * Order runs from idle to fully usable; this interface does not require an implementation to
     * pass through every state.
     */
    enum State {
        DISCONNECTED,
        SCANNING,
        CONNECTING,
        CONNECTED,

        CONFIG_EXCHANGE,

        READY
    }

    interface TransportListener {
        void onStateChanged(State newState);

        void onDataReceived(byte[] data);

        void onError(String message);
    }

    void connect(String address);

    void disconnect();

    void sendData(byte[] data);

    State getState();

    void setListener(TransportListener listener);

    String getDeviceName();

    String getDeviceAddress();

    /**
     * Pull-style read hook; transports that push incoming data through onDataReceived may leave it
     * empty.
     */
    void readFromRadio();
}
