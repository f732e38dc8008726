/*
 * Keeps at most one MQTT client for the session, creating a new one through the two factories
 * whenever the current client is missing or disconnected, and closing clients that are replaced,
 * fail or are left over after close. A connect() call that overlaps another gets null instead of
 * racing it. The closed flag, once set, is checked at every step, so a client built while close()
 * runs is retired instead of published. stateLock guards changes to currentClient, cleanupLock
 * serializes retiring and closing, and releasedClient lets a second retire of the same client do
 * nothing.
 */
package com.selvero.xyxpos.core.network;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;

public final class CoreMqttClientSession {
  public interface ClientFactory {
    MqttClient create() throws MqttException;
  }

  public interface OptionsFactory {
    MqttConnectOptions create();
  }

  private final ClientFactory clientFactory;

  private final OptionsFactory optionsFactory;

  /**
   * Checked positive in the constructor; passed to each new client and rounded up to whole seconds
   * for the connect timeout.
   */
  private final long operationTimeoutMillis;

  /**
   * True only while a connect() call is in progress.
   */
  private final AtomicBoolean connecting = new AtomicBoolean();

  /**
   * Never reset once set, so after close() the getters report no client and connect() returns
   * null.
   */
  private final AtomicBoolean closed = new AtomicBoolean();

  private final Object stateLock = new Object();

  private final Object cleanupLock = new Object();

  /**
   * Volatile so the getters can read it without a lock; writes happen under stateLock.
   */
  private volatile MqttClient currentClient;

  /**
   * Client waiting to be closed; read and written only under cleanupLock.
   */
  private MqttClient retiredClient;

  /**
   * Last client passed to closeImmediately, so close() and connect() can both retire the same
   * replacement without closing it twice.
   */
  private MqttClient releasedClient;

  public CoreMqttClientSession(
      ClientFactory clientFactory,
      OptionsFactory optionsFactory) {
    this(
        clientFactory,
        optionsFactory,
        CoreMqttClientSafety.DEFAULT_OPERATION_TIMEOUT_MILLIS);
  }

  public CoreMqttClientSession(
      ClientFactory clientFactory,
      OptionsFactory optionsFactory,
      long operationTimeoutMillis) {
    if (operationTimeoutMillis <= 0) {
      throw new IllegalArgumentException("MQTT timeout must be positive");
    }
    this.clientFactory = clientFactory;
    this.optionsFactory = optionsFactory;
    this.operationTimeoutMillis = operationTimeoutMillis;
  }

  public MqttClient getCurrentClient() {
    if (closed.get()) {
      return null;
    }
    return currentClient;
  }

  public boolean isCurrentClient(MqttClient client) {
    return client != null && !closed.get() && client == currentClient;
  }

  public MqttClient connect() throws MqttException {
    if (closed.get()) {
      return null;
    }
    // Returns null at once rather than waiting, so callers must treat null as getting no client
    // from this call.
    if (!connecting.compareAndSet(false, true)) {
      return null;
    }
    try {
      // Closes a client left pending by an earlier failed cleanup before anything new is built.
      releaseRetiredClient();
      if (closed.get()) {
        return null;
      }
      final MqttClient client = currentClient;
      if (client != null && client.isConnected()) {
        return client;
      }
      if (client != null) {
        retire(client);
      }
      if (closed.get()) {
        return null;
      }
      final MqttClient replacement = clientFactory.create();
      try {
        CoreMqttClientSafety.configureBoundedOperations(
            replacement,
            operationTimeoutMillis);
        final MqttConnectOptions options = optionsFactory.create();
        // Rounds up with a floor of one second: 1500 ms gives (1500 + 999) / 1000 = 2, and 1 ms
        // gives 1.
        options.setConnectionTimeout(
            (int) Math.max(
                1L,
                (operationTimeoutMillis + 999L) / 1000L));
        options.setKeepAliveInterval(60);
        // Publishing under stateLock, and only while open, means close() either sees the
        // replacement and retires it, or the check below finds it unpublished.
        synchronized (stateLock) {
          if (!closed.get()) {
            currentClient = replacement;
          }
        }
        if (!isCurrentClient(replacement)) {
          retire(replacement);
          return null;
        }
        // If close() runs during this connect, the next check fails and the replacement is retired
        // instead of returned.
        replacement.connect(
            options);
        if (!isCurrentClient(replacement)) {
          retire(replacement);
          return null;
        }
        return replacement;
      } catch (MqttException | RuntimeException candidateFailure) {
        // The failed candidate is retired; a cleanup error is attached as suppressed so the
        // original failure is the one thrown.
        try {
          retire(replacement);
        } catch (MqttException | RuntimeException cleanupFailure) {
          candidateFailure.addSuppressed(cleanupFailure);
        }
        throw candidateFailure;
      }
    } finally {
      // Cleared on every exit path, so a thrown failure does not block later connects.
      connecting.set(false);
    }
  }

  public void close() throws MqttException {
    // Set before the lock is taken, so a concurrent connect will not publish a new client after
    // this point.
    closed.set(true);
    final MqttClient activeClient;
    synchronized (stateLock) {
      activeClient = currentClient;
      currentClient = null;
    }
    if (activeClient != null) {
      retire(activeClient);
    } else {
      releaseRetiredClient();
    }
  }

  /**
   * Unpublishes the client if it is still current, closes a different pending client first, then
   * closes this one; a client already released returns at once.
   */
  private void retire(MqttClient client) throws MqttException {
    synchronized (cleanupLock) {
      if (releasedClient == client) {
        return;
      }
      synchronized (stateLock) {
        if (currentClient == client) {
          currentClient = null;
        }
      }
      if (retiredClient != null && retiredClient != client) {
        releaseRetiredClient();
      }
      retiredClient = client;
      releaseRetiredClient();
    }
  }

  /**
   * The client is recorded as released only after closeImmediately returns; if that throws,
   * retiredClient stays set and the next connect or close tries it again.
   */
  private void releaseRetiredClient() throws MqttException {
    synchronized (cleanupLock) {
      if (retiredClient == null) {
        return;
      }
      CoreMqttClientSafety.closeImmediately(retiredClient);
      releasedClient = retiredClient;
      retiredClient = null;
    }
  }
}
