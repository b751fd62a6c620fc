/*
 * Stand-in for the FT9xx board: a plain device stand-in, not the board's firmware. It plays the
 * board's side of the UART-to-SPI protocol that com.elnovik.FT9xxSPI speaks, on standard input
 * and output (ft9xx-board.sh connects them to a pseudo-terminal): it reads one length byte, then
 * that many bytes, clocks them out on SPI to a slave wired in loopback (MISO tied to MOSI) and
 * writes back the bytes clocked in, as many as were sent. Each frame is printed on standard
 * error. It runs until its input ends.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

public class FT9xxBoard {

    public static void main(String[] args) throws IOException {
        DataInputStream in = new DataInputStream(System.in);
        OutputStream out = System.out;
        try {
            while (true) {
                byte[] frame = new byte[in.readUnsignedByte()];
                in.readFully(frame);
                StringBuilder sb = new StringBuilder("frame " + frame.length + ":");
                for (int i = 0; i < frame.length; i++) {
                    sb.append(String.format(" %02X", frame[i]));
                    frame[i] = spiTransfer(frame[i]);
                }
                System.err.println(sb);
                out.write(frame);
                out.flush();
            }
        } catch (EOFException e) {
            // Input closed: the stand-in was stopped.
        }
    }

    /**
     * One SPI byte, most significant bit first: each clock puts the top bit on MOSI and shifts in
     * MISO, which the loopback wire ties to MOSI.
     */
    private static byte spiTransfer(byte mosi) {
        int shift = mosi & 0xFF;
        for (int clock = 0; clock < 8; clock++) {
            int mosiBit = (shift >> 7) & 1;
            int misoBit = mosiBit;
            shift = ((shift << 1) | misoBit) & 0xFF;
        }
        return (byte) shift;
    }
}
