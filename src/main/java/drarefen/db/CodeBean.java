package drarefen.db;

import java.util.ArrayList;
import java.util.List;

import drarefen.vo.WParam;

/**
 * The rows of one code set. Kind 1 is pooled by CodeLoader; kind 2 (a code read by a statement)
 * is loaded again on every call.
 */
public class CodeBean {
    private int kind = 1;
    private List<WParam> values = new ArrayList<WParam>();

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public List<WParam> getValues() {
        return values;
    }

    public void setValues(List<WParam> values) {
        this.values = values;
    }
}
