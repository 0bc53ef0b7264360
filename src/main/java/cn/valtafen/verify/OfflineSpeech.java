/*
 * Offline speech synthesis with a sherpa-onnx Matcha model: prepare copies the model files from
 * assets into no-backup storage, checks each against the size and SHA-256 in a manifest, then
 * builds the engine and the lexicon check. speak runs on the same single worker thread: it splits
 * the normalized text into segments, synthesizes each one or reuses cached audio, and streams
 * 16-bit PCM to an AudioTrack. A shared sequence counter acts as a request token, so a newer speak
 * or a stop cancels older work at its next check. Progress and outcomes are recorded in the
 * "verify" shared preferences.
 */
package cn.valtafen.verify;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.PlaybackParams;
import android.os.SystemClock;

import com.k2fsa.sherpa.onnx.GeneratedAudio;
import com.k2fsa.sherpa.onnx.OfflineTts;
import com.k2fsa.sherpa.onnx.OfflineTtsConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsMatchaModelConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

final class OfflineSpeech {
  private static final String ASSETS = "speech/matcha-v1/";
  /**
   * Budget for cached audio, counted at four bytes per float sample.
   */
  private static final int MAX_CACHE_BYTES = 4 * 1024 * 1024;
  private static OfflineSpeech shared;
  private final Context context;
  /**
   * One thread runs both prepare and speak, so engine, lexicon, cache and cacheBytes are only
   * touched here and need no locks.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Each speak and stop increments this counter; a job keeps going only while its own token still
   * equals the current value.
   */
  private final AtomicLong sequence = new AtomicLong();
  /**
   * The third argument true gives access order, so iteration starts at the least recently used
   * entry, which remember evicts first.
   */
  private final LinkedHashMap<String, GeneratedAudio> cache = new LinkedHashMap<>(16, .75f, true);
  private OfflineTts engine;
  private SpeechLexiconPolicy lexicon;
  private int cacheBytes;
  /**
   * Volatile so that stop, called from another thread, sees the track the worker is currently
   * feeding.
   */
  private volatile AudioTrack playing;
  private volatile String state = "offline-not-prepared";

  interface Prepared { void done(boolean ready, String state); }

  interface Playback {
    void start();
    void end();
    void error(String code);
  }

  /**
   * Synchronized so that concurrent first calls create only one instance; only the application
   * context is kept.
   */
  static synchronized OfflineSpeech get(Context c) {
    if (shared == null) shared = new OfflineSpeech(c.getApplicationContext());
    return shared;
  }

  /**
   * Starts preparation early and ignores the result.
   */
  static void warmup(Context c) { get(c).prepare((ready, message) -> { }); }

  private OfflineSpeech(Context c) { context = c; }

