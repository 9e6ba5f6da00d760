/*
 * A serializable, mutable record of paging and query state with public fields and no behavior, so
 * it can be put in a Bundle or Intent.
 */
package auth.model;

import java.io.Serializable;

public class QueryState implements Serializable {
    public int offset = 0;
    public boolean hasMore = false;
    /**
     * The markers lastIndex, lastPosition and lastValue start at -1 or "-1" rather than zero.
     */
    public int lastIndex = -1;
    public int pageSize;
    public String lastValue = "-1";
    public String cursor;
    public String pageToken;
    public int lastPosition = -1;
    public String sortOrder;
    public String filter ;
    public String sortKey ;
    public String token;
    public boolean dirty = false;
    public String query ;
    public String title ;
    public int total ;
    public int pageNumber ;
    public String keyword;
    public String locale;
    public String contentType;
    public String text;

}
