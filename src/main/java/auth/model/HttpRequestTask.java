/*
 * A mutable request record holding a URL and body, with completed and cancelled flags that start
 * false.
 */
package auth.model;

public class HttpRequestTask {
      public String url;
     public String body;
       public boolean completed;
    public boolean cancelled;
    public HttpRequestTask() {
        cancelled = false;
        completed = false;
    }
}
