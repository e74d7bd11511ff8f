// Замена библиотеки usb-serial, написанная для этого проекта (её не отдаёт ни один реестр пакетов).
// Содержит только то, что вызывают UsbSerialTransport и SerialInputOutputManager.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Порт поверх пары bulk-конечных точек. Запись — bulkTransfer в OUT. Чтение — UsbRequest на IN
 * с ожиданием requestWait(): так и на устройстве, и под Robolectric, где bulkTransfer всегда
 * пишет в исходящий поток, а входящие данные приходят только через UsbRequest.
 * Команд конкретных чипов (скорость, DTR/RTS) нет: это простая замена.
 */
public class UsbSerialPort {

    public static final int STOPBITS_1 = 1;
    public static final int PARITY_NONE = 0;

    private final UsbInterface usbInterface;
    private final UsbEndpoint inEndpoint;
    private final UsbEndpoint outEndpoint;
    // read() держит замок, пока ждёт запрос; close() ждёт его, прежде чем освободить запрос
    private final ReentrantLock readLock = new ReentrantLock();
    private volatile UsbDeviceConnection connection;
    private volatile UsbRequest readRequest;

    UsbSerialPort(UsbInterface usbInterface, UsbEndpoint inEndpoint, UsbEndpoint outEndpoint) {
        this.usbInterface = usbInterface;
        this.inEndpoint = inEndpoint;
        this.outEndpoint = outEndpoint;
    }

    public void open(UsbDeviceConnection connection) throws IOException {
        // Запоминаем сразу, чтобы close() закрыл соединение и после ошибки ниже
        this.connection = connection;
        if (!connection.claimInterface(usbInterface, true)) {
            throw new IOException("Не удалось захватить USB интерфейс");
        }
        UsbRequest request = new UsbRequest();
        if (!request.initialize(connection, inEndpoint)) {
            throw new IOException("Не удалось подготовить чтение USB");
        }
        readRequest = request;
    }

    /** Ничего не отправляет устройству: замена не знает команд чипов-преобразователей. */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
    }

    /** Ничего не отправляет устройству (см. setParameters). */
    public void setDTR(boolean value) throws IOException {
    }

    /** Ничего не отправляет устройству (см. setParameters). */
    public void setRTS(boolean value) throws IOException {
    }

    /** Пишет всё src; timeout в мс действует на каждый кусок bulkTransfer. */
    public void write(byte[] src, int timeout) throws IOException {
        UsbDeviceConnection c = connection;
        if (c == null) throw new IOException("Порт закрыт");
        int offset = 0;
        while (offset < src.length) {
            int n = c.bulkTransfer(outEndpoint, src, offset, src.length - offset, timeout);
            if (n <= 0) throw new IOException("Ошибка записи USB: " + n);
            offset += n;
        }
    }

    /**
     * Ждёт один пакет с IN и кладёт его в начало dest; возвращает число байт. Размер запроса —
     * getMaxPacketSize() (не меньше 1): под Robolectric queue ждёт, пока придёт весь размер.
     */
    public int read(byte[] dest) throws IOException {
        readLock.lock();
        try {
            UsbDeviceConnection c = connection;
            UsbRequest request = readRequest;
            if (c == null || request == null) throw new IOException("Порт закрыт");
            int len = Math.max(1, Math.min(dest.length, inEndpoint.getMaxPacketSize()));
            ByteBuffer buf = ByteBuffer.wrap(dest, 0, len);
            if (!request.queue(buf) || c.requestWait() != request || connection == null) {
                throw new IOException("Ошибка чтения USB");
            }
            return buf.position();
        } finally {
            readLock.unlock();
        }
    }

    public void close() throws IOException {
        UsbDeviceConnection c = connection;
        if (c == null) return;
        connection = null;
        UsbRequest request = readRequest;
        readRequest = null;
        if (request != null) {
            // cancel будит requestWait на устройстве; под Robolectric чтение прервёт только close
            request.cancel();
            boolean locked = false;
            try {
                locked = readLock.tryLock(200, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            request.close();
            if (locked) readLock.unlock();
        }
        c.releaseInterface(usbInterface);
        c.close();
    }
}
