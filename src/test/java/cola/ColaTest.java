/*
 * Tests Cola_: parsing a config string into derived addresses and settings, building route CIDR
 * lists, and a relay run over loopback. In the relay test, a connected DatagramChannel's file
 * descriptor stands in for the tun device.
 */
package cola;

import static org.junit.Assert.*;

import java.net.*;
import org.junit.Test;

public class ColaTest {
  /**
   * Shared instance: server address, client CIDR, MTU, and two numbers read back by mode() and
   * smart().
   */
  final Cola_ c = Cola.newCola(fd -> {}, "127.0.0.1:7000 10.8.0.2/24 1400 1 2");

  @Test public void addresses() {
    assertEquals("10.8.0.0/24 10.8.0.2 10.8.0.1 255.255.255.0 24 1400 1 2", c.cidr() + ' ' + c.clientIP() + ' '
        + c.gatewayIP() + ' ' + c.maskString() + ' ' + c.maskLength() + ' ' + c.mtu() + ' ' + c.mode() + ' ' + c.smart());
    assertNull(Cola.newCola(fd -> {}, "10.8.0.2/24"));
    assertThrows(IllegalArgumentException.class, () -> new Cola_(fd -> {}, ""));
    c.memoryGC(1, 0);
  }

  @Test public void routes() {
    assertEquals("10.0.0.0/8", c.generateCIDRs("10.1.0.0/8", false));
    assertEquals("128.0.0.0/1,64.0.0.0/2,32.0.0.0/3,16.0.0.0/4,0.0.0.0/5,12.0.0.0/6,8.0.0.0/7,11.0.0.0/8",
        c.generateCIDRs("10.0.0.0/8", true));
    assertEquals("", c.generateCIDRs("10.0.0/8", true));
  }

  // The server plays the app too.
  @Test(timeout = 9000) public void relay() throws Exception {
    var server = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    var tun = java.nio.channels.DatagramChannel.open().connect(server.getLocalSocketAddress());
    // Reflection reaches the channel's private raw file descriptor.
    var getFDVal = tun.getClass().getDeclaredMethod("getFDVal");
    getFDVal.setAccessible(true);
    var net = new AndroidNetwork();
    int[] calls = {0, 0};
    var client = new Cola_(fd -> { calls[0]++; net.control(fd); }, "127.0.0.1:" + server.getLocalPort() + " 10.8.0.2/24");
    client.start(() -> calls[1]++);
    client.createTun((Integer) getFDVal.invoke(tun), "");
    var p = new DatagramPacket(new byte[4], 4, tun.getLocalAddress());
    server.send(p);
    server.receive(p);
    // This is the port of the client's own UDP socket, which forwarded what it read from the tun
    // descriptor.
    int port = p.getPort();
    server.send(p);
    server.receive(p);
    assertEquals(tun.getLocalAddress(), p.getSocketAddress());
    // Reset opens a new socket, which is protected again, so the next relay arrives from another
    // port.
    client.reset();
    server.send(p);
    server.receive(p);
    assertNotEquals(port, p.getPort());
    client.stop();
    assertArrayEquals(new int[] {2, 1}, calls);
  }
}
