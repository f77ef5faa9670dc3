package cola;

// Callback used to protect a socket descriptor from being routed through the tunnel.
public interface Protector {
  /**
   * Receives a descriptor as a long; AndroidNetwork and proxyProtector implement it.
   */
  void control(long fd);
}
