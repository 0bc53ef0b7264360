/*
 * Pairs this device with a classroom server from a scanned QR code, in three steps. First parse
 * decodes and checks the payload. Then preview or select settles on one address as a Candidate by
 * running challenge, which makes the server prove it knows the shared secret. Finally join or
 * joinAvailable repeats the challenge for a fresh nonce and sends the device's own proof. All
 * three HMACs use the QR's secret, with different prefixes ("teacher|", "student|", "joined|"), so
 * a proof from one step cannot be replayed in another.
 */
package cn.valtafen.verify;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class PairClient {
  /**
   * Records which candidate the join really went through, because joinAvailable may switch to a
   * fallback address after the first one fails.
   */
  static class Joined {
    final Candidate candidate;
    final JSONObject response;

    Joined(Candidate candidate, JSONObject response) {
      this.candidate = candidate;
      this.response = response;
    }
  }

  /**
   * Every candidate built from one code shares the same parsed data object and differs only in
   * base, the address used as the URL prefix for requests.
   */
  static class Candidate {
    final JSONObject data;
    final String base;

    Candidate(JSONObject data, String base) {
      this.data = data;
      this.base = base;
    }

    String name() {
      return data.optString("name", "老师的课堂");
    }
  }

  /**
   * Rejects text over 6000 chars or without the exact scheme prefix. It decodes the remainder as
   * URL-safe unwrapped Base64 holding UTF-8 JSON, then checks the fields. A missing name reads as
   * "" and passes the 40-char limit.
   */
  static JSONObject parse(String text) throws Exception {
    if (text == null || text.length() > 6000
        || !text.startsWith("classroom-inbox://join?data=")) {
      throw new Exception("这不是课堂收件箱的配对二维码。");
    }
    JSONObject data =
        new JSONObject(
            new String(
                Base64.decode(
                    text.substring("classroom-inbox://join?data=".length()),
                    Base64.URL_SAFE | Base64.NO_WRAP),
                StandardCharsets.UTF_8));
    if (data.optInt("v") != 1
        || !data.optString("server").matches("[0-9a-f]{32}")
        || !data.optString("ticket").matches("[0-9a-f]{32}")
        || !data.optString("secret").matches("[0-9a-f]{64}")
        || data.optString("name").length() > 40) {
      throw new Exception("二维码格式不正确或版本不兼容。");
    }
    // getJSONArray throws if the key is missing; a present array must hold 1 to 4 entries.
    JSONArray values = data.getJSONArray("addresses");
    if (values.length() < 1 || values.length() > 4) throw new Exception("二维码没有可用地址。");
    for (int i = 0; i < values.length(); i++) {
      String normalized = ServiceAddress.normalize(values.getString(i));
      String host = new URI(normalized).getHost();
      // Non-relay addresses must point to a private IPv4 range.
      if (!RelayEndpoint.internet(normalized)
          && (host == null
              || !host.matches(
                  "(?:10\\.\\d+\\.\\d+\\.\\d+|192\\.168\\.\\d+\\.\\d+|"
                      + "172\\.(?:1[6-9]|2[0-9]|3[01])\\.\\d+\\.\\d+)"))) {
        throw new Exception("请使用老师局域网或官方备用服务生成的二维码。");
      }
      // Stores the normalized form back into the array, so Candidate.base and the primary
      // comparison in select both see normalized strings.
      values.put(i, normalized);
    }
    return data;
  }

  // HMAC-SHA256 keyed with the hex-decoded secret, returned as lowercase hex.
  static String mac(String secretHex, String message) throws Exception {
    // The hex string becomes length/2 key bytes; parse guarantees 64 hex chars, giving a 32-byte
    // key. The mask b & 255 turns a byte of -1 into "ff" rather than a negative value.
    byte[] key = new byte[secretHex.length() / 2];
    for (int i = 0; i < key.length; i++)
      key[i] = (byte) Integer.parseInt(secretHex.substring(i * 2, i * 2 + 2), 16);
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(key, "HmacSHA256"));
    StringBuilder out = new StringBuilder();
    for (byte b : mac.doFinal(message.getBytes(StandardCharsets.US_ASCII)))
      out.append(String.format(Locale.US, "%02x", b & 255));
    return out.toString();
  }

  static JSONObject exchange(String url, JSONObject body) throws Exception {
    return exchange(url, body, 6_000, 16_000);
  }

  /**
   * Sends a POST with the JSON body when body is non-null; otherwise the request keeps
   * HttpURLConnection's default GET. Only status 200 is read; 410, 503 and 504 get their own
   * messages, and any other status is shown with its number.
   */
  static JSONObject exchange(
      String url, JSONObject body, int connectTimeout, int readTimeout) throws Exception {
    HttpURLConnection connection = LanConnection.open(url);
    connection.setConnectTimeout(connectTimeout);
    connection.setReadTimeout(readTimeout);
    // With redirects off, a 3xx reply comes back as a non-200 status and fails instead of being
    // followed to another host.
    connection.setInstanceFollowRedirects(false);
    try {
      if (body != null) {
        byte[] value = body.toString().getBytes(StandardCharsets.UTF_8);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setFixedLengthStreamingMode(value.length);
        try (OutputStream output = connection.getOutputStream()) {
          output.write(value);
        }
      }
      int status = connection.getResponseCode();
      if (status == 410) throw new Exception("二维码已过期，请老师重新展示。");
      if (status != 200) {
        throw new Exception(
            status == 503
                ? "互联网服务可达，但老师电脑备用通道尚未就绪，请稍后重试。"
                : status == 504
                    ? "老师电脑响应超时，请检查老师电脑网络。"
                    : "扫码连接未成功（" + status + "）。");
      }
      try (InputStream input = connection.getInputStream();
          ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[1024];
        int count;
        while ((count = input.read(buffer)) != -1) {
          // The size is checked before each write. For example, 16,000 bytes already held plus a
          // 1,024-byte read makes 17,024, which is over 16,384, so it throws.
          if (output.size() + count > 16_384) throw new Exception("返回内容异常。");
          output.write(buffer, 0, count);
        }
        return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
      }
    } finally {
      // Runs on every path, including the status and size exceptions.
      connection.disconnect();
    }
  }

  static String challenge(Candidate candidate) throws Exception {
    return challenge(candidate, 6_000, 16_000);
  }

  /**
   * The nonce is a random UUID with its dashes removed, 32 hex chars. The server must return the
   * expected server id and HMAC("teacher|server|nonce"). The proof is compared with
   * MessageDigest.isEqual. The nonce is returned so join can bind its own proof to the same
   * exchange.
   */
  static String challenge(Candidate candidate, int connectTimeout, int readTimeout) throws Exception {
    String nonce = UUID.randomUUID().toString().replace("-", "");
    JSONObject proof =
        exchange(
            candidate.base + "/api/pair/proof?ticket="
                + candidate.data.getString("ticket")
                + "&nonce="
                + nonce,
            null,
            connectTimeout,
            readTimeout);
    String server = candidate.data.getString("server");
    String expected = mac(candidate.data.getString("secret"), "teacher|" + server + "|" + nonce);
    if (!server.equals(proof.optString("server"))
        || !MessageDigest.isEqual(
            expected.getBytes(StandardCharsets.US_ASCII),
            proof.optString("proof").getBytes(StandardCharsets.US_ASCII))) {
      throw new Exception("老师身份验证失败，未保存连接。");
    }
    return nonce;
  }

  /**
   * With transport "auto", route choice is handed to select. Otherwise addresses are tried in
   * order, and the first that passes challenge wins. Only the last failure is kept for the
   * diagnostic. The wording of the error depends on whether address 0 counts as an internet relay.
   */
  static Candidate preview(String text) throws Exception {
    JSONObject data = parse(text);
    if ("auto".equals(data.optString("transport"))) {
      return select(data, null);
    }
    Exception failure = null;
    for (int i = 0; i < data.getJSONArray("addresses").length(); i++) {
      Candidate candidate = new Candidate(data, data.getJSONArray("addresses").getString(i));
      try {
        challenge(candidate);
        return candidate;
      } catch (Exception e) {
        failure = e;
      }
    }
    String address = data.getJSONArray("addresses").getString(0);
    throw new Exception(
        (RelayEndpoint.internet(address) ? "互联网课堂连接未完成。" : "联系不上二维码中的老师，请确认网络互通并重新扫码。")
            + (failure == null ? "" : ConnectionDiagnostics.failure(failure, address)));
  }

  static JSONObject join(Candidate candidate, String device) throws Exception {
    // A fresh challenge gives a new nonce each join, so an earlier student proof cannot be reused.
    String nonce = challenge(candidate);
    String server = candidate.data.getString("server");
    String secret = candidate.data.getString("secret");
    JSONObject body =
        new JSONObject()
            .put("ticket", candidate.data.getString("ticket"))
            .put("nonce", nonce)
            .put("device", device)
            .put("proof", mac(secret, "student|" + server + "|" + nonce + "|" + device));
    JSONObject response = exchange(candidate.base + "/api/pair/join", body);
    // getString throws if credential is absent. The credential is accepted only if it is 64 hex
    // chars, the server id matches, and the proof equals
    // HMAC("joined|server|nonce|device|credential").
    String credential = response.getString("credential");
    if (!credential.matches("[0-9a-f]{64}")
        || !server.equals(response.optString("server"))
        || !mac(secret, "joined|" + server + "|" + nonce + "|" + device + "|" + credential)
            .equals(response.optString("proof"))) {
      throw new Exception("配对确认失败，未保存连接。");
    }
    return response;
  }

  /**
   * Drops every address equal to primary; a null primary drops none. Each remaining address is
   * probed with challenge, using 5s connect and 8s read for internet addresses and 1.4s each
   * otherwise. RouteSelector.choose receives the list, this probe and 3_000, and returns the
   * chosen address.
   */
  static Candidate select(JSONObject data, String primary) throws Exception {
    List<String> candidates = new ArrayList<>();
    JSONArray raw = data.getJSONArray("addresses");
    for (int i = 0; i < raw.length(); i++) {
      if (!raw.getString(i).equals(primary)) candidates.add(raw.getString(i));
    }
    String selected =
        RouteSelector.choose(
            candidates,
            candidate -> {
              boolean internet = RelayEndpoint.internet(candidate);
              challenge(
                  new Candidate(data, candidate),
                  internet ? 5_000 : 1_400,
                  internet ? 8_000 : 1_400);
            },
            3_000);
    return new Candidate(data, selected);
  }

  static Joined joinAvailable(Candidate primary, String device) throws Exception {
    try {
      return new Joined(primary, join(primary, device));
    } catch (Exception directFailure) {
      // For non-auto codes the original failure is rethrown. Auto codes retry once through select,
      // with the failed base excluded.
      if (!"auto".equals(primary.data.optString("transport"))) throw directFailure;
      Candidate fallback = select(primary.data, primary.base);
      return new Joined(fallback, join(fallback, device));
    }
  }
}
