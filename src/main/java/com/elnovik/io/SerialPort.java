/*
 * Declares a library-independent, byte-oriented serial port. It covers opening with explicit line
 * settings, blocking and timed reads, and writes of bytes, arrays and strings. It also offers a
 * receive buffer that can be counted and cleared, and listeners for received and transmitted
 * bytes.
 */
package com.elnovik.io;

import java.util.concurrent.TimeoutException;

/**
 * Abstract SerialPort class.
 *
 */
public abstract class SerialPort {

    public abstract void open(
            String portName,
            int baud,
            DATABITS dataBits,
            STOPBITS stopBits,
            PARITY parity);

    public abstract void close();

    public abstract byte read();

    public abstract void read(byte[] buffer);

    /**
     * Unlike the untimed reads, this one reports an expired wait by throwing TimeoutException.
     */
    public abstract byte read(int timeout) throws TimeoutException;

    public abstract void write(byte b);

    public abstract void write(byte[] bytes);

    public abstract void write(String s);

    public abstract int available();

    public abstract void clear();

    public abstract void flush();

    public abstract void addReceiveListener(SerialPortListener spl);

    public abstract void addTransmitListener(SerialPortListener spl);

    /**
     * Implementations map these settings to their own library's constants.
     */
    public enum STOPBITS {

        STOPBITS_1,
        STOPBITS_1_5,
        STOPBITS_2
    }

    public enum DATABITS {

        DATABITS_8,
        DATABITS_7,
        DATABITS_6,
        DATABITS_5
    }

    public enum PARITY {

        PARITY_NONE,
        PARITY_ODD,
        PARITY_EVEN,
        PARITY_MARK,
        PARITY_SPACE
    }
 }
