/*
 * Implements the abstract SerialPort on top of the JSSC library. open configures the port and
 * registers a SerialPortReader, which JSSC calls for serial events; it pushes every received byte
 * into a blocking queue and notifies the receive listeners. The read methods drain that queue on
 * the caller's thread, while writes go straight to the JSSC port and then notify the transmit
 * listeners. The port and the queue exist only between open and close, and listPorts finds the
 * ports that can be opened beforehand.
 */
package com.elnovik.io;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;
import jssc.SerialPortList;

/**
 * SerialPort derivative using the Java Simple Serial Connector Library (JSSC)
 */
public class JSSCSerialPort extends SerialPort {

    /**
     * Null until open, and set back to null by close even when closing fails.
     */
    private jssc.SerialPort serialPort = null;
    /**
     * Receive buffer shared with SerialPortReader: filled as bytes arrive and emptied by the
     * reads. Each open replaces it, so bytes from an earlier session are never returned.
     */
    private BlockingQueue<Byte> readq;

    private ArrayList<SerialPortListener> txListeners
            = new ArrayList<SerialPortListener>();
    /**
     * The same list object is handed to the reader, so receive listeners added after open are
     * still notified.
     */
    private ArrayList<SerialPortListener> rxListeners
            = new ArrayList<SerialPortListener>();

    public static String[] listPorts() {

        ArrayList<String> ret = new ArrayList<String>();

        String[] allPorts = SerialPortList.getPortNames();

        // Each listed port is probed by opening and closing it; any port that throws on either
        // step is left out, so only ports this process could open at that moment are returned.
        for (String port : allPorts) {
            jssc.SerialPort sp = new jssc.SerialPort(port);
            try {
                sp.openPort();
                sp.closePort();
                ret.add(port);
            } catch (SerialPortException ex) {
            }
        }

        return ret.toArray(new String[ret.size()]);
    }

    @Override
    public void open(
            String port, 
            int bps, 
            DATABITS db, 
            STOPBITS sb, 
            PARITY p) {

        serialPort = new jssc.SerialPort(port);

        try {
            serialPort.openPort();

            int _dataBits = jssc.SerialPort.DATABITS_8;
            int _stopBits = jssc.SerialPort.STOPBITS_1;
            int _parity = jssc.SerialPort.PARITY_NONE;

            // The switches translate the library-independent enums into JSSC's integer constants;
            // the default branches give 8 data bits, one stop bit and no parity.
            switch (db) {
                case DATABITS_5:
                    _dataBits = jssc.SerialPort.DATABITS_5;
                    break;

                case DATABITS_6:
                    _dataBits = jssc.SerialPort.DATABITS_6;
                    break;

                case DATABITS_7:
                    _dataBits = jssc.SerialPort.DATABITS_7;
                    break;

                case DATABITS_8:
                default:
                    _dataBits = jssc.SerialPort.DATABITS_8;
                    break;
            }

            switch (sb) {
                case STOPBITS_1_5:
                    _stopBits = jssc.SerialPort.STOPBITS_1_5;
                    break;

                case STOPBITS_2:
                    _stopBits = jssc.SerialPort.STOPBITS_2;
                    break;

                case STOPBITS_1:
                default:
                    _stopBits = jssc.SerialPort.STOPBITS_1;
                    break;
            }

            switch (p) {
                case PARITY_MARK:
                    _parity = jssc.SerialPort.PARITY_MARK;
                    break;

                case PARITY_EVEN:
                    _parity = jssc.SerialPort.PARITY_EVEN;
                    break;

                case PARITY_ODD:
                    _parity = jssc.SerialPort.PARITY_ODD;
                    break;

                case PARITY_SPACE:
                    _parity = jssc.SerialPort.PARITY_SPACE;
                    break;

                case PARITY_NONE:
                default:
                    _parity = jssc.SerialPort.PARITY_NONE;
                    break;
            }

            serialPort.setParams(bps, _dataBits, _stopBits, _parity);

            readq = new LinkedBlockingQueue<Byte>();

            // Besides received characters, break, CTS, DSR and ring events are enabled so the
            // reader can forward them to the receive listeners.
            serialPort.setEventsMask(jssc.SerialPort.MASK_BREAK
                    | jssc.SerialPort.MASK_CTS
                    | jssc.SerialPort.MASK_DSR
                    | jssc.SerialPort.MASK_RING
                    | jssc.SerialPort.MASK_RXCHAR);

            // The reader gets the port, the queue and the receive listener list, the three pieces
            // of state it shares with this object.
            serialPort.addEventListener(new SerialPortReader(serialPort,
                    readq,
                    rxListeners));
        } catch (SerialPortException ex) {
            // Thrown on, so the caller does not take a port that failed to open for an open one.
            throw new RuntimeException(ex);
        }

    }

    @Override
    public void close() {

        // Close is tolerated when the port was never opened or is already closed.
        if (serialPort != null &&
                serialPort.isOpened()) {

            try {
                serialPort.closePort();

            } catch (SerialPortException ex) {
                ex.printStackTrace();
            } finally {
                serialPort = null;
            }
        }

        // The queue is emptied and dropped even if the port was not open, so available then
        // reports 0 and the untimed reads return without waiting.
        clear();
        readq = null;
    }

