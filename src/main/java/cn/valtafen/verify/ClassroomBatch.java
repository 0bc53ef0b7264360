/*
 * Static helpers keep one classroom batch in the given preferences: accept stores a batch and its
 * server id from a server reply, and current, items and record read stored data back. accept is
 * synchronized, so concurrent replies cannot interleave their sequence check and write.
 */
package cn.valtafen.verify;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/** Stores the current classroom batch received from the server. */
final class ClassroomBatch {
  static synchronized void accept(SharedPreferences prefs, JSONObject core) throws Exception {
    // Any protocol other than 1 clears the stored batch and server id.
    if (core.optInt("batch_protocol") != 1) {
      prefs.edit().remove("classroomBatch").remove("batchServer").commit();
      return;
    }
    JSONObject incoming = core.optJSONObject("batch");
    boolean sameServer = prefs.getString("batchServer", "").equals(core.optString("server_id"));
    // A missing batch counts as sequence 0 and is stored as an empty object.
    long incomingSeq = incoming == null ? 0 : incoming.optLong("seq", 0);
    long localSeq = current(prefs).optLong("seq", 0);
    // Ignores an older batch from the same server.
    if (sameServer && incomingSeq < localSeq) return;
    // commit is synchronous, so a failed write is reported as an exception.
    boolean saved = prefs.edit()
      .putString("classroomBatch", incoming == null ? "{}" : incoming.toString())
      .putString("batchServer", core.optString("server_id")).commit();
    if (!saved) throw new Exception("未能保存本轮课堂内容");
  }

  static JSONObject current(SharedPreferences prefs) {
    try { return new JSONObject(prefs.getString("classroomBatch", "{}")); }
    catch (Exception exception) { return new JSONObject(); }
  }

  static JSONObject record(SharedPreferences prefs, String id) {
    // Returns null when the stored text is absent or not a JSON object.
    try { return new JSONObject(prefs.getString("done/" + id, "")); }
    catch (Exception exception) { return null; }
  }

  static JSONArray items(SharedPreferences prefs) {
    JSONArray items = current(prefs).optJSONArray("items");
    // Never returns null, so callers can iterate without a check.
    return items == null ? new JSONArray() : items;
  }
}
