// Замена библиотеки usb-serial, написанная для этого проекта (её не отдаёт ни один реестр пакетов).
// Содержит только то, что вызывает UsbSerialTransport.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Ищет среди подключённых устройств те, у которых есть интерфейс с парой bulk-конечных точек
 * IN и OUT. Драйверов конкретных чипов нет: любое такое устройство считается портом.
 */
public class UsbSerialProber {

    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager manager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : manager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface intf = device.getInterface(i);
                UsbEndpoint in = null;
                UsbEndpoint out = null;
                for (int e = 0; e < intf.getEndpointCount(); e++) {
                    UsbEndpoint ep = intf.getEndpoint(e);
                    if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                    if (ep.getDirection() == UsbConstants.USB_DIR_IN) in = ep; else out = ep;
                }
                if (in != null && out != null) {
                    // Один порт на устройство — первый подходящий интерфейс
                    drivers.add(new UsbSerialDriver(device, new UsbSerialPort(intf, in, out)));
                    break;
                }
            }
        }
        return drivers;
    }
}
