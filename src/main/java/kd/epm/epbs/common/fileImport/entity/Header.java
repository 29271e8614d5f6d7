package kd.epm.epbs.common.fileImport.entity;

/**
 * A template column: the field key it fills, the title shown and the note below the title.
 */
public class Header {
    private final String columnNum;
    private final String name;
    private final String comment;

    public Header(String columnNum, String name, String comment) {
        this.columnNum = columnNum;
        this.name = name;
        this.comment = comment;
    }

    public String getColumnNum() {
        return columnNum;
    }

    public String getName() {
        return name;
    }

    public String getComment() {
        return comment;
    }
}
