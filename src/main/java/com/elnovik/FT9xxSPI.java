/*
 * Wraps a serial port as an SPI transfer channel. The constructor reads the line settings once
 * from the application properties, and open starts a JSSC-backed port with them. transfer sends a
 * length-prefixed frame and reads back a reply of the same length. An isOpen flag guards close and
 * transfer, so neither touches the port before open succeeds or after close.
 */
package com.elnovik;

import com.elnovik.io.JSSCSerialPort;
import com.elnovik.io.SerialPort;
import com.elnovik.util.AppProperties;

public class FT9xxSPI {

    private final SerialPort sp;
    private final int SERIAL_BAUD;
    private final SerialPort.DATABITS SERIAL_DATA;
    private final SerialPort.PARITY SERIAL_PARITY;
    private final SerialPort.STOPBITS SERIAL_STOP;

    private String port;
    private boolean isOpen = false;

    public FT9xxSPI() {

        this.sp = new JSSCSerialPort();

        // Integer.parseInt throws NumberFormatException for a non-numeric value, which aborts
        // construction.
        SERIAL_BAUD = Integer.parseInt(
                AppProperties.getProperties().getProperty(
                        "elnovik.ft9xx.serial.baud", "19200"));

        switch (Integer.parseInt(
                AppProperties.getProperties().getProperty(
                        "elnovik.ft9xx.serial.databits", "8"))) {
            case 5:
                SERIAL_DATA = SerialPort.DATABITS.DATABITS_5;
                break;
            case 6:
                SERIAL_DATA = SerialPort.DATABITS.DATABITS_6;
                break;
            case 7:
                SERIAL_DATA = SerialPort.DATABITS.DATABITS_7;
                break;
            case 8:
            // Any other data-bit count, such as 9, falls back to 8.
            default:
                SERIAL_DATA = SerialPort.DATABITS.DATABITS_8;
        }

        String parity = AppProperties.getProperties().getProperty(
                "elnovik.ft9xx.serial.parity", "N");
        parity = parity.trim();
        parity = parity.toLowerCase();

        if (parity.equals("n") ||
                parity.equals("none")) {
            SERIAL_PARITY = SerialPort.PARITY.PARITY_NONE;

        } else if (parity.equals("o") ||
                parity.equals("odd")) {
            SERIAL_PARITY = SerialPort.PARITY.PARITY_ODD;

        } else if (parity.equals("e") ||
                parity.equals("even")) {
            SERIAL_PARITY = SerialPort.PARITY.PARITY_EVEN;

        } else if (parity.equals("m") ||
                parity.equals("mark")) {
            SERIAL_PARITY = SerialPort.PARITY.PARITY_MARK;

        } else if (parity.equals("s") ||
                parity.equals("space")) {
            SERIAL_PARITY = SerialPort.PARITY.PARITY_SPACE;

        } else {
            // Unrecognised parity text, for example "x", falls back to no parity.
            SERIAL_PARITY = SerialPort.PARITY.PARITY_NONE;
        }

        float stop = Float.parseFloat(
                AppProperties.getProperties().getProperty(
                        "elnovik.ft9xx.serial.stopbits", "1"));

        // Exact float comparison works because 1, 1.5 and 2 are exactly representable; other
        // values, such as 3, fall back to one stop bit.
        if (stop == 1.0f) {
            SERIAL_STOP = SerialPort.STOPBITS.STOPBITS_1;

        } else if (stop == 1.5f) {
            SERIAL_STOP = SerialPort.STOPBITS.STOPBITS_1_5;

        } else if (stop == 2.0f) {
            SERIAL_STOP = SerialPort.STOPBITS.STOPBITS_2;

        } else {
            SERIAL_STOP = SerialPort.STOPBITS.STOPBITS_1;
        }
    }

    public void open(String port) {

        this.port = port;

        sp.open(
                port,
                SERIAL_BAUD,
                SERIAL_DATA,
                SERIAL_STOP,
                SERIAL_PARITY);
        // Set only after sp.open returns, so a failed open leaves this object closed.
        isOpen = true;
    }

    public void close() {

        if (isOpen) {
            sp.close();
            isOpen = false;
            // Clearing the name makes getPort return null again, as before open.
            port = null;
        }
    }

    public String getPort() {
        return port;
    }

    public byte[] transfer(byte[] bytes) {

        byte[] ret;

        if (isOpen) {
            sp.flush();
            // Dropping stale received bytes first makes the reply read below belong to this
            // request only.
            sp.clear();
            // The cast keeps only the low eight bits, so lengths up to 255 are sent exactly; a
            // 3-byte frame, for example, goes out as 0x03 followed by its three bytes.
            sp.write((byte) bytes.length);  // length prefix of the SPI protocol
            sp.write(bytes);
            sp.flush();

            ret = new byte[bytes.length];

            // Blocks until as many bytes as were sent have arrived; a closed link returns an empty
            // array instead.
            sp.read(ret);

        } else {
            ret = new byte[0];
        }
        return ret;
    }

}
