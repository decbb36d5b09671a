package test.pinnedheaderlistview.demo;

/**
 * One row of the agency picker: the course type it is grouped under (title), the agency (content)
 * and whether it is checked.
 */
public class ItemEntity {

    private String title;
    private String content;
    private boolean check;

    public ItemEntity(String title, String content) {
        this(title, content, false);
    }

    public ItemEntity(String title, String content, boolean check) {
        this.title = title;
        this.content = content;
        this.check = check;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public boolean getCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
