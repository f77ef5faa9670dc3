package cola;

// Callback invoked when a running Cola_ instance closes.
public interface Closer {
  /**
   * Receives the close callback; supplied through Cola_.start(Closer).
   */
  void onClose();
}
