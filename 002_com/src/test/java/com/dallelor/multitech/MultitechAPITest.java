package com.dallelor.multitech;

import com.dallelor.janoslib.logger.LogOptions;
import com.dallelor.janoslib.logger.Logger;
import com.dallelor.janoslib.system.Application;
import com.dallelor.modbushttppost.AssemblyInfo;
import com.dallelor.system.JANOS;
import org.junit.jupiter.api.Test;
import stubs.modbus.MultitechModem;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Json;

import static org.junit.jupiter.api.Assertions.*;

class MultitechAPITest {
    // a password with URL-reserved characters logs in; the session token stays out of the API log
    @Test
    void aPasswordWithReservedCharactersLogsInAndTheTokenIsNotLogged() throws Exception {
        new AssemblyInfo();
        MultitechModem modem = new MultitechModem(0, "admin", "p&ss w=rd", "10.20.30.40", null, null);
        String key = "AppData/ModbusRtuSaintApi/ModemIP";
        String modemIp = JANOS.getRegistryString(key, "0.0.0.0");
        JANOS.setRegistryString(key, "127.0.0.1:" + modem.server.getAddress().getPort());
        try {
            Json login = MultitechAPI.login("admin", "p&ss w=rd");
            assertNotNull(login.get("result"), String.valueOf(login));
            String token = (String) ((Json) login.get("result")).get("token");
            Field f = MultitechAPI.class.getDeclaredField("_multitechApi");
            f.setAccessible(true);
            ((Logger) f.get(null)).getPrintStream().flush();
            String log = Files.readString(Path.of(new LogOptions(Application.getAppName() + "_MultitechApi.log").getFilePath()));
            assertTrue(log.contains("GET: http://127.0.0.1:" + modem.server.getAddress().getPort() + "/api/login"), log);
            assertFalse(log.contains(token), log);
        } finally {
            JANOS.setRegistryString(key, modemIp);
            modem.server.stop(0);
        }
    }
}
