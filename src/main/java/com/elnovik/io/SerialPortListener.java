/*
 * Callbacks for each transferred byte and for serial line-state events.
 */
package com.elnovik.io;

public interface SerialPortListener {

    public void byteTransfered(byte b);

    public void onBreak();

    public void onCTS();

    public void onDSR();

    public void onRing();
}
