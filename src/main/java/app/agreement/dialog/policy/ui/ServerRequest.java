/*
 * Sends signed multipart POST requests to the app's server in the background and reports each
 * reply to a listener. Each public request method fills a parameter map, turns it into signed JSON
 * in jsonData, picks a mode and endpoint, and starts the task on one of the shared executors.
 * doInBackground opens the connection, writes the form parts for that mode, and stores body text,
 * an error message or a saved file path in result. onPostExecute then hands result to the
 * listener. An AsyncTask can be executed only once, so each instance carries one request, and
 * jsonData, mode, url and params must be set before execution starts.
 */
package app.agreement.dialog.policy.ui;

import android.os.AsyncTask;

import util.ExerciseUtils;
import com.nordetor.mjxgnyytbx.utilitis.AppUtils;
import com.google.gson.Gson;

import com.nordetor.mjxgnyytbx.application.MainApp;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public class ServerRequest extends AsyncTask {
   public static class DisableModeClickListener {
      public String body = "";
      public String message = "";

      @Override
      public void finalize() throws Throwable {
         super.finalize();
      }
   }

   /**
    * Describes the file part of an upload. fieldName and fileName go into its Content-Disposition,
    * fileText is sent as an extra FileText part when non-empty, and filePath is both the file read
    * for uploads and the prefix of the path a download is written to in modes 2 and 4.
    */
   public static class ExercisePreparedListener {
      public String fieldName;
      public String fileName;
      public String fileText;
      public String filePath;

      public ExercisePreparedListener(String fieldName, String fileName, String fileText, String filePath) {
         this.fieldName = fieldName;
         this.fileName = fileName;
         this.fileText = fileText;
         this.filePath = filePath;
      }

      /**
       * Builds the quoted name and filename parameters for the file part; doInBackground writes
       * them after form-data; in the part header.
       */
      public String contentDisposition() {
         return ExerciseUtils.appendTwoAndString(ExerciseUtils.newBuilder("name=\"").append(this.fieldName).append("\";filename=\""), this.fileName, "\"");
      }
   }

   /**
    * Callbacks the task raises on the UI thread: onStart before the request, onProgress with the
    * url and a progress value, onComplete with the reply holder, and onCancelled with the
    * cancellation value.
    */
   public interface EnableModeClickListener {
      void onCancelled(String value);

      void onComplete(ServerRequest task, ServerRequest.DisableModeClickListener result);

      void onProgress(String url, int progress, int extra);

      void onStart(String url);
   }

   /**
    * requestAppInfo uses singleThreadExecutor, which runs the tasks given to it one after another.
    * Every other request method uses cachedExecutor, which adds threads as needed so those
    * requests can overlap.
    */
   public static ExecutorService cachedExecutor;
   public static ExecutorService singleThreadExecutor;
   /**
    * configureConnection regenerates this value for every connection. The Content-Type header and
    * every part delimiter in the body must use the same value, so parts are built only after
    * configureConnection returns.
    */
   public String boundary;
   public final ServerRequest.EnableModeClickListener listener;
   public int mode;
   /**
    * Fixed per instance at construction and sent in the signed map under nonce. addExercise,
    * addWord and queryDictionary return it to their caller.
    */
   public final String nonce = AppUtils.randomString(6);
   public ExercisePreparedListener params;
   public String jsonData;
   /**
    * Set only at the end of doInBackground. It stays null when mode is not 1 to 4, and
    * onPostExecute passes it on as it is.
    */
   public DisableModeClickListener result;
   public String url;

   static {
      singleThreadExecutor = Executors.newSingleThreadExecutor();
      // creates a fixed pool that is never used
      Executors.newFixedThreadPool(7);
      cachedExecutor = Executors.newCachedThreadPool();
   }

   public ServerRequest(ServerRequest.EnableModeClickListener listener) {
      this.listener = listener;
   }

   // mode 1: form post, text reply; 2: form post, JSON and file reply;
   // 3: upload, text reply; 4: upload, JSON and file reply
   @Override
   public Object doInBackground(Object[] args) {
      // Rewrites the endpoint through MainApp.toServer before any mode runs. onStart fires earlier
      // and sees the url as the request method set it, while onProgress sees the rewritten one.
      this.url = MainApp.toServer(this.url);
      ServerRequest.DisableModeClickListener response;
      if (this.mode == 1) {
         response = new ServerRequest.DisableModeClickListener();
         try {
            HttpURLConnection connection = (HttpURLConnection)(new URL(this.url)).openConnection();
            // Must run before connect(), because the method and headers can't be set once the
            // connection is open. It must also run before the part is built, because it creates
            // the boundary.
            this.configureConnection(connection);
            connection.connect();
            // Mode 1 sends only the JsonData part holding the signed JSON; getBytes() encodes it
            // in the platform default charset.
            String part = "--" + this.boundary + "\r\nContent-Disposition: form-data; name=\"JsonData\"\r\n\r\n" + this.jsonData + "\r\n";
            DataOutputStream output = new DataOutputStream(connection.getOutputStream());
            output.write(part.getBytes());
            output.flush();
            output.close();
            // Asking for the input stream waits for the reply, and an error status of 400 or above
            // makes it throw, which the catch turns into message. readResponseText drains and
            // closes the stream and returns an empty string if reading fails.
            response.body = this.readResponseText(connection.getInputStream(), connection.getHeaderField("Content-Encoding"));
            connection.disconnect();
         } catch (Exception e) {
            e.printStackTrace();
            response.message = e.getMessage();
         }
      } else if (this.mode == 2) {
         response = new ServerRequest.DisableModeClickListener();
         try {
            HttpURLConnection connection = (HttpURLConnection)(new URL(this.url)).openConnection();
            this.configureConnection(connection);
            connection.connect();
            String part = "--" + this.boundary + "\r\nContent-Disposition: form-data; name=\"JsonData\"\r\n\r\n" + this.jsonData + "\r\n";
            DataOutputStream output = new DataOutputStream(connection.getOutputStream());
            output.write(part.getBytes());
            output.flush();
            output.close();
            // Modes 2 and 4 read a framed reply: the first Json-Length bytes are JSON text and the
            // bytes after them are a file. The stream is wrapped rather than drained so both parts
            // can be read from it in turn.
            InputStream input = this.wrapGzipStream(connection.getInputStream(), connection.getHeaderField("Content-Encoding"));
            String jsonLengthHeader = connection.getHeaderField("Json-Length");
            String fileLengthHeader = connection.getHeaderField("File-Length");
            // A missing or non-numeric header makes parseInt throw. The catch then stores the
            // exception text in message and body stays empty.
            int jsonLength = Integer.parseInt(jsonLengthHeader);
            int fileLength = Integer.parseInt(fileLengthHeader);
            byte[] jsonBytes = new byte[jsonLength];
            int offset = 0;

            // Fills the JSON buffer until it is full or the stream ends. With Json-Length 300 and
            // reads of 256 then 44 bytes, offset reaches 300, the next call asks for 0 bytes,
            // remaining is 0 and the loop stops. If the stream ends early, the unfilled tail of
            // the buffer stays as zero bytes.
            while(true) {
               int remaining = jsonLength - offset;
               int read = input.read(jsonBytes, offset, remaining);
               if (read == -1 || remaining <= 0) {
                  break;
               }

               offset += read;
            }

            response.body = new String(jsonBytes, StandardCharsets.UTF_8);
            // The file is read only when File-Length is positive. params must be set then, because
            // its filePath is the prefix of the output name.
            if (fileLength > 0) {
               // An 8-character random suffix from AppUtils is appended, so the output goes to a
               // new name beside filePath rather than to filePath itself.
               String savedPath = this.params.filePath + AppUtils.randomString(8);
               FileOutputStream fileOutput = new FileOutputStream(savedPath);
               byte[] buffer = new byte[1024];
               long total = 0L;

               // Copies everything left in the stream, not a count of File-Length bytes, and
               // tallies how many bytes were written.
               while(true) {
                  int read = input.read(buffer);
                  if (read == -1) {
                     break;
                  }

                  total += (long)read;
                  fileOutput.write(buffer, 0, read);
               }

               fileOutput.close();
               input.close();
               // message holds the saved path only when at least one byte arrived; otherwise it is
               // empty, and the empty file stays at savedPath.
               if (total > 0L) {
                  response.message = savedPath;
               } else {
                  response.message = "";
               }
            }

            connection.disconnect();
         } catch (Exception e) {
            e.printStackTrace();
            response.message = e.getMessage();
         }
      } else if (this.mode == 3) {
         response = new ServerRequest.DisableModeClickListener();
         // The disposition is built outside the try, so a null params throws out of doInBackground
         // instead of being recorded in message.
         String disposition = this.params.contentDisposition();
         try {
            HttpURLConnection connection = (HttpURLConnection)(new URL(this.url)).openConnection();
            this.configureConnection(connection);
            connection.connect();
            String part = "--" + this.boundary + "\r\nContent-Disposition: form-data; name=\"JsonData\"\r\n\r\n" + this.jsonData + "\r\n";
            DataOutputStream output = new DataOutputStream(connection.getOutputStream());
            output.write(part.getBytes());
            // The FileText part is written only when fileText is non-empty; a null fileText throws
            // inside the try and its text ends up in message.
            if (this.params.fileText.length() > 0) {
               output.write(("--" + this.boundary + "\r\nContent-Disposition: form-data; name=\"FileText\"\r\n\r\n" + this.params.fileText + "\r\n").getBytes());
            }

            // The file part header is always written. With an empty filePath the part carries no
            // bytes.
            output.write(("--" + this.boundary + "\r\nContent-Disposition: form-data; " + disposition + "\r\n\r\n").getBytes());
            if (!this.params.filePath.equals("")) {
               InputStream fileInput = new FileInputStream(this.params.filePath);
               byte[] buffer = new byte[1024];

               while(true) {
                  int read = fileInput.read(buffer);
                  if (read == -1) {
                     break;
                  }

                  output.write(buffer, 0, read);
               }

               fileInput.close();
            }

            // The CRLF ends the file content, and the boundary followed by -- closes the multipart
            // body.
            output.write("\r\n".getBytes());
            output.write(("--" + this.boundary + "--\r\n").getBytes());
            output.flush();
            output.close();
            // Unlike modes 1 and 2, the status is checked before reading. Any code other than 200
            // puts an upload-failed text with the code into message and reads no body.
            int responseCode = connection.getResponseCode();
            if (responseCode == 200) {
               response.body = this.readResponseText(connection.getInputStream(), connection.getHeaderField("Content-Encoding"));
            } else {
               response.message = "上传失败：code=" + responseCode;
            }

            connection.disconnect();
         } catch (Exception e) {
            // This catch records the message without printing the stack trace.
            response.message = e.getMessage();
         }
      } else if (this.mode == 4) {
         response = new ServerRequest.DisableModeClickListener();
         String disposition = this.params.contentDisposition();
         try {
            HttpURLConnection connection = (HttpURLConnection)(new URL(this.url)).openConnection();
            this.configureConnection(connection);
            connection.connect();
            String part = "--" + this.boundary + "\r\nContent-Disposition: form-data; name=\"JsonData\"\r\n\r\n" + this.jsonData + "\r\n";
            DataOutputStream output = new DataOutputStream(connection.getOutputStream());
            output.write(part.getBytes());
            if (this.params.fileText.length() > 0) {
               output.write(("--" + this.boundary + "\r\nContent-Disposition: form-data; name=\"FileText\"\r\n\r\n" + this.params.fileText + "\r\n").getBytes());
            }

            output.write(("--" + this.boundary + "\r\nContent-Disposition: form-data; " + disposition + "\r\n\r\n").getBytes());
            if (!this.params.filePath.equals("")) {
               InputStream fileInput = new FileInputStream(this.params.filePath);
               byte[] buffer = new byte[1024];

               while(true) {
                  int read = fileInput.read(buffer);
                  if (read == -1) {
                     break;
                  }

                  output.write(buffer, 0, read);
               }

               fileInput.close();
            }

            output.write("\r\n".getBytes());
            output.write(("--" + this.boundary + "--\r\n").getBytes());
            output.flush();
            output.close();
            int responseCode = connection.getResponseCode();
            // Mode 4 combines the mode 3 upload with the framed JSON-plus-file reply of mode 2,
            // and it parses only a 200 reply.
            if (responseCode == 200) {
               InputStream input = this.wrapGzipStream(connection.getInputStream(), connection.getHeaderField("Content-Encoding"));
               String jsonLengthHeader = connection.getHeaderField("Json-Length");
               String fileLengthHeader = connection.getHeaderField("File-Length");
               int jsonLength = Integer.parseInt(jsonLengthHeader);
               int fileLength = Integer.parseInt(fileLengthHeader);
               byte[] jsonBytes = new byte[jsonLength];
               int offset = 0;

               while(true) {
                  int remaining = jsonLength - offset;
                  int read = input.read(jsonBytes, offset, remaining);
                  if (read == -1 || remaining <= 0) {
                     break;
                  }

                  offset += read;
               }

               response.body = new String(jsonBytes, StandardCharsets.UTF_8);
               if (fileLength > 0) {
                  String savedPath = this.params.filePath + AppUtils.randomString(8);
                  FileOutputStream fileOutput = new FileOutputStream(savedPath);
                  byte[] buffer = new byte[1024];
                  long total = 0L;

                  while(true) {
                     int read = input.read(buffer);
                     if (read == -1) {
                        break;
                     }

                     total += (long)read;
                     fileOutput.write(buffer, 0, read);
                  }

                  fileOutput.close();
                  input.close();
                  if (total <= 0L) {
                     response.message = "";
                  } else {
                     response.message = savedPath;
                  }
               }
            } else {
               response.message = "上传失败：code=" + responseCode;
            }

            connection.disconnect();
         } catch (Exception e) {
            response.message = e.getMessage();
         }
      } else {
         // Any other mode returns without touching result, so onPostExecute reports whatever
         // result already held, which is null for a fresh task.
         return null;
      }

      this.result = response;
      return null;
   }

   /**
    * Sets up a multipart POST with 20-second connect and read timeouts and asks for gzip or
    * deflate encoding. Each call picks a fresh UUID boundary, so it has to run once per connection
    * and before any part is written.
    */
   public final void configureConnection(HttpURLConnection connection) throws ProtocolException {
      connection.setRequestMethod("POST");
      connection.setConnectTimeout(20000);
      connection.setReadTimeout(20000);
      connection.setRequestProperty("Accept", "*/*");
      connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
      this.boundary = UUID.randomUUID().toString();
      StringBuilder contentType = ExerciseUtils.newBuilder("multipart/form-data;boundary=");
      connection.setRequestProperty("Content-Type", contentType.append(this.boundary).toString());
      connection.setDoOutput(true);
      connection.setDoInput(true);
   }

   /**
    * Drains input into memory in 1024-byte chunks and closes it, so the stream can't be used
    * afterwards. An IOException reaches the caller and leaves both streams open.
    */
   public final byte[] readBytes(InputStream input) throws IOException {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];

      while(true) {
         int read = input.read(buffer);
         if (read == -1) {
            byte[] bytes = output.toByteArray();
            output.close();
            input.close();
            return bytes;
         }

         output.write(buffer, 0, read);
      }
   }

   /**
    * Returns the whole reply as UTF-8 text, unzipping it first when Content-Encoding contains
    * gzip. A null or empty encoding, or a gzip stream that fails to open, falls back to the raw
    * stream. Any failure while reading gives an empty string instead of throwing.
    */
   public final String readResponseText(InputStream input, String encoding) {
      String text = "";
      GZIPInputStream gzipInput;
      if (encoding != null && !encoding.equals("") && encoding.contains("gzip")) {
         try {
            gzipInput = new GZIPInputStream(input);
         } catch (IOException e) {
            e.printStackTrace();
            gzipInput = null;
         }
      } else {
         gzipInput = null;
      }

      try {
         if (gzipInput == null) {
            text = new String(this.readBytes(input), StandardCharsets.UTF_8);
         } else {
            text = new String(this.readBytes(gzipInput), StandardCharsets.UTF_8);
            gzipInput.close();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return text;
   }

   /**
    * Adds the fields common to every request, signs the map and stores its JSON in jsonData. It
    * must run before execution, because doInBackground sends jsonData as it stands.
    */
   public final void signParams(HashMap<String, String> map) {
      map.put("appid", "YOUR_APP_ID");
      map.put("userid", String.valueOf(MainApp.settings.userId));
      map.put("appversion", MainApp.appVersion);
      map.put("api", "3");
      // Unix time in seconds, narrowed to int; for example 1,000,000,000,000 ms becomes
      // 1000000000.
      map.put("time", String.valueOf((int)(System.currentTimeMillis() / 1000L)));
      map.put("nonce", this.nonce);

      String signature;
      try {
         // The signature covers every entry in map at this point, the request's own fields and the
         // common ones above. It doesn't cover signal, which is added afterwards, and a failure
         // leaves signal empty rather than stopping the request.
         signature = AppUtils.buildSignedQuery(map, 0);
      } catch (Exception e) {
         e.printStackTrace();
         signature = "";
      }

      map.put("signal", signature);
      // The map, signal included, is serialized as one JSON object that becomes the JsonData form
      // part.
      this.jsonData = new Gson().toJson(map);
   }

   /**
    * Returns a gzip-decoding view of input when the encoding contains gzip and the stream opens,
    * and input itself otherwise. Unlike readResponseText it reads nothing, so the caller can take
    * the JSON and file parts from the stream.
    */
   public final InputStream wrapGzipStream(InputStream input, String encoding) {
      GZIPInputStream gzipInput;
      if (encoding != null && !encoding.equals("") && encoding.contains("gzip")) {
         try {
            gzipInput = new GZIPInputStream(input);
         } catch (IOException e) {
            e.printStackTrace();
            gzipInput = null;
         }
      } else {
         gzipInput = null;
      }

      if (gzipInput == null) {
         return input;
      }
      return gzipInput;
   }

   /**
    * Like the other request methods, it fills the map, signs it, chooses mode 1 and the endpoint,
    * then starts the task, which can happen only once per instance.
    */
   public String addExercise(String funcId, String exerId, String unitId) {
      HashMap map = ExerciseUtils.pairMap("funcid", funcId, "exerid", exerId);
      map.put("unitid", unitId);
      this.signParams(map);
      this.mode = 1;
      this.url = "https://api.service.example/v3/exerdata/addexercise";
      this.executeOnExecutor(cachedExecutor, new String[0]);
      // Returns at once, before the reply arrives, with the nonce that was sent in the signed
      // payload.
      return this.nonce;
   }

   public String addWord(String funcId, String wordType, String wordId, String unitId, String bookId) {
      HashMap map = ExerciseUtils.pairMap("funcid", funcId, "wordtype", wordType);
      map.put("wordid", wordId);
      map.put("unitid", unitId);
      map.put("bookid", bookId);
      this.signParams(map);
      this.mode = 1;
      this.url = "https://api.service.example/v3/wordbook/addword";
      this.executeOnExecutor(cachedExecutor, new String[0]);
      return this.nonce;
   }

   /**
    * Adds the device id from MainApp to the signed fields alongside the code.
    */
   public void findPay(String funcId, String code) {
      HashMap map = ExerciseUtils.pairMap("funcid", funcId, "code", code);
      map.put("deviceid", MainApp.deviceId);
      this.signParams(map);
      this.mode = 1;
      this.url = "https://api.service.example/v3/WXpay/findpay";
      this.executeOnExecutor(cachedExecutor, new String[0]);
   }

   /**
    * The book id comes from MainApp.currentBook.curBook rather than a parameter, so currentBook
    * must be set before this is called.
    */
   public void finishGameLink(String funcId, String unitId, String times, String rate, String gameType) {
      HashMap map = ExerciseUtils.singleEntryMap("funcid", funcId);
      ExerciseUtils.putIntAndPair(MainApp.currentBook.curBook, map, "bookid", "unitid", unitId);
      map.put("times", times);
      map.put("rate", rate);
      map.put("gametype", gameType);
      this.signParams(map);
      this.mode = 1;
      this.url = "https://api.service.example/v3/game/gamelinkfinish";
      this.executeOnExecutor(cachedExecutor, new String[0]);
   }

   /**
    * This method doesn't call signParams itself. It passes the fields and this task to an
    * ExerciseUtils helper, then sets mode and url after the helper returns and before execution.
    */
   public void postVideoTrack(String funcId, String videoId) {
      ExerciseUtils.putTwoAndSend("funcid", funcId, "videoid", videoId, this);
      this.mode = 1;
      this.url = "https://api.service.example/v3/Lesson/videotrack";
      this.executeOnExecutor(cachedExecutor, new String[0]);
   }

   @Override
   public void onCancelled(Object value) {
      // The value comes from doInBackground, which returns null on every path, so the listener
      // receives null.
      this.listener.onCancelled((String)value);
   }

   @Override
   public void onPostExecute(Object value) {
      // Runs on the UI thread after doInBackground. The return value is ignored and the reply is
      // taken from the result field.
      this.listener.onComplete(this, this.result);
   }

   @Override
   public void onProgressUpdate(Object[] values) {
      // Only the first progress value is forwarded, along with the rewritten url and a fixed 0 as
      // the third argument.
      Integer[] progress = (Integer[])values;
      this.listener.onProgress(this.url, progress[0], 0);
   }

   @Override
   public void onPreExecute() {
      // Runs on the UI thread before doInBackground, while url still holds the value the request
      // method set.
      this.listener.onStart(this.url);
   }

   /**
    * Sends word and hanz for lookup and returns the nonce at once, as addExercise does.
    */
   public String queryDictionary(String funcId, String word, String hanz) {
      HashMap map = ExerciseUtils.pairMap("funcid", funcId, "word", word);
      map.put("hanz", hanz);
      this.signParams(map);
      this.mode = 1;
      this.url = "https://api.service.example/v3/Ufiles2/newdict";
      this.executeOnExecutor(cachedExecutor, new String[0]);
      return this.nonce;
   }

   /**
    * Adds the stored trade number and a fixed marketid of C. The book id from MainApp.currentBook
    * goes to an ExerciseUtils helper together with this task, instead of the map going to
    * signParams here.
    */
   public void queryAliPay(String funcId) {
      HashMap map = ExerciseUtils.pairMap("funcid", funcId, "marketid", "C");
      map.put("tradeno", MainApp.settings.tradeNo);
      ExerciseUtils.putIntAndSend(MainApp.currentBook.curBook, map, "bookid", this, map);
      this.mode = 1;
      this.url = "https://api.service.example/v3/ALIpay/querypay";
      this.executeOnExecutor(cachedExecutor, new String[0]);
   }

   /**
    * Same fields and helper call as queryAliPay, sent to the WXpay query endpoint.
    */
   public void queryWxPay(String funcId) {
      HashMap map = ExerciseUtils.pairMap("funcid", funcId, "marketid", "C");
      map.put("tradeno", MainApp.settings.tradeNo);
      ExerciseUtils.putIntAndSend(MainApp.currentBook.curBook, map, "bookid", this, map);
      this.mode = 1;
      this.url = "https://api.service.example/v3/WXpay/querypay";
      this.executeOnExecutor(cachedExecutor, new String[0]);
   }

   public void requestAllUnits(String funcId) {
      HashMap map = ExerciseUtils.pairMap("funcid", funcId, "marketid", "C");
      ExerciseUtils.putIntAndSend(MainApp.currentBook.curBook, map, "bookid", this, map);
      this.mode = 1;
      this.url = "https://api.service.example/v3/bookdata/allunit";
      this.executeOnExecutor(cachedExecutor, new String[0]);
   }

   /**
    * Runs on singleThreadExecutor, so app-info requests run one at a time, in the order started,
    * apart from the requests on cachedExecutor.
    */
   public void requestAppInfo(String funcId) {
      HashMap<String, String> map = new HashMap<>();
      map.put("funcid", funcId);
      this.signParams(map);
      this.mode = 1;
      this.url = "https://api.service.example/v3/Serve/appinfo";
      this.executeOnExecutor(singleThreadExecutor, new String[0]);
   }

   /**
    * The unit id is read from MainApp.currentBook.currentUnit, so a current unit must be set
    * before this is called.
    */
   public void requestDictationText(String funcId) {
      HashMap map = ExerciseUtils.singleEntryMap("funcid", funcId);
      ExerciseUtils.putIntAndSend(MainApp.currentBook.currentUnit._id, map, "unitid", this, map);
      this.mode = 1;
      this.url = "https://api.service.example/v3/diandu2/dictationtext";
      this.executeOnExecutor(cachedExecutor, new String[0]);
   }

   public void requestDictationWord(String funcId, String unitId) {
      HashMap map = ExerciseUtils.singleEntryMap("funcid", funcId);
      ExerciseUtils.putIntAndPair(MainApp.currentBook.curBook, map, "bookid", "unitid", unitId);
      this.signParams(map);
      this.mode = 1;
      this.url = "https://api.service.example/v3/bookdata/dictationword";
      this.executeOnExecutor(cachedExecutor, new String[0]);
   }

   public void requestHtml(String funcId, String fileName) {
      ExerciseUtils.putTwoAndSend("funcid", funcId, "filename", fileName, this);
      this.mode = 1;
      this.url = "https://api.service.example/v3/Ufiles/gethtml";
      this.executeOnExecutor(cachedExecutor, new String[0]);
   }

   public void requestOneWord(String funcId, String wordId) {
      ExerciseUtils.putTwoAndSend("funcid", funcId, "wordid", wordId, this);
      this.mode = 1;
      this.url = "https://api.service.example/v3/bookdata/oneword";
      this.executeOnExecutor(cachedExecutor, new String[0]);
   }

   public void requestSmallUnit(String funcId, String bookId) {
      ExerciseUtils.putTwoAndSend("funcid", funcId, "bookid", bookId, this);
      this.mode = 1;
      this.url = "https://api.service.example/v3/bookdata/smallunit";
      this.executeOnExecutor(cachedExecutor, new String[0]);
   }

   /** The videos of a letter or phonics unit (136 simplewords). */
   public void sendRequestWithParam(String funcId, String unitId) {
      // As in postVideoTrack, the fields and this task go to an ExerciseUtils helper rather than
      // to signParams directly.
      ExerciseUtils.putTwoAndSend("funcid", funcId, "unitid", unitId, this);
      this.mode = 1;
      this.url = "https://api.service.example/v3/bookdata/simplewords";
      this.executeOnExecutor(cachedExecutor, new String[0]);
   }

   /**
    * The book id comes from MainApp.currentBook and is handed with this task to the ExerciseUtils
    * helper.
    */
   public void requestUnitScore(String funcId) {
      HashMap map = ExerciseUtils.singleEntryMap("funcid", funcId);
      ExerciseUtils.putIntAndSend(MainApp.currentBook.curBook, map, "bookid", this, map);
      this.mode = 1;
      this.url = "https://api.service.example/v3/exerdata/unitscore";
      this.executeOnExecutor(cachedExecutor, new String[0]);
   }

   /**
    * videoonly and mediatype are fixed at 0 and -1; only the book and unit ids vary between calls.
    */
   public void requestVideoList(String funcId, String bookId, String unitId) {
      HashMap map = ExerciseUtils.pairMap("funcid", funcId, "bookid", bookId);
      map.put("unitid", unitId);
      map.put("videoonly", "0");
      map.put("mediatype", "-1");
      this.signParams(map);
      this.mode = 1;
      this.url = "https://api.service.example/v3/Lesson/videolist";
      this.executeOnExecutor(cachedExecutor, new String[0]);
   }

   /**
    * Sends score5, score100 and the answer for one exercise. The unit id comes from MainApp's
    * current unit, not from a parameter.
    */
   public void submitExercise(String funcId, String exerIndex, String exerId, String score5, String score100, String answer) {
      HashMap map = ExerciseUtils.singleEntryMap("funcid", funcId);
      ExerciseUtils.putIntAndPair(MainApp.currentBook.currentUnit._id, map, "unitid", "exerindex", exerIndex);
      map.put("exerid", exerId);
      map.put("score5", score5);
      map.put("score100", score100);
      map.put("answer", answer);
      this.signParams(map);
      this.mode = 1;
      this.url = "https://api.service.example/v3/exerdata/submitexer";
      this.executeOnExecutor(cachedExecutor, new String[0]);
   }

   /**
    * Every count and score travels as a string, and the unit id is taken from MainApp's current
    * unit.
    */
   public void submitWordResult(String funcId, String allCount, String wordId, String exCount, String readScore, String writeScore, String ex1Score, String ex2Score) {
      HashMap map = ExerciseUtils.singleEntryMap("funcid", funcId);
      ExerciseUtils.putIntAndPair(MainApp.currentBook.currentUnit._id, map, "unitid", "allcount", allCount);
      map.put("wordid", wordId);
      map.put("excount", exCount);
      map.put("readscore", readScore);
      map.put("writescore", writeScore);
      map.put("ex1score", ex1Score);
      map.put("ex2score", ex2Score);
      this.signParams(map);
      this.mode = 1;
      this.url = "https://api.service.example/v3/userdata/submitword";
      this.executeOnExecutor(cachedExecutor, new String[0]);
   }

   /**
    * Sends the word and its from field for translation, signed through signParams and run in mode
    * 1 like most request methods.
    */
   public void translatePicture(String funcId, String word, String from) {
      HashMap map = ExerciseUtils.pairMap("funcid", funcId, "word", word);
      map.put("from", from);
      this.signParams(map);
      this.mode = 1;
      this.url = "https://api.service.example/v3/Picturedict/dicttranslate";
      this.executeOnExecutor(cachedExecutor, new String[0]);
   }
}
