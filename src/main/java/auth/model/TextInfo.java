package auth.model;

public class TextInfo {
    public  String title;
    public String subtitle;
    public String content;
    public int type;
    public boolean visible;
    public int index;
    public boolean checked;
    public int position;
    public String author;
    public  String heading;
    public int count;
    public int level;
    public String url;
    public String path;
    public String name;
    public String description;
    public  String iconUrl;
    public double startX;
    public double startY;
    public double endX;
    public double endY;
    public String category;
    public String group;
    public String hint;
    public int rank;
    public String key;
    public  String valueText;
    public String caption;
    public String badge;
    public String notice;
    public String footer;
    public  String header;
    public String style;
    public int flags;
    public String prefix;
    public  String suffix;
    public String tooltip;
    public  String shortText;
    public  String longText;
    public  int mark;
    public String script;
    public String format;
    public String unit;
    public String alias;
    public String extraKey;
    public int extraCount;
    public String label;
    public String summary;
    public String extra;

    /**
     * visible starts true and position starts -1, while the other numbers start at zero. title,
     * subtitle, content, label, summary and extra are never set here and stay null, unlike the
     * other strings, which start empty. type also stays 0.
     */
    public TextInfo() {
        visible = true;
        index = 0;
        checked = false;
        position = -1;
        author = "";
        heading = "";
        count = 0;
        level = 0;
        url = "";
        path = "";
        name = "";
        description = "";
        iconUrl = "";
        startX = 0;
        startY = 0;
        endX = 0;
        endY = 0;
        category = "";
        group = "";
        hint = "";
        rank = 0;
        key = "";
        valueText = "";
        caption = "";
        badge = "";
        notice = "";
        footer = "";
        header = "";
        style = "";
        flags = 0;
        prefix = "";
        suffix = "";
        tooltip = "";
        shortText = "";
        longText = "";
        mark = 0;
        script = "";
        format = "";
        unit = "";
        alias = "";
        extraKey = "";
        extraCount = 0;
    }
}