  /**
   * The listener is called on the worker thread; if the engine already exists it reports ready
   * without redoing any work.
   */
  void prepare(Prepared listener) {
    worker.execute(() -> {
      if (engine != null) {
        listener.done(true, "offline-ready");
        return;
      }
      state("offline-preparing");
      long started = SystemClock.elapsedRealtime();
      try {
        File directory = prepareFiles();
        String base = directory.getAbsolutePath() + File.separator;
        OfflineTtsMatchaModelConfig matcha = new OfflineTtsMatchaModelConfig();
        matcha.setAcousticModel(base + "model-steps-3.onnx");
        matcha.setVocoder(base + "vocos-16khz-univ.onnx");
        matcha.setTokens(base + "tokens.txt");
        matcha.setLexicon(base + "lexicon-merged.txt");
        SpeechLexiconPolicy loadedLexicon;
        // The same lexicon is also parsed locally, so speak can reject unsupported text before any
        // synthesis starts.
        try (InputStream input = new FileInputStream(base + "lexicon-merged.txt")) {
          loadedLexicon = SpeechLexiconPolicy.load(input);
        }
        OfflineTtsModelConfig model = new OfflineTtsModelConfig();
        model.setMatcha(matcha);
        model.setNumThreads(2);
        model.setDebug(false);
        model.setProvider("cpu");
        OfflineTtsConfig config = new OfflineTtsConfig();
        config.setModel(model);
        config.setRuleFsts(base + "number-zh.fst," + base + "date-zh.fst," + base + "phone-zh.fst");
        config.setMaxNumSentences(1);
        OfflineTts created = new OfflineTts(null, config);
        // Implausible engine parameters are treated as a broken model: native resources are
        // released before the exception reaches the generic catch below.
        if (created.sampleRate() < 8000 || created.numSpeakers() < 1) {
          created.release();
          throw new IOException("Invalid model parameters");
        }
        // The fields are assigned only after every step has succeeded, so any failure leaves
        // engine null and speak reports synthesis-unavailable.
        lexicon = loadedLexicon;
        engine = created;
        state("offline-ready");
        context.getSharedPreferences("verify", Context.MODE_PRIVATE).edit()
          .putLong("diagnostic/offlinePrepareMs", SystemClock.elapsedRealtime() - started)
          .apply();
        listener.done(true, state);
      } catch (UnsatisfiedLinkError | NoClassDefFoundError ex) {
        state("offline-native-unavailable");
        listener.done(false, state);
      } catch (OutOfMemoryError ex) {
        state("offline-memory-limit");
        listener.done(false, state);
      } catch (Exception ex) {
        Diagnostics.event(context, "OFFLINE_PREPARE", ex);
        state("offline-model-unavailable");
        listener.done(false, state);
      }
    });
  }

  /**
   * The manifest's "files" object maps each relative name to its sha256 and size. Files already on
   * disk that match both are kept; the others are streamed into a ".part" file, verified, and
   * renamed into place.
   */
  private File prepareFiles() throws Exception {
    JSONObject manifest;
    try (InputStream input = context.getAssets().open(ASSETS + "manifest.json")) {
      manifest = new JSONObject(new String(readSmall(input), StandardCharsets.UTF_8));
    }
    JSONObject files = manifest.getJSONObject("files");
    File directory = new File(context.getNoBackupFilesDir(), "offline-speech/matcha-v1");
    if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("No model storage");
    String root = directory.getCanonicalPath() + File.separator;
    Iterator<String> names = files.keys();
    while (names.hasNext()) {
      String name = names.next();
      File target = new File(directory, name);
      // Comparing canonical paths keeps names such as "../x" from resolving outside the model
      // directory.
      if (!target.getCanonicalPath().startsWith(root)) throw new IOException("Invalid model path");
      JSONObject descriptor = files.getJSONObject(name);
      String expected = descriptor.getString("sha256");
      long size = descriptor.getLong("size");
      // A file with the right length but a different hash is copied again.
      if (target.isFile() && target.length() == size && hash(target).equals(expected)) continue;
      File parent = target.getParentFile();
      if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("No model directory");
      File part = new File(parent, target.getName() + ".part");
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      long written = 0;
      try (InputStream input = context.getAssets().open(ASSETS + name);
           FileOutputStream output = new FileOutputStream(part)) {
        byte[] buffer = new byte[65536];
        int read;
        while ((read = input.read(buffer)) != -1) {
          written += read;
          // Reading stops as soon as the asset grows past its declared size, instead of copying
          // the whole stream first.
          if (written > size) throw new IOException("Model size mismatch");
          output.write(buffer, 0, read);
          digest.update(buffer, 0, read);
        }
        // Forces the bytes to disk before the rename commits the file.
        output.getFD().sync();
      }
      // The partial file is deleted on a mismatch so the next attempt starts from scratch.
      if (written != size || !hex(digest.digest()).equals(expected)) {
        //noinspection ResultOfMethodCallIgnored
        part.delete();
        throw new IOException("Model checksum mismatch");
      }
      // The old file is removed first because renameTo may not overwrite an existing target.
      if (target.exists() && !target.delete()) throw new IOException("Cannot replace model file");
      if (!part.renameTo(target)) throw new IOException("Cannot commit model file");
    }
    return directory;
  }

