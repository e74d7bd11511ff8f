// Замена библиотеки usb-serial, написанная для этого проекта (её не отдаёт ни один реестр пакетов).
// Содержит только то, что вызывает UsbSerialTransport.
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.util.Arrays;

/**
 * Фоновый поток чтения порта: каждый принятый кусок уходит в listener.onNewData, ошибка чтения
 * при работающем менеджере — в onRunError, после чего поток завершается. Запись идёт напрямую
 * через порт.
 */
public class SerialInputOutputManager {

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private volatile Listener listener;
    private volatile boolean running;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void start() {
        running = true;
        Thread thread = new Thread(this::readLoop, "SerialInputOutputManager");
        thread.setDaemon(true);
        thread.start();
    }

    /** Поток выйдет, когда port.close() прервёт ожидающее чтение; ошибка тогда не сообщается. */
    public void stop() {
        running = false;
    }

    private void readLoop() {
        byte[] buffer = new byte[4096];
        try {
            while (running) {
                int n = port.read(buffer);
                Listener l = listener;
                if (n > 0 && running && l != null) l.onNewData(Arrays.copyOf(buffer, n));
            }
        } catch (Exception e) {
            Listener l = listener;
            if (running && l != null) l.onRunError(e);
        }
    }
}
