/*
 * Runs an external command under a hard deadline, passing its stdout and stderr to an Output
 * callback as they arrive while keeping the raw bytes for the Result. execute starts the process,
 * closes its stdin, starts one reader thread per stream, polls for exit every 20 ms until exit or
 * the deadline, then waits for both readers within the time left. The finally block then always
 * stops the readers, kills the process and closes its streams, and throws if a reader is still
 * alive. A read error is thrown only when the command did not time out; otherwise a summary line
 * goes to Output and a Result is returned.
 */
package com.selvero.xyxpos.core.sysapi;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class CoreCommandExecutor {
  public interface Output {
    void text(String stream, String value);
  }

  /**
   * exitCode is -1 when the process had not exited by the deadline; timedOut is also true when it
   * exited but its output was not fully read in time.
   */
  public static final class Result {
    public final int exitCode;

    public final String output;

    public final String error;

    public final boolean timedOut;

    Result(
        int exitCode,
        String output,
        String error,
        boolean timedOut) {
      this.exitCode = exitCode;
      this.output = output;
      this.error = error;
      this.timedOut = timedOut;
    }
  }

  private CoreCommandExecutor() {
  }

  public static Result execute(
      String[] command,
      long timeoutMillis,
      Output output) throws IOException, InterruptedException {
    if (timeoutMillis <= 0) {
      throw new IllegalArgumentException(
          "command timeout must be positive");
    }
    // Taken before the process starts, so startup time counts against the timeout.
    final long deadline = System.nanoTime()
        + TimeUnit.MILLISECONDS.toNanos(
        timeoutMillis);
    final Process process = new ProcessBuilder(command).start();
    final AtomicBoolean stopping = new AtomicBoolean();
    // Each reader counts down once in its finally, whether it ended on end of stream, an error or
    // the stop flag.
    final CountDownLatch readersDone = new CountDownLatch(2);
    final AtomicReference<IOException> readFailure =
        new AtomicReference<>();
    final ByteArrayOutputStream outputBuffer =
        new ByteArrayOutputStream();
    final ByteArrayOutputStream errorBuffer =
        new ByteArrayOutputStream();
    final Thread stdout = reader(
        process.getInputStream(),
        "stdout",
        outputBuffer,
        stopping,
        readersDone,
        readFailure,
        output);
    final Thread stderr = reader(
        process.getErrorStream(),
        "stderr",
        errorBuffer,
        stopping,
        readersDone,
        readFailure,
        output);
    // Starts true so leaving the loop at the deadline keeps it set; only a successful exitValue
    // clears it.
    boolean timedOut = true;
    int exitValue = -1;
    try {
      // Gives the command end of input so it cannot block waiting on stdin.
      process.getOutputStream().close();
      stdout.start();
      stderr.start();
      while (true) {
        if (Thread.currentThread().isInterrupted()) {
          throw new InterruptedException("command interrupted");
        }
        try {
          // exitValue throws IllegalThreadStateException while the process runs, which serves as a
          // non-blocking poll.
          exitValue = process.exitValue();
          timedOut = false;
          break;
        } catch (IllegalThreadStateException notYet) {
          final long remainingNanos = deadline - System.nanoTime();
          if (remainingNanos <= 0) {
            break;
          }
          // Sleeps 20 ms, or less when the deadline is nearer; an interrupt here throws
          // InterruptedException.
          TimeUnit.NANOSECONDS.sleep(Math.min(
              remainingNanos,
              TimeUnit.MILLISECONDS.toNanos(20L)));
        }
      }
      if (!timedOut) {
        final long remainingNanos = deadline - System.nanoTime();
        // Exit alone is not enough, the readers must also finish in the time left: a 5000 ms
        // timeout with exit at 4990 ms leaves about 10 ms.
        timedOut = remainingNanos <= 0
            || !readersDone.await(
            remainingNanos,
            TimeUnit.NANOSECONDS);
      }
    } finally {
      // Set first so the IOExceptions caused by closing the streams are not recorded as read
      // failures.
      stopping.set(true);
      process.destroy();
      try {
        // destroyForcibly is looked up by reflection; if the lookup or call fails, destroy is
        // called again instead.
        Process.class.getMethod("destroyForcibly")
            .invoke(process);
      } catch (ReflectiveOperationException unavailable) {
        process.destroy();
      }
      stdout.interrupt();
      stderr.interrupt();
      try {
        // Each join waits at most one second; the streams are closed afterwards in every case.
        stdout.join(1000L);
        stderr.join(1000L);
      } finally {
        close(process.getInputStream());
        close(process.getErrorStream());
        close(process.getOutputStream());
      }
      // Thrown from finally, so it replaces any exception already on its way out.
      if (stdout.isAlive() || stderr.isAlive()) {
        throw new IOException(
            "command output cleanup did not finish");
      }
    }
    IOException failure = readFailure.get();
    // A read error after a timeout is dropped, since the streams were being torn down.
    if (failure != null && !timedOut) {
      throw failure;
    }
    // For example "exitCode=0 timedOut=false timeoutMillis=5000".
    output.text("result", "exitCode=" + exitValue
        + " timedOut=" + timedOut
        + " timeoutMillis=" + timeoutMillis);
    return new Result(
        exitValue,
        outputBuffer.toString(StandardCharsets.UTF_8.name()),
        errorBuffer.toString(StandardCharsets.UTF_8.name()),
        timedOut);
  }

  /**
   * Each chunk is kept raw and also fed to an incremental UTF-8 decoder; the bytes of a character
   * split across reads stay in the byte buffer through compact until the rest arrives, so
   * callbacks never get half a character, and malformed bytes become replacement characters.
   */
  private static Thread reader(
      InputStream input,
      String label,
      ByteArrayOutputStream retained,
      AtomicBoolean stopping,
      CountDownLatch readersDone,
      AtomicReference<IOException> readFailure,
      Output output) {
    return new Thread(() -> {
      final CharsetDecoder decoder = StandardCharsets.UTF_8
          .newDecoder()
          .onMalformedInput(CodingErrorAction.REPLACE)
          .onUnmappableCharacter(CodingErrorAction.REPLACE);
      final ByteBuffer bytes = ByteBuffer.allocate(8192);
      final CharBuffer chars = CharBuffer.allocate(8192);
      final byte[] scratch = new byte[4096];
      try {
        // Checked only between reads, so a read that is already blocked is not stopped by the
        // flag.
        while (!stopping.get()) {
          final int count = input.read(scratch);
          if (count < 0) {
            break;
          }
          retained.write(scratch, 0, count);
          // The 8192-byte buffer holds a 4096-byte chunk plus any bytes left undecoded from the
          // last chunk.
          bytes.put(
              scratch,
              0,
              count);
          bytes.flip();
          decoder.decode(bytes, chars, false);
          chars.flip();
          if (chars.hasRemaining()) {
            output.text(label, chars.toString());
          }
          chars.clear();
          bytes.compact();
        }
      } catch (IOException failure) {
        // Only the first error is kept, and none once stopping has begun.
        if (!stopping.get()) {
          readFailure.compareAndSet(null, failure);
        }
      } finally {
        // Decoding with end of input turns any trailing incomplete sequence into a replacement
        // character before the last callback.
        bytes.flip();
        decoder.decode(bytes, chars, true);
        decoder.flush(chars);
        chars.flip();
        if (chars.hasRemaining()) {
          output.text(label, chars.toString());
        }
        readersDone.countDown();
      }
    }, "command-" + label);
  }

  private static void close(final Closeable closeable) {
    try {
      closeable.close();
    } catch (IOException ignored) {
    }
  }
}