  /**
   * Caps the manifest at 128 KiB; the read that would push the total past 131072 bytes fails.
   */
  private static byte[] readSmall(InputStream input) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int read;
    while ((read = input.read(buffer)) != -1) {
      if (output.size() + read > 128 * 1024) throw new IOException("Model manifest too large");
      output.write(buffer, 0, read);
    }
    return output.toByteArray();
  }

  private static String hash(File file) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[65536];
      int read;
      while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
    }
    return hex(digest.digest());
  }

  private static String hex(byte[] data) {
    StringBuilder value = new StringBuilder();
    // Masking with 0xff prints negative bytes as two hex digits, e.g. -1 becomes "ff".
    for (byte item : data) value.append(String.format(Locale.US, "%02x", item & 0xff));
    return value.toString();
  }

  void speak(String text, String selectedEngine, float rate, float pitch, float volume, Playback listener) {
    // The token is taken on the caller's thread before queuing, so a later speak or stop issued
    // before this job runs makes it return immediately.
    long token = sequence.incrementAndGet();
    worker.execute(() -> {
      // A newer request or stop() supersedes this one
      if (token != sequence.get()) return;
      if (engine == null) {
        listener.error("synthesis-unavailable");
        return;
      }
      if (!lexicon.supports(text)) {
        listener.error("word-unavailable");
        return;
      }
      // One-element arrays let write update the started flag and the frame count in place.
      boolean[] started = {false};
      long[] frames = new long[1];
      AudioTrack track = null;
      try {
        phase("opening-audio");
        int rateHz = engine.sampleRate();
        int minimum = AudioTrack.getMinBufferSize(
          rateHz,
          AudioFormat.CHANNEL_OUT_MONO,
          AudioFormat.ENCODING_PCM_16BIT
        );
        if (minimum <= 0) throw new IllegalStateException("Unsupported output");
        track = new AudioTrack.Builder()
          .setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build())
          .setAudioFormat(new AudioFormat.Builder()
            .setSampleRate(rateHz)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .build())
          .setTransferMode(AudioTrack.MODE_STREAM)
          .setBufferSizeInBytes(Math.max(minimum * 2, 16384))
          .build();
        if (track.getState() != AudioTrack.STATE_INITIALIZED) throw new IllegalStateException("Output not initialized");
        track.setVolume(volume);
        // Speed stays 1 because rate is already applied during synthesis; only pitch changes here.
        if (pitch != 1f) {
          track.setPlaybackParams(new PlaybackParams().setSpeed(1f).setPitch(pitch));
        }
        // Published before play so stop can pause and flush it; the check that follows catches a
        // stop that arrived during setup.
        playing = track;
        if (token != sequence.get()) return;
        track.play();
        for (String segment : SpeechTextPolicy.segments(SpeechLexiconPolicy.normalize(text))) {
          if (token != sequence.get()) break;
          // Speaker 0, rate and segment text form the key, e.g. rate 1.0 and "abc" give
          // "0|1.0|abc".
          String key = "0|" + rate + "|" + segment;
          GeneratedAudio audio = cache.get(key);
          if (audio == null) {
            phase("synthesizing");
            audio = engine.generate(segment, 0, rate);
            if (token != sequence.get()) break;
            if (audio == null || audio.getSamples() == null || audio.getSamples().length == 0) {
              throw new IOException("Empty synthesis output");
            }
            phase("playing");
            write(track, audio.getSamples(), token, started, frames, listener);
            // Audio is cached only when the request was not superseded while it played.
            if (token == sequence.get()) remember(key, audio);
          } else {
            write(track, audio.getSamples(), token, started, frames, listener);
          }
        }
        // Wait up to three seconds for the queued frames to be played out
        long deadline = SystemClock.elapsedRealtime() + 3000;
        // The playback head is an unsigned 32-bit frame count, so it is masked to a long before
        // being compared with the frames written.
        while (token == sequence.get() &&
               (track.getPlaybackHeadPosition() & 0xffffffffL) < frames[0] &&
               SystemClock.elapsedRealtime() < deadline) Thread.sleep(15);
        if (token == sequence.get()) {
          // Success needs at least one accepted frame and every written frame played; a head that
          // stalls until the deadline is reported as audio-hardware.
          if (started[0] && (track.getPlaybackHeadPosition() & 0xffffffffL) >= frames[0]) {
            phase("completed");
            listener.end();
          } else {
            phase("audio-output-failed");
            listener.error("audio-hardware");
          }
        }
      } catch (LinkageError ex) {
        // A superseded request reports nothing, so a newer request's listener calls are not mixed
        // with errors from this one.
        if (token == sequence.get()) {
          phase("native-link-error");
          Diagnostics.failure(context, "OFFLINE_NATIVE", ex);
          listener.error("synthesis-unavailable");
        }
      } catch (OutOfMemoryError ex) {
        if (token == sequence.get()) {
          phase("memory-limit");
          state("offline-memory-limit");
          listener.error("synthesis-unavailable");
        }
      } catch (Exception ex) {
        if (token == sequence.get()) {
          phase("failed");
          Diagnostics.event(context, "OFFLINE_PLAYBACK", ex);
          listener.error("synthesis-failed");
        }
      } finally {
        // The field is cleared only if it still holds this track; track is null when building the
        // output failed.
        if (playing == track) playing = null;
        if (track != null) {
          try { track.stop(); } catch (Exception ignored) { }
          track.release();
        }
      }
    });
  }

  private void write(
    AudioTrack track,
    float[] samples,
    long token,
    boolean[] started,
    long[] frames,
    Playback listener
  ) {
    // Float samples are scaled by 32767 and clamped to ±32767, e.g. 1.2 becomes 39320 and then
    // 32767. A partial write advances offset only by the frames accepted, and listener.start fires
    // once, on the first accepted frames.
    short[] pcm = new short[4096];
    int offset = 0;
    while (offset < samples.length && token == sequence.get()) {
      int count = Math.min(pcm.length, samples.length - offset);
      for (int index = 0; index < count; index++) {
        int value = (int) (samples[offset + index] * Short.MAX_VALUE);
        pcm[index] = (short) Math.max(-Short.MAX_VALUE, Math.min(Short.MAX_VALUE, value));
      }
      int written = track.write(pcm, 0, count, AudioTrack.WRITE_BLOCKING);
      if (written <= 0) {
        // A rejected write is an error only for the current request; after a stop, the flushed
        // track may refuse samples, and the method simply returns.
        if (token == sequence.get()) throw new IllegalStateException("Audio output rejected samples");
        return;
      }
      offset += written;
      frames[0] += written;
      if (!started[0]) {
        started[0] = true;
        listener.start();
      }
    }
  }

  private void remember(String key, GeneratedAudio audio) {
    // Entries over half the budget (more than 524288 samples) are not cached; otherwise the least
    // recently used entries are evicted until the total is back within 4 MiB.
    int bytes = audio.getSamples().length * 4;
    if (bytes == 0 || bytes > MAX_CACHE_BYTES / 2) return;
    cache.put(key, audio);
    cacheBytes += bytes;
    while (cacheBytes > MAX_CACHE_BYTES) {
      String first = cache.keySet().iterator().next();
      GeneratedAudio removed = cache.remove(first);
      cacheBytes -= removed.getSamples().length * 4;
    }
  }

  void stop() {
    // Invalidates the running token so the worker stops at its next check; pause and flush discard
    // audio already queued on the track.
    sequence.incrementAndGet();
    AudioTrack track = playing;
    if (track != null) {
      try {
        track.pause();
        track.flush();
      } catch (Exception ignored) { }
    }
  }

  private void phase(String value) {
    // commit writes synchronously, so the phase is stored before the next step runs.
    context.getSharedPreferences("verify", Context.MODE_PRIVATE).edit()
      .putString("diagnostic/speechPhase", value)
      .putString("diagnostic/speechAttemptApp", BuildConfigVersion.NAME)
      .commit();
  }

  private void state(String newState) {
    // Updates the volatile field immediately; the preference write is asynchronous through apply.
    state = newState;
    context.getSharedPreferences("verify", Context.MODE_PRIVATE).edit()
      .putString("diagnostic/offlineSpeech", newState)
      .apply();
  }
}
