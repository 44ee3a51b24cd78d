package com.lanlarex.janoslib.protocols.modbus.connections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

public class SerialModbusConnectionTest {
    // a pseudo-terminal pair: dir/port for the program, dir/slave for the other end
    public static Process pty(Path dir, String port) throws Exception {
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir.resolve(port), "pty,raw,echo=0,link=" + dir.resolve("slave")).start();
        // Waits up to 5 s for the link and returns the process even if it never appears.
        for (int i = 0; i < 100 && !Files.exists(dir.resolve("slave")); i++)
            Thread.sleep(50);
        return socat;
    }

    // on RS-485 the AUX port echoes what is sent: a frame longer than 128 bytes is sent and its echo consumed
    @Test
    void aLongRs485FrameHasItsEchoConsumed(@TempDir Path dir) throws Exception {
        Process socat = pty(dir, "aux");
        try {
            // Maps the port name "aux" to the pty link.
            System.setProperty("jnior.aux", dir.resolve("aux").toString());
            SerialModbusConnection connection = new SerialModbusConnection("aux", 9600, 8, 1, 0);
            connection.setRS485(true);
            byte[] frame = new byte[200];
            // 200 bytes, over the 128 the existing comment names.
            connection.endWrite(frame, 0, frame.length);
            // Nothing is left to read as part of a reply once the echo is consumed.
            assertEquals(0, connection.getInputStream().available());
        } finally {
            socat.destroy();
            socat.onExit().join();
        }
    }
}
