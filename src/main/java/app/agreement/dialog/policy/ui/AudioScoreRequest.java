/*
 * Submits an audio file for scoring and turns the server's reply into a single ScoreListener
 * callback. The constructor builds a signed request (function id 21, unit id, format) for a
 * ServerRequest that calls back into this object. It starts that request, then keeps the task's
 * nonce as requestId. onComplete reads the reply as a JSON array of code, sign, function id,
 * request id and data. Success reports code 0 with info, score and extra, failures report a
 * negative code, and a cancel reports 101.
 */
package app.agreement.dialog.policy.ui;

import android.text.TextUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

import util.ExerciseUtils;

public class AudioScoreRequest implements ServerRequest.EnableModeClickListener {
    public interface ScoreListener {
        void onScore(int code, String info, int score, String extra);
    }

    /**
     * May be null; every callback site checks it before calling.
     */
    public final ScoreListener listener;
    /**
     * Taken from the task's nonce after the request starts; replies carrying any other id are
     * dropped in onComplete.
     */
    public final String requestId;

    @Override
    public void onProgress(String content, int code, int status) {

    }

    @Override
    public void onCancelled(String error) {
        if (listener != null) {
            listener.onScore(101, "", 0, "101：网络连接中断。");
        }
    }

    @Override
    public void onComplete(ServerRequest client, ServerRequest.DisableModeClickListener entity) {
        // An empty or absent body is reported as -1 without attempting to parse.
        if (TextUtils.isEmpty(entity.body)) {
            if (listener != null) {
                listener.onScore(-1, "", 0, "-1：打分出现错误。");
            }
            return;
        }
        try {
            final JSONArray array = new JSONArray(entity.body);
            // A missing code defaults to -1, so a reply without one is reported as -3 rather than
            // treated as success.
            final int code = array.optInt(0, -1);
            final String sign = array.optString(1, "");
            if (code != 0) {
                if (listener != null) {
                    listener.onScore(-3, "", 0, "-3：打分出现错误。");
                }
                return;
            }
            final int funcId = array.optInt(2, 0);
            final String reqId = array.optString(3, "");
            // entity.message must be non-null; it is filled from the response only while still empty.
            if (entity.message.equals("")) {
                entity.message = sign;
            }
            // Only function id 21 is handled; any other id ends here with no callback at all.
            switch (funcId) {
                case 21:
                    // A reply for a different request returns silently, so the listener hears
                    // nothing for it.
                    if (!reqId.equals(requestId)) return;
                    JSONArray data = array.optJSONArray(4);
                    if (data == null) {
                        if (listener != null) {
                            listener.onScore(-4, "", 0, "-4：打分出现错误。");
                        }
                        return;
                    }
                    // A missing first element defaults to "-1.0", the same marker the server
                    // failure check below looks for, so it is reported as -5.
                    final String info = data.optString(0, "-1.0");
                    final String extra = data.optString(1, "加油哦～");
                    final int score = data.optInt(2, 0);
                    if (info.equals("-1.0")) {
                        if (listener != null) {
                            listener.onScore(-5, "", 0, "-5：打分失败，请重试。");
                        }
                        return;
                    }
                    if (listener != null) {
                        listener.onScore(0, info, score, extra);
                    }
                    break;
            }
        } catch (JSONException e) {
            // Malformed JSON, including a body that is not an array, is reported as -2.
            if (listener != null) {
                listener.onScore(-2, "", 0, "-2：打分出现错误。");
            }
        }
    }

    @Override
    public void onStart(String error) {
    }

    public AudioScoreRequest(String subscription_key,
                             String region,
                             String mp3,
                             int unitId,
                             String format,
                             ScoreListener listener) {
        this.listener = listener;
        final ServerRequest task = new ServerRequest(this);
        final HashMap<String, String> kvs = ExerciseUtils.pairMap("funcid",
                String.valueOf(21), "unitid", String.valueOf(unitId));
        kvs.put("format", format);
        task.signParams(kvs);
        task.mode = 3;
        task.url = "https://audio.example/v3/Ufiles/audioscore";
        task.params = new ServerRequest.ExercisePreparedListener("AudioScore", region, subscription_key, mp3);
        task.executeOnExecutor(ServerRequest.cachedExecutor, new String[0]);
        requestId = task.nonce;
    }
}