    @Override
    public byte read() {
        // Blocks until a byte is queued, but returns 0 when the port is closed or the wait is
        // interrupted, so a 0 alone does not prove a byte was received.
        byte b = 0;
        try {
            if (readq != null)
                b = readq.take();

        } catch (InterruptedException ex) {
        }

        return b;
    }

    @Override
    public byte read(int timeout) throws TimeoutException {
        Byte b = (byte) 0;
        try {
            // Waits at most timeout milliseconds (100 means a tenth of a second); a null result
            // from poll becomes a TimeoutException.
            b = readq.poll(timeout, TimeUnit.MILLISECONDS);

            if (b == null) {
                throw new TimeoutException("SerialPort.read: timeout expired");
            }
        } catch (InterruptedException ex) {
        }
        return b;
    }

    @Override
    public void read(byte[] buffer) {

        try {
            if (readq != null) {
                // Fills the whole buffer, blocking on each byte until enough data has arrived; a
                // closed port leaves the buffer untouched.
                for (int i = 0; i < buffer.length; i++) {
                    buffer[i] = readq.take();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void write(byte b) {

        try {
            // Transmit listeners hear about the byte only after writeByte returns without
            // throwing.
            serialPort.writeByte(b);

            for (SerialPortListener l : txListeners)
                l.byteTransfered(b);

        } catch (SerialPortException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void write(byte[] bytes) {

        try {
            serialPort.writeBytes(bytes);

            // Each listener receives the whole array in order before the next listener is called.
            for (SerialPortListener l : txListeners) {
                for (byte b : bytes)
                    l.byteTransfered(b);
            }
        } catch (SerialPortException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void write(String s) {

        try {
            // A null string is ignored, with nothing written and no listener called.
            if (s != null) {
                serialPort.writeString(s);

                // Unlike write(byte[]), this loop hands each byte to every listener before moving
                // to the next byte; the bytes come from getBytes, which uses the platform's
                // default charset.
                for (byte b : s.getBytes()) {
                    for (SerialPortListener l : txListeners)
                        l.byteTransfered(b);
                }

            }
        } catch (SerialPortException ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public int available() {
        int sz = 0;
        // Counts the received bytes not yet read, and reports 0 after close.
        if (readq != null)
            sz = readq.size();

        return sz;
    }

    @Override
    public void clear() {
        // Discards bytes already received but leaves the port itself unchanged.
        if (readq != null)
            readq.clear();
    }

    @Override
    public void flush() {
        // Do nothing
    }

    @Override
    public void addReceiveListener(SerialPortListener spl) {
        rxListeners.add(spl);
    }

    @Override
    public void addTransmitListener(SerialPortListener spl) {
        txListeners.add(spl);
    }

    @Override
    public String toString() {
        return serialPort.getPortName();
    }

    /**
     * Handles JSSC serial events: received bytes are posted to the shared
     * queue and passed to the listeners; break, CTS, DSR and ring events are
     * forwarded to the listeners.
     */
    static class SerialPortReader implements SerialPortEventListener {

        /**
         * The same queue instance as readq in the enclosing port.
         */
        private final BlockingQueue<Byte> queue;
        private final jssc.SerialPort serialPort;
        private final List<SerialPortListener> listeners;

        public SerialPortReader(jssc.SerialPort serialPort,
                BlockingQueue<Byte> queue,
                List<SerialPortListener> listeners) {

            this.serialPort = serialPort;
            this.queue = queue;
            this.listeners = listeners;
        }

        @Override
        public void serialEvent(SerialPortEvent ev) {

            // Event types are tested in this order, and only the first one that matches is handled
            // for each event.
            if (ev.isRXCHAR()) {
                try {
                    // WARNING: Keep this block of code as SHORT AND FAST as possible!!
                    // For RXCHAR the event value is the number of bytes ready to read.
                    final byte[] buffer = serialPort.readBytes(ev.getEventValue());

                    for (byte b : buffer) {
                        // The queue is unbounded, so put does not block the event thread; each
                        // byte is queued before its listeners are told.
                        queue.put(b);
                        for (SerialPortListener l : listeners)
                            l.byteTransfered(b);
                    }
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                } catch (SerialPortException ex) {
                    ex.printStackTrace();
                }
            } else if (ev.isBREAK()) {
                // Line-state events pass no value to listeners; they learn only which event
                // occurred.
                for (SerialPortListener l : listeners) {
                    l.onBreak();
                }
            } else if (ev.isCTS()) {
                for (SerialPortListener l : listeners) {
                    l.onCTS();
                }
            } else if (ev.isDSR()) {
                for (SerialPortListener l : listeners) {
                    l.onDSR();
                }
            } else if (ev.isRING()) {
                for (SerialPortListener l : listeners) {
                    l.onRing();
                }
            }
        }
    }
}
