/*
 * A mutable holder with no behavior. It combines response fields (status, success, error code and
 * message, request and trace ids) with the fields of one dictation word entry.
 */
package auth.model;

public class ResponseInfo {
    public int status;
    public boolean success;
    public String message;
    public int errorCode;
    public String errorMessage;
    public String requestId;
    public String traceId;
    public String data;
    // a dictation word: type 0, 1, 3 or 5 (see DictationUnit's word types)
    public String word;
    public String meaning;
    public String phonetic;
    public String audioFile;
    public String altAudioFile;
    public int type;
    public int index;
    public boolean playing;
}
