// Stand-in for a Modbus slave device on the other end of a serial line (e.g. a socat pseudo-terminal):
// answers function codes 1-4 in RTU (or ASCII) framing from the values it is given.
package stubs.modbus;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ModbusSlave implements Runnable {
    // register n (holding and input) = values[n]; coil and discrete input n = (values[n] != 0)
    public final int[] values;
    private final int unitId;
    private final boolean ascii;
    private final InputStream in;
    private final OutputStream out;

    public ModbusSlave(String device, int unitId, boolean ascii, int... values) throws IOException {
        this.unitId = unitId;
        this.ascii = ascii;
        this.values = values;
        in = new FileInputStream(device);
        out = new FileOutputStream(device);
        Thread t = new Thread(this, "modbus-slave");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void run() {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            for (int b; -1 != (b = in.read()); ) {
                buf.write(b);
                byte[] f = buf.toByteArray();
                if (ascii && '\n' == b) {
                    buf.reset();
                    String s = new String(f).trim();
                    if (s.startsWith(":") && 0 == lrc(f = hex(s.substring(1)), f.length)) {
                        answer(f, f.length - 1);
                    }
                } else if (!ascii && 8 == f.length) {
                    if (crc(f, 6) == ((f[6] & 0xff) | (f[7] & 0xff) << 8)) {
                        buf.reset();
                        answer(f, 6);
                    } else { // out of step: drop the first byte
                        buf.reset();
                        buf.write(f, 1, 7);
                    }
                }
            }
        } catch (IOException ex) {
            System.out.println("slave: " + ex);
        }
    }

    // f = unit, fc, address(2), quantity(2)
    private void answer(byte[] f, int len) throws IOException {
        if ((f[0] & 0xff) != unitId || len < 6) {
            return;
        }
        int fc = f[1], addr = (f[2] & 0xff) << 8 | (f[3] & 0xff), qty = (f[4] & 0xff) << 8 | (f[5] & 0xff);
        System.out.println("slave: fc " + fc + " address " + addr + " quantity " + qty);
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        r.write(unitId);
        if (fc < 1 || fc > 4) {
            r.write(fc | 0x80);
            r.write(1); // illegal function
        } else if (qty < 1 || addr + qty > values.length) {
            r.write(fc | 0x80);
            r.write(2); // illegal data address
        } else if (fc <= 2) {
            byte[] bits = new byte[(qty + 7) / 8];
            for (int i = 0; i < qty; i++) {
                bits[i / 8] |= (0 != values[addr + i] ? 1 : 0) << (i % 8);
            }
            r.write(fc);
            r.write(bits.length);
            r.write(bits);
        } else {
            r.write(fc);
            r.write(qty * 2);
            for (int i = 0; i < qty; i++) {
                r.write(values[addr + i] >> 8);
                r.write(values[addr + i]);
            }
        }
        byte[] p = r.toByteArray();
        try {
            Thread.sleep(5); // a slave answers after the line has been silent 3.5 characters (about 4 ms at 9600 baud)
        } catch (InterruptedException ex) {
            return;
        }
        if (ascii) {
            StringBuilder sb = new StringBuilder(":");
            for (byte b : p) {
                sb.append(String.format("%02X", b));
            }
            out.write(sb.append(String.format("%02X\r\n", lrc(p, p.length))).toString().getBytes());
        } else {
            int crc = crc(p, p.length);
            out.write(p);
            out.write(crc);
            out.write(crc >> 8);
        }
        out.flush();
    }

    static int crc(byte[] b, int len) { // CRC-16/MODBUS
        int crc = 0xffff;
        for (int i = 0; i < len; i++) {
            crc ^= b[i] & 0xff;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xa001 : crc >> 1;
            }
        }
        return crc;
    }

    static int lrc(byte[] b, int len) {
        int sum = 0;
        for (int i = 0; i < len; i++) {
            sum += b[i];
        }
        return -sum & 0xff;
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    // ModbusSlave [-ascii] <serial device> <unit id> <value of register 0> <value of register 1> ...
    public static void main(String[] args) throws Exception {
        int a = "-ascii".equals(args[0]) ? 1 : 0;
        int[] values = new int[args.length - a - 2];
        for (int i = 0; i < values.length; i++) {
            values[i] = Integer.parseInt(args[a + 2 + i]);
        }
        new ModbusSlave(args[a], Integer.parseInt(args[a + 1]), 1 == a, values);
        System.out.println("slave " + args[a + 1] + " on " + args[a]);
        Thread.currentThread().join();
    }
}
