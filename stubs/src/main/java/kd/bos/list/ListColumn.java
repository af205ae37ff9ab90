// Stand-in of the host platform: a column of a list; the key of a field "a.b" is "a_b".
package kd.bos.list;

public class ListColumn implements IListColumn {

    private final String fieldKey;
    private boolean hyperlink = true;

    public ListColumn(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    @Override
    public String getListFieldKey() {
        return fieldKey;
    }

    public String getKey() {
        return fieldKey.replace('.', '_');
    }

    @Override
    public boolean isHyperlink() {
        return hyperlink;
    }

    @Override
    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }
}
