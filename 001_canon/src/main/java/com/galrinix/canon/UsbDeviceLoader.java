/*
 * Looks up the USB device for a file descriptor through USBConnectedInfo.getUSBDev.
 */
package com.galrinix.canon;

import com.canon.meap.comm.usb.USBConnectedInfo;
import com.canon.meap.comm.usb.USBDevice;

class UsbDeviceLoader {

  USBDevice load(int deviceFileDescriptor) {
    return USBConnectedInfo.getUSBDev(deviceFileDescriptor);
  }

}
