/*
 * Starts a local HTTP server and loads a workspace with HTTP, MQTT and email tasks. It then checks
 * what each action sends: the requests the server records, the message posted on the message pump,
 * and the email text written to the syslog. Expressions in URLs, post data, topics, subjects and
 * bodies are expected to be evaluated already.
 */
package com.lanlarex.tasker.tasks.actions.network;

import com.dallelor.system.JANOS;
import com.dallelor.system.MessagePump;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.Json;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.lanlarex.tasker.WorkspaceJson.*;
import static org.junit.jupiter.api.Assertions.*;

// HTTPGet/HTTPPost to a local HTTP server, MQTTPublish's app message 1600, EmailSend and EmailProfileSend.
class MessagingActionsTest
{
   @Test
   void httpMqttAndEmailActions(@TempDir Path dir) throws Throwable
   {
      // The handler adds one "METHOD URI BODY" string per request, so the test can poll them in
      // order after the task ends.
      BlockingQueue<String> requests = new LinkedBlockingQueue<>();
      // Port 0 takes any free loopback port; the URL below is built from the port actually bound.
      HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      server.createContext("/", exchange -> {
         requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes()));
         // Replies 200 with a declared length of 2, which matches the "ok" body written next.
         exchange.sendResponseHeaders(200, 2);
         exchange.getResponseBody().write("ok".getBytes());
         exchange.close();
      });
      server.start();
      String url = "http://127.0.0.1:" + server.getAddress().getPort();
      load(dir, "h8messaging.json", "'TaskList':" + list(
         task("h8 http",
            action("Network", "HTTPGet", "'Url':'" + url + "/get?n={{1+2}}'"),
            action("Network", "HTTPPost", "'Url':'" + url + "/post/{{2+2}}','Data':'a={{2*3}}'")),
         task("h8 mqtt", action("Network", "MQTTPublish", "'Topic':'jnior/{{1+1}}','Payload':'on'")),
         task("h8 mail",
            action("Network", "EmailSend", "'ToRecipient':'a@example.com;b@example.com','CcRecipients':'c@example.com',"
               + "'Subject':'Alarm {{1+1}}','Attachment':'/flash/x.csv','Body':'body {{1+2}}'"),
            action("Network", "EmailProfileSend", "'ProfileName':'h8'"))));

      run("h8 http", null);
      server.stop(0);
      // A GET has an empty body, so its record ends in a trailing space.
      assertEquals("GET /get?n=3 ", requests.poll(5, TimeUnit.SECONDS));
      assertEquals("POST /post/4 a=6", requests.poll(5, TimeUnit.SECONDS));

      // The pump is opened before the task runs, so the publish message cannot be posted before
      // anyone listens.
      MessagePump pump = new MessagePump();
      pump.open();
      run("h8 mqtt", null);
      Json publish = awaitMessage(pump, 1600, "publish");
      pump.close();
      assertEquals("jnior/2", publish.getString("Topic"));
      assertEquals("on", publish.getString("Payload"));

      // EmailProfileSend takes its addresses, subject and message from these Email/h8 registry
      // keys, so they must be set before the mail task runs.
      JANOS.setRegistryString("Email/h8/ToAddress", "ops@example.com, boss@example.com");
      JANOS.setRegistryString("Email/h8/CcAddress", "cc@example.com");
      JANOS.setRegistryString("Email/h8/BccAddress", "bcc@example.com");
      JANOS.setRegistryString("Email/h8/Subject", "Door {{1+1}}");
      JANOS.setRegistryString("Email/h8/Message", "opened at {{2+3}}");
      String syslog = syslog(() -> run("h8 mail", null));
      // EmailSend's ';'-separated ToRecipient comes out joined by ", ", with an empty Bcc line and
      // an Attachment line. The profile mail has no Attachment line, and its registry subject and
      // message are expanded too.
      assertTrue(syslog.contains("To: a@example.com, b@example.com\nCc: c@example.com\nBcc: \nSubject: Alarm 2\n"
         + "Attachment: /flash/x.csv\n\nbody 3"), syslog);
      assertTrue(syslog.contains("To: ops@example.com, boss@example.com\nCc: cc@example.com\nBcc: bcc@example.com\n"
         + "Subject: Door 2\n\nopened at 5"), syslog);
   }
}
